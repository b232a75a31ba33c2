/*
 * Robolectric tests of SearchActivity, the screen the app launches into. Each test starts it from
 * the package's launch intent, gives it a job code by button, keyboard action or scan, or opens
 * the settings dialog with a long press on the logo. Checks then read the FragmentActivity intent
 * it starts and its "job" parcel, the stored job in DB_Jobs, the saved searched code, toasts, and
 * the push token the test server reports. Lookups run asynchronously, so results are awaited with
 * waitFor.
 */
package com.elvevel.fleet.wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.models.Jobs;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The search screen: look-up by code, push token, settings, resume, scan. */
public class SearchTest extends DeviceTestCase {

    private SearchActivity launch() {
        // The package's launch intent, so the screen starts as it does from the home screen. setup
        // runs the activity through create, start, resume and visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SearchActivity.class, launch).setup().get();
    }

    private static EditText field(Activity activity) {
        return activity.findViewById(R.id.etxt_search);
    }

    /** The job screen the search started, holding the job of that code. */
    private static Jobs openedJob(Activity activity) throws Exception {
        // The lookup ends off the main thread, so the test waits for a started activity. peek
        // leaves the intent in place for the get below.
        waitFor("the job screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), next.getComponent().getClassName());
        // The job is read back from the intent's "job" parcelable extra.
        return next.getParcelableExtra("job");
    }

    private String savedCode() {
        // Null when no code was saved, which the failed-search test relies on.
        return app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SEARCHEDJOB, Context.MODE_PRIVATE).getString("job_id", null);
    }

