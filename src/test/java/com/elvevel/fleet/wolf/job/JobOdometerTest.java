/*
 * Tests drive the job screen from openJob against the fleet server at SERVER and check the outcome
 * by reading the server's own state through GET /__state. Each odometer flow follows the same
 * path: a job button opens the odometer dialog, takePhoto adds a camera photo and waits for its
 * thumbnail, fill types the three fields, and Save posts in the background, so results are polled
 * with waitFor rather than asserted at once. In these tests a job sits at status 5 before its
 * start, 6 once started and 7 once completed. post changes the server behind the app's back, and
 * serverGone/serverBackOn make it unreachable and reachable again.
 */
package com.elvevel.fleet.wolf.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.FileUploadManager;
import com.elvevel.fleet.wolf.helper.WolfHTTPHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starting and completing a job with odometer and photos, the job-level store and resend of a
 * submission the server could not take, the camera capture through the FileProvider.
 */
public class JobOdometerTest extends DeviceTestCase {

    @Test
    public void startJobSendsOdometerAndPhotoAndTheJobStarts() throws Exception {
        FragmentActivity activity = openJob("JOB-1001");
        Dialog dialog = odometerDialog(activity, R.id.btn_add_odometer);
        // takePhoto returns only after the new thumbnail appears, so the one photo is in the
        // dialog before Save; that single photo is what the started_by_file length of 1 checks.
        takePhoto(activity, dialog, ExifInterface.ORIENTATION_NORMAL);
        fill(dialog, "12500", "Juan", "Full tank");
        dialog.findViewById(R.id.btn_bottom_save).performClick();

        // Save returns before the upload ends, so the server is polled until the status turns from
        // 5 to 6.
        waitFor("the job started on the server", () -> serverJob(1001).getInt("status") == 6);
        JSONObject job = serverJob(1001);
        assertEquals(12500, job.getInt("start_odometer"));
        assertEquals("Juan", job.getString("started_by"));
        assertEquals("Full tank", job.getString("start_remarks"));
        assertEquals(1, job.getJSONArray("started_by_file").length());
        // The screen changes only after the server's reply is handled, so the status label is
        // polled too.
        waitFor("the screen to show the started job", () -> statusOf(activity).equals("Started"));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_add_odometer).getVisibility());
    }

    @Test
    public void formFieldsPostedByTheHttpHelperReachTheServerAsTypedAndItsReplyComesBack() throws Exception {
        // Each key and value goes in its own FormDataHandler, and postFormData takes the whole
        // list.
        ArrayList<WolfHTTPHelper.FormDataHandler> fields = new ArrayList<>();
        for (String[] pair : new String[][]{{"odometer", "12500"}, {"started_by", "Juan"}}) {
            WolfHTTPHelper.FormDataHandler field = new WolfHTTPHelper.FormDataHandler();
            field.setKey(pair[0]);
            field.setValue(pair[1]);
            fields.add(field);
        }
        // A one-slot array holds the reply because the anonymous listener can only write to an
        // effectively final local.
        String[] reply = new String[1];
        new WolfHTTPHelper(app).postFormData(SERVER + "/api/jobs/1001/set-starting-odometer", fields, new WolfHTTPHelper.WolfHTTPHelperListener() {
            public void onRequestStarted() { }
            public void onRequestCompleted(String results) { reply[0] = results; }
            // On an exception the message lands in the same slot, so a failed request ends the
            // wait and fails at the JSON parse instead of timing out.
            public void onRequestException(Exception e) { reply[0] = e.getMessage(); }
        });
        waitFor("the reply", () -> reply[0] != null);
        assertEquals(200, new JSONObject(reply[0]).getInt("status"));
        assertEquals("Juan", serverJob(1001).getString("started_by"));
    }

    @Test
    public void eachMissingOrWrongFieldIsRefusedWithItsToastAndNothingIsSent() throws Exception {
        FragmentActivity activity = openJob("JOB-1001");
        Dialog dialog = odometerDialog(activity, R.id.btn_add_odometer);
        View save = dialog.findViewById(R.id.btn_bottom_save);

        // The checks run in a fixed order (photo, odometer, started-by, minimum odometer,
        // remarks); each step fixes one more field, so every toast shows the next check that
        // fails.
        save.performClick();
        assertEquals("No Photo was taken", ShadowToast.getTextOfLatestToast());
        takePhoto(activity, dialog, ExifInterface.ORIENTATION_NORMAL);
        save.performClick();
        assertEquals("Odometer field is required.", ShadowToast.getTextOfLatestToast());
        // 12499 is one below the job's 12500 in the toast, and it is used here to get past the
        // empty-odometer check and reach the started-by check.
        fill(dialog, "12499", "", "");
        save.performClick();
        assertEquals("Started-By field is required.", ShadowToast.getTextOfLatestToast());
        fill(dialog, "12499", "Juan", "");
        save.performClick();
        assertEquals("Start Odometer must be greater than or equal 12500.0", ShadowToast.getTextOfLatestToast());
        // A single space counts as empty remarks, so the dialog checks trimmed text.
        fill(dialog, "12500", "Juan", " ");
        save.performClick();
        assertEquals("Notes/Remarks field is required.", ShadowToast.getTextOfLatestToast());

        // After five refusals the dialog stays open, the job is still at 5 and started_by is still
        // null, so no refused Save reached the server.
        assertTrue(dialog.isShowing());
        JSONObject job = serverJob(1001);
        assertEquals(5, job.getInt("status"));
        assertTrue(job.isNull("started_by"));

        // With photos, Cancel first clears the dialog; a second Cancel closes it.
        dialog.findViewById(R.id.btn_bottom_cancel).performClick();
        // With the photo and fields cleared, the dialog remains open until the second Cancel.
        assertEquals(0, thumbnails(dialog));
        assertEquals("", ((EditText) dialog.findViewById(R.id.etxt_odometer)).getText().toString());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_bottom_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void completeJobIsRefusedUntilEveryDestinationHasDetails() throws Exception {
        // This leaves 10022 without details, which must block completion.
        settleDestinationsOfJob1002();
        FragmentActivity activity = openJob("JOB-1002");

        // The dialog record is cleared so that a null latest dialog proves the refused tap opened
        // none.
        ShadowDialog.reset();
        activity.findViewById(R.id.btn_end_odometer).performClick();
        assertEquals("Some of your destinations has no details.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The server now has details for 10022, but the screen still shows its old copy until it
        // refreshes.
        post("/api/jobs/1002/destination/10022/details", "odometer", "20480", "remarks", "Received");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.job_details_refresh_layout);
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // layout's private listener is fetched by reflection and called as a pull would call it.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The app turns the spinner off when the refresh is done, and that ends the wait.
        waitFor("the pulled refresh", () -> !refresh.isRefreshing());

        Dialog dialog = odometerDialog(activity, R.id.btn_end_odometer);
        takePhoto(activity, dialog, ExifInterface.ORIENTATION_NORMAL);
        fill(dialog, "20500", "Juan", "Back at the depot");
        dialog.findViewById(R.id.btn_bottom_save).performClick();

        waitFor("the job completed on the server", () -> serverJob(1002).getInt("status") == 7);
        JSONObject job = serverJob(1002);
        assertEquals(20500, job.getInt("end_odometer"));
        assertEquals(10022, job.getInt("last_destination_id"));
        assertEquals(1, job.getJSONArray("end_by_file").length());
        waitFor("the screen to show the completed job", () -> statusOf(activity).equals("Completed"));
    }

    @Test
    public void unreachableServerStoresTheStartAndTheSyncButtonResendsIt() throws Exception {
        // The app posts to this address while the server is gone, as the stored upload_url check
        // below shows.
        int port = serverGone();
        String down = "http://127.0.0.1:" + port;
        FragmentActivity activity = openJob("JOB-1001");
        Dialog dialog = odometerDialog(activity, R.id.btn_add_odometer);
        takePhoto(activity, dialog, ExifInterface.ORIENTATION_NORMAL);
        fill(dialog, "12600", "Juan", "Full tank");
        dialog.findViewById(R.id.btn_bottom_save).performClick();

        // A failed start upload shows the job sync button.
        View sync = activity.findViewById(R.id.btn_sync_job);
        waitFor("the job sync button", () -> sync.isShown());
        // The unsent start is kept in the WOLF_PREFERENCE store as JSON under
        // "<code>_start_odometer", with its photos under "<code>_start_odometer_images".
        SharedPreferences stored = app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
        assertEquals(down + "/api/jobs/1001/set-starting-odometer",
                new JSONObject(stored.getString("JOB-1001_start_odometer", "{}")).getString("upload_url"));
        // Status 5 shows that nothing reached the server.
        assertEquals(5, serverJob(1001).getInt("status"));

        // try-with-resources closes the socket from serverBackOn when the block ends, so every
        // wait that needs the server back runs inside it.
        try (ServerSocket back = serverBackOn(port)) {
            sync.performClick();
            waitFor("the resent start on the server", () -> serverJob(1001).getInt("status") == 6);
            // A successful resend removes both stored entries.
            waitFor("the stored copy cleared", () -> !stored.contains("JOB-1001_start_odometer")
                    && !stored.contains("JOB-1001_start_odometer_images"));
            waitFor("the screen to show the started job", () -> statusOf(activity).equals("Started") && !sync.isShown());
        }
        JSONObject job = serverJob(1001);
        assertEquals(12600, job.getInt("start_odometer"));
        assertEquals(1, job.getJSONArray("started_by_file").length());
    }

    @Test
    public void unreachableServerStoresTheEndAndTheCompleteSyncButtonResendsIt() throws Exception {
        // Every destination needs details first; otherwise the end button is refused, as the
        // previous test shows.
        settleDestinationsOfJob1002();
        post("/api/jobs/1002/destination/10022/details", "odometer", "20480", "remarks", "Received");
        int port = serverGone();
        FragmentActivity activity = openJob("JOB-1002");
        Dialog dialog = odometerDialog(activity, R.id.btn_end_odometer);
        takePhoto(activity, dialog, ExifInterface.ORIENTATION_NORMAL);
        fill(dialog, "20500", "Juan", "Back at the depot");
        dialog.findViewById(R.id.btn_bottom_save).performClick();

        View sync = activity.findViewById(R.id.btn_sync_job_complete);
        waitFor("the job complete sync button", () -> sync.isShown());
        SharedPreferences stored = app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
        // The end flow stores its photos under "<code>_end_odometer_images", as the start flow
        // does for its own.
        assertTrue(stored.contains("JOB-1002_end_odometer_images"));
        // JOB-1002 is already started, so status 6 means the end was not applied.
        assertEquals(6, serverJob(1002).getInt("status"));

        try (ServerSocket back = serverBackOn(port)) {
            sync.performClick();
            waitFor("the resent end on the server", () -> serverJob(1002).getInt("status") == 7);
            waitFor("the stored copy cleared", () -> !stored.contains("JOB-1002_end_odometer")
                    && !stored.contains("JOB-1002_end_odometer_images"));
            waitFor("the screen to show the completed job", () -> statusOf(activity).equals("Completed") && !sync.isShown());
        }
        JSONObject job = serverJob(1002);
        assertEquals(20500, job.getInt("end_odometer"));
        assertEquals(10022, job.getInt("last_destination_id"));
        assertEquals(1, job.getJSONArray("end_by_file").length());
    }

    @Test
    public void submissionTheServerRefusesIsNotStored() throws Exception {
        FragmentActivity activity = openJob("JOB-1001");
        // Another party starts the job on the server first, so the app's own start arrives too
        // late.
        post("/api/jobs/1001/set-starting-odometer", "odometer", "12550", "started_by", "Pedro", "remarks", "From the office");
        Dialog dialog = odometerDialog(activity, R.id.btn_add_odometer);
        takePhoto(activity, dialog, ExifInterface.ORIENTATION_NORMAL);
        fill(dialog, "12600", "Juan", "Full tank");
        dialog.findViewById(R.id.btn_bottom_save).performClick();

        // The server's refusal message is shown as a toast, while the job stays as the server has
        // it.
        waitFor("the server's refusal", () -> "Job JOB-1001 is not waiting to start (status 6)".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the screen to show the job as the server has it", () -> statusOf(activity).equals("Started"));
        // A refusal is not a failure to reach the server, so nothing is stored and no sync button
        // appears.
        assertFalse(app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).contains("JOB-1001_start_odometer"));
        assertFalse(activity.findViewById(R.id.btn_sync_job).isShown());
        assertEquals("Pedro", serverJob(1001).getString("started_by"));
    }

    @Test
    public void cameraPhotoIsTurnedUprightStampedAndUpToFiveCanBeKept() throws Exception {
        FragmentActivity activity = openJob("JOB-1001");
        Dialog dialog = odometerDialog(activity, R.id.btn_add_odometer);
        // Old log lines are cleared so the onRotateError check below sees only this capture.
        ShadowLog.clear();
        // The answered JPEG carries EXIF rotate-90, which the dialog must turn upright.
        takePhoto(activity, dialog, ExifInterface.ORIENTATION_ROTATE_90);

        // One file is left, the turned and stamped copy behind the thumbnail: the capture is gone.
        File[] pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        List<ImageView> thumbs = thumbnailViews(dialog);
        // Each thumbnail's tag holds the content Uri of its kept copy as a string.
        Uri kept = Uri.parse((String) thumbs.get(0).getTag());
        assertEquals("com.elvevel.fleet.wolf.fileprovider", kept.getAuthority());
        Bitmap upright;
        // The copy is read back through the content resolver, the way another app would get it
        // from the FileProvider.
        try (InputStream in = app.getContentResolver().openInputStream(kept)) {
            upright = BitmapFactory.decodeStream(in);
        }
        assertEquals(200, upright.getWidth());
        assertEquals(400, upright.getHeight());
        // The stamp lies in rows 0 to 79, and rows 120 to 399 must hold no red, so the photo is
        // not painted over below it.
        assertTrue("the stamp is drawn in red at the top", hasRed(upright, 0, 80));
        assertFalse("the photo below the stamp is untouched", hasRed(upright, 120, 400));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("onRotateError"));

        // Photos 2 to 5 fill the dialog to five, and the camera button then hides.
        for (int i = 2; i <= 5; i++) takePhoto(activity, dialog, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_bottom_take_photo).getVisibility());

        // A long click on the first thumbnail asks to confirm; Yes removes it, and the looper is
        // run so the removal lands.
        thumbnailViews(dialog).get(0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, thumbnails(dialog));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_bottom_take_photo).getVisibility());
    }

    /**
     * Taps the given job button, runs the main looper so the dialog shows, and checks for the
     * odometer field so another dialog is not mistaken for it.
     */
    private static Dialog odometerDialog(Activity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.etxt_odometer));
        return dialog;
    }

    /** Taps the camera button and answers as a camera app does: a JPEG written to EXTRA_OUTPUT, RESULT_OK. */
    private void takePhoto(Activity activity, Dialog dialog, int orientation) throws Exception {
        // The wait is for exactly one more thumbnail, so a capture that adds none or two times
        // out.
        int before = thumbnails(dialog);
        dialog.findViewById(R.id.btn_bottom_take_photo).performClick();
        answerCamera(activity, orientation);
        waitFor("the photo's thumbnail", () -> thumbnails(dialog) == before + 1);
    }

    private static int thumbnails(Dialog dialog) {
        return thumbnailViews(dialog).size();
    }

    /**
     * Collects every ImageView under the photo container, depth-first in child order, so index 0
     * is the first photo in the strip.
     */
    private static List<ImageView> thumbnailViews(Dialog dialog) {
        List<ImageView> found = new ArrayList<>();
        collect(dialog.findViewById(R.id.imageCollectionContainer), found);
        return found;
    }

    private static void collect(View view, List<ImageView> found) {
        if (view instanceof ImageView) found.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Scans rows fromY up to but not including toY, across the full width; a pixel counts as red
     * when red is above 150 and blue below 100, so white (255,255,255) does not.
     */
    private static boolean hasRed(Bitmap bitmap, int fromY, int toY) {
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.red(p) > 150 && Color.blue(p) < 100) return true;
            }
        }
        return false;
    }

    /**
     * Empty strings leave a field blank, which the validation test uses to reach each check.
     */
    private static void fill(Dialog dialog, String odometer, String by, String remarks) {
        ((EditText) dialog.findViewById(R.id.etxt_odometer)).setText(odometer);
        ((EditText) dialog.findViewById(R.id.etxt_started_by)).setText(by);
        ((EditText) dialog.findViewById(R.id.etxt_remarks)).setText(remarks);
    }

    private static String statusOf(Activity activity) {
        return ((TextView) activity.findViewById(R.id.job_detail_status_name)).getText().toString();
    }

    /** What happens on the server meanwhile (another driver, the destination screens): a multipart POST. */
    private void post(String path, String... fields) throws Exception {
        // Fields come as key-value pairs: index i is the key and i + 1 the value, so the count
        // must be even.
        FileUploadManager request = new FileUploadManager(app, SERVER + path, "UTF-8");
        for (int i = 0; i < fields.length; i += 2) request.addFormField(fields[i], fields[i + 1]);
        request.finish();
    }

    /** JOB-1002 with 10021 departed and detailed, 10022 arrived without details, 10023 done. */
    private void settleDestinationsOfJob1002() throws Exception {
        post("/api/jobs/1002/destination/10021/auto-complete");
        post("/api/jobs/1002/destination/10022/auto-arrive");
        post("/api/jobs/1002/destination/10021/details", "odometer", "20450", "remarks", "Delivered");
    }

    /**
     * Fetches the whole server state on each call and searches the jobs by numeric id; an unknown
     * id throws AssertionError.
     */
    private static JSONObject serverJob(int id) throws Exception {
        JSONArray jobs = new JSONObject(http("GET", "/__state", null)).getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) if (jobs.getJSONObject(i).getInt("id") == id) return jobs.getJSONObject(i);
        throw new AssertionError("no job " + id);
    }
}