    @Test
    public void searchButtonOpensTheJobAndRegistersTheDevice() throws Exception {
        SearchActivity activity = launch();
        field(activity).setText("JOB-1002");
        screenshot(activity.getWindow().getDecorView(), "search_screen_code");
        activity.findViewById(R.id.search_btn).performClick();

        assertEquals("JOB-1002", openedJob(activity).getCode());
        // The found job is also stored, with status 6.
        assertEquals(6, new DB_Jobs(app).getJob("JOB-1002").getStatus());
        assertEquals("JOB-1002", savedCode());

        waitFor("the search screen to finish", activity::isFinishing);
        // The server's /__state JSON maps each job code to the token it received. That token must
        // equal the one the app saved.
        String token = new JSONObject(http("GET", "/__state", null)).getJSONObject("tokens").getString("JOB-1002");
        assertEquals(token, app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_FIREBASE_TOKEN, Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void refusedSearchesToastAndClearTheField() throws Exception {
        SearchActivity activity = launch();
        // With an empty field the toast shows at once, without waiting for a request.
        activity.findViewById(R.id.search_btn).performClick();
        assertEquals("You must enter a Job Code!", ShadowToast.getTextOfLatestToast());

        field(activity).setText("JOB-9999");
        activity.findViewById(R.id.search_btn).performClick();
        // The not-found toast follows the server's reply, so it is awaited. The field is then
        // cleared.
        waitFor("the not-found toast", () -> "Job JOB-9999 not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", field(activity).getText().toString());

        // The server does not answer: the request fails and the field is cleared as well.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit().putString("wolf_base_url", "http://127.0.0.1:9").commit();
        field(activity).setText("JOB-1002");
        activity.findViewById(R.id.search_btn).performClick();
        waitFor("the field to clear", () -> field(activity).getText().length() == 0);
        // The toast text starts with the "[ERROR]| " prefix followed by the exception's class
        // name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[ERROR]| java.net.ConnectException"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed search opens no job screen and saves no code.
        assertNull(savedCode());
    }

    @Test
    public void settingsAreSavedOnlyWithBaseUrlAndTimeZoneAndThenUsed() throws Exception {
        SharedPreferences settings = app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE);
        // A .invalid host never resolves. This shows the dialog loads the saved URL rather than a
        // default.
        settings.edit().putString("wolf_base_url", "http://wolf.invalid").commit();
        SearchActivity activity = launch();

        AlertDialog dialog = openSettings(activity);
        assertEquals("http://wolf.invalid", text(dialog, R.id.api_base_url));
        assertEquals(SERVER + "/assets", text(dialog, R.id.assets_base_url));
        assertFalse(((Switch) dialog.findViewById(R.id.voice_assistant_switch)).isChecked());
        screenshot(dialog.getWindow().getDecorView(), "settings_dialog");
        ((EditText) dialog.findViewById(R.id.api_base_url)).setText("");
        edit(dialog);
        // An empty base URL is refused with a toast.
        assertEquals("Base Url could not be empty", ShadowToast.getTextOfLatestToast());

        dialog = openSettings(activity);
        ((EditText) dialog.findViewById(R.id.current_timezone)).setText("");
        edit(dialog);
        assertEquals("TimeZone could not be empty", ShadowToast.getTextOfLatestToast());
        // Neither refused edit changed the saved base URL.
        assertEquals("http://wolf.invalid", settings.getString("wolf_base_url", null));

        dialog = openSettings(activity);
        ((EditText) dialog.findViewById(R.id.api_base_url)).setText(" " + SERVER + " ");
        ((EditText) dialog.findViewById(R.id.assets_base_url)).setText(SERVER + "/assets");
        ((EditText) dialog.findViewById(R.id.current_timezone)).setText("Asia/Manila");
        ((Switch) dialog.findViewById(R.id.voice_assistant_switch)).setChecked(true);
        edit(dialog);
        assertEquals(SERVER, settings.getString("wolf_base_url", null));
        assertEquals(SERVER + "/assets", settings.getString("wolf_image_base_url", null));
        assertEquals("Asia/Manila", settings.getString("set_timezone", null));
        assertTrue(settings.getBoolean("voice_assistant", false));

        // This search uses the newly saved base URL, so it reaches the test server.
        field(activity).setText("JOB-1001");
        activity.findViewById(R.id.search_btn).performClick();
        assertEquals("JOB-1001", openedJob(activity).getCode());
    }

    @Test
    public void locationIsAskedAgainUntilRefusedForGood() throws Exception {
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        shadowOf(app).denyPermissions(coarse, Manifest.permission.ACCESS_FINE_LOCATION);
        SearchActivity activity = launch();
        // The first refusal leaves a rationale to show, so location is asked again. After the
        // second refusal without one, nothing more is asked and no activity is started for a
        // result.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse, true);
        assertEquals(coarse, answerPermissions(activity, PackageManager.PERMISSION_DENIED).get(0));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse, false);
        assertEquals(coarse, answerPermissions(activity, PackageManager.PERMISSION_DENIED).get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static AlertDialog openSettings(Activity activity) {
        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(activity.findViewById(R.id.fleet_logo).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void edit(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving happens in the positive button's handler, and the idle runs any work it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void savedJobOpensTheJobScreenAtLaunch() throws Exception {
        SearchActivity first = launch();
        field(first).setText("JOB-1001");
        // This search goes through the keyboard's search action instead of the button.
        field(first).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("JOB-1001", openedJob(first).getCode());
        waitFor("the search screen to finish", first::isFinishing);

        // With a code saved and its job stored, the launch goes straight to the job screen and
        // finishes.
        SearchActivity again = launch();
        assertEquals("JOB-1001", openedJob(again).getCode());
        assertTrue(again.isFinishing());
        // No search field exists, so the search layout was never set.
        assertNull(again.findViewById(R.id.etxt_search));

        // The code is saved but the job is no longer stored: the search screen shows.
        new DB_Jobs(app).deleteJob("1001");
        SearchActivity empty = launch();
        assertFalse(empty.isFinishing());
        assertEquals(View.VISIBLE, field(empty).getVisibility());
    }

    @Test
    public void scannedCodeOpensItsJob() throws Exception {
        SearchActivity activity = launch();
        View scan = activity.findViewById(R.id.search_btn_qr);
        // The scan button is hidden, but performClick still runs its listener and opens the
        // scanner dialog.
        assertEquals(View.GONE, scan.getVisibility());
        scan.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog scanner = ShadowDialog.getLatestDialog();
        assertTrue(scanner.isShowing());

        // The scanner's result is delivered by hand as a result holding only the text. It closes
        // the dialog and searches for that code.
        activity.onScanResult(new Result("JOB-1002", null, null, null));
        assertFalse(scanner.isShowing());
        assertEquals("JOB-1002", openedJob(activity).getCode());
        assertEquals("JOB-1002", savedCode());
    }
}
