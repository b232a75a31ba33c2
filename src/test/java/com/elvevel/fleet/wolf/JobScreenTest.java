/*
 * Robolectric tests that drive the job screen hosted by FragmentActivity against the test server
 * at SERVER. Each test opens a job with openJob, acts through views, dialogs, broadcasts and
 * shadows, then checks views, the DB_Jobs store, or the activities and services that were started.
 * The helpers read the "frag_job_details" fragment's view (rows, panels, refreshing), step the
 * main looper (pass, dialog, press) and fake a pull-to-refresh (pull). Main-thread work runs only
 * when the main looper's shadow is idled, so each UI check comes after idle, pass or waitFor.
 */
package com.elvevel.fleet.wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.service.WolfLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The job screen: details and banners, summary, action bar, back, voice. */
public class JobScreenTest extends DeviceTestCase {

    /**
     * Returns null when no fragment has that tag. The back test relies on this after the receipts
     * fragment is popped.
     */
    private static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The root view of the details fragment. pull and refreshing cast it to SwipeRefreshLayout, so
     * the refresh layout is the root itself.
     */
    private static View details(FragmentActivity activity) {
        return fragment(activity, "frag_job_details").getView();
    }

    /** The destination names the list shows. */
    private static List<String> rows(FragmentActivity activity) {
        ListView list = details(activity).findViewById(R.id.job_detail_route_list);
        // Advances the clock 100 ms (two 50 ms steps) so the list's posted layout runs first. A
        // ListView has children only for rows it has laid out, so rows off screen would not be
        // counted.
        pass(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.route_list_name)).getText().toString());
        }
        return names;
    }

    /** Which of the job screen's panels show, in the order main, network, GPS, time, camera. */
    private static List<Boolean> panels(FragmentActivity activity) {
        View view = details(activity);
        List<Boolean> shown = new ArrayList<>();
        // The order of these ids fixes the order of the booleans. For example, [false, true,
        // false, false, false] means only the no-network banner shows.
        for (int id : new int[]{R.id.container_main, R.id.container_no_network, R.id.container_no_gps, R.id.container_time_invalid, R.id.container_camera_disabled}) {
            shown.add(view.findViewById(id).getVisibility() == View.VISIBLE);
        }
        return shown;
    }

    private static AlertDialog dialog(String title) {
        // A dialog opened by a click may be posted, so the looper is idled before taking the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reads the title through appcompat's alertTitle id, so this works only for appcompat
        // AlertDialogs.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Click handlers may post their work (dismissing, finishing the activity), which runs only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger pulls the job screen down. The layout calls its refresh listener when its spinner
     * animation ends; the host draws no frames to run that animation, so the call is made here.
     */
    private static void pull(FragmentActivity activity) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) details(activity);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp. The finger goes down at y=10, moves from 100 to 900 in
        // steps of 100, and lifts at 900: a drag of 890 pixels.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        for (int y = 100; y <= 900; y += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 900, 0));
        // This confirms the drag passed the layout's trigger distance before the listener is
        // called by hand.
        assertTrue(layout.isRefreshing());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** Lets time pass on the device clock, for delayed work such as animations and Picasso's batches. */
    private static boolean pass(int ms) {
        // Integer division: pass(250) idles five 50 ms steps, and any remainder under 50 ms is
        // dropped (pass(30) does nothing).
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Returns true so the call can open an && chain inside a waitFor condition and advance the
        // clock on every poll.
        return true;
    }

    private static boolean refreshing(FragmentActivity activity) {
        return ((SwipeRefreshLayout) details(activity)).isRefreshing();
    }

    /** The odometer a driver's other device would send to the server to start or end a job. */
    private static void setOdometerOnServer(int jobId, String which, int odometer) throws Exception {
        // For example, jobId 1002 with which "ending" posts to /api/jobs/1002/set-ending-odometer.
        HttpURLConnection con = (HttpURLConnection) new URL(SERVER + "/api/jobs/" + jobId + "/set-" + which + "-odometer").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = con.getOutputStream()) {
            // The multipart body is built by hand with boundary "b": one part named "odometer"
            // holding the number as text, then the closing boundary.
            out.write(("--b\r\nContent-Disposition: form-data; name=\"odometer\"\r\n\r\n" + odometer + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and blocks until the server answers.
        assertEquals(200, con.getResponseCode());
    }

    @Test
    public void jobScreenShowsTheJobAndPullToRefreshReReadsIt() throws Exception {
        FragmentActivity activity = openJob("JOB-1002");
        View view = details(activity);
        assertEquals("JOB-1002", ((TextView) view.findViewById(R.id.job_detail_name)).getText().toString());
        assertEquals("Started", ((TextView) view.findViewById(R.id.job_detail_status_name)).getText().toString());
        assertEquals("Sales", ((TextView) view.findViewById(R.id.job_detail_travel_type)).getText().toString());
        assertEquals(Arrays.asList("Greenbelt Bookstore", "Poblacion Learning Center", "Breakfast stop"), rows(activity));
        ListView list = view.findViewById(R.id.job_detail_route_list);
        // The expected status icon for each row in order: arrived, navigate, checked.
        int[] icons = {R.drawable.arrived_icon, R.drawable.nav32, R.drawable.checked_32};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.route_img_status)).getDrawable()).getCreatedFromResId());
            // Only the open destination of a started job can be cancelled.
            assertEquals(i == 1, row.findViewById(R.id.cancel_destination).getVisibility() == View.VISIBLE);
        }
        screenshot(activity.getWindow().getDecorView(), "job_screen");

        // The destination is cancelled on the server only. The stored copy still has it until the
        // pull re-reads the job.
        http("PUT", "/api/jobs/1002/destination/10022/cancel", null);
        pull(activity);
        // The list updates after the request returns, so the wait needs both the spinner stopped
        // and the row count dropped to two.
        waitFor("the refreshed list", () -> !refreshing(activity) && rows(activity).size() == 2);
        assertEquals(Arrays.asList("Greenbelt Bookstore", "Breakfast stop"), rows(activity));

        // Offline the stored copy stays and the no-network banner shows instead of the content.
        http("POST", "/__reset", null);
        // The /__reset request runs before Wi-Fi goes off, so the pull fails for lack of a
        // network.
        setWifi(false);
        pull(activity);
        waitFor("the refresh to end", () -> !refreshing(activity));
        assertEquals(Arrays.asList(false, true, false, false, false), panels(activity));
        // The failed refresh leaves the stored job's two destinations untouched.
        assertEquals(2, new DB_Jobs(app).getJob("JOB-1002").getDestinations().size());
        setWifi(true);
        // Turning Wi-Fi back on sends no broadcast by itself, so the connectivity broadcast is
        // sent so that the screen re-checks and swaps the banner for the content.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false, false, false, false), panels(activity));
        assertEquals(Arrays.asList("Greenbelt Bookstore", "Breakfast stop"), rows(activity));
    }

    @Test
    public void refreshKeepsTheStoredJobOnAReplyItCannotReadAndStoresAMissingOne() throws Exception {
        FragmentActivity activity = openJob("JOB-1002");
        // Something other than the fleet server answers with a page of its own (a Wi-Fi login, say).
        try (ServerSocket page = new ServerSocket(0)) {
            // Each connection gets one read of up to 8192 bytes for the request, then a fixed
            // reply whose Content-Length of 6 matches the "<html>" body.
            Thread answer = new Thread(() -> {
                // Closing the socket makes accept throw. The exception is swallowed, and the
                // isClosed check then ends the loop.
                while (!page.isClosed()) {
                    try (Socket in = page.accept()) {
                        in.getInputStream().read(new byte[8192]);
                        in.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\nConnection: close\r\n\r\n<html>".getBytes(StandardCharsets.UTF_8));
                    } catch (IOException closed) { }
                }
            });
            // Daemon thread, so a thread still blocked in accept cannot keep the JVM alive after
            // the tests.
            answer.setDaemon(true);
            answer.start();
            // Port 0 asked the system for a free port. The app is pointed at it through the saved
            // base URL.
            baseUrl("http://127.0.0.1:" + page.getLocalPort());
            pull(activity);
            waitFor("the refresh to end", () -> !refreshing(activity));
        }
        // The unreadable reply did not overwrite the stored copy: all three destinations remain.
        assertEquals(3, new DB_Jobs(app).getJob("JOB-1002").getDestinations().size());

        // With no stored copy the server's is stored, and only this app hears of it.
        baseUrl(SERVER);
        // deleteJob takes the numeric id "1002", while getJob looks the job up by its code
        // "JOB-1002".
        new DB_Jobs(app).deleteJob("1002");
        pull(activity);
        waitFor("the refresh to end", () -> !refreshing(activity));
        assertEquals(3, new DB_Jobs(app).getJob("JOB-1002").getDestinations().size());
        Intent updated = null;
        // Keeps the last broadcast whose action ends with REQUEST_UPDATE_JOB. If none was sent,
        // updated stays null and the next line fails with a NullPointerException.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().endsWith("REQUEST_UPDATE_JOB")) updated = i;
        }
        // A broadcast with its package set is delivered only to that package.
        assertEquals(app.getPackageName(), updated.getPackage());
    }

    private void baseUrl(String url) {
        // commit writes synchronously, so the next request the app builds already reads the new
        // URL.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit().putString("wolf_base_url", url).commit();
    }

    @Test
    public void eachFailedCheckShowsItsBannerInsteadOfTheContent() throws Exception {
        FragmentActivity activity = openJob("JOB-1002");
        // Content shown, no banner. After each failed check is undone the screen must return to
        // this.
        List<Boolean> content = Arrays.asList(true, false, false, false, false);
        assertEquals(content, panels(activity));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning off only the GPS provider brings up the GPS banner.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, false, true, false, false), panels(activity));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(content, panels(activity));

        // The automatic-time setting is changed and a time-changed broadcast sent, so the screen
        // re-runs its time check.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, false, false, true, false), panels(activity));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(content, panels(activity));

        // The device moves to a zone other than the one the settings name.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Picks a zone that differs from the current default: Manila if the default is Tokyo,
            // otherwise Tokyo.
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getID().equals("Asia/Tokyo") ? "Asia/Manila" : "Asia/Tokyo"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(false, false, false, true, false), panels(activity));
        } finally {
            // The default TimeZone is shared by the whole JVM, so it is restored even when the
            // assertion fails.
            TimeZone.setDefault(zone);
        }

        setWifi(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true, false, false, false), panels(activity));
        // Wi-Fi is restored without a broadcast because the last check opens a fresh screen.
        setWifi(true);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // The camera check is made when a job screen opens, so a new screen is opened after the
        // permission is denied.
        assertEquals(Arrays.asList(false, false, false, false, true), panels(openJob("JOB-1002")));
    }

    @Test
    public void firstStartAsksForLocationUntilRefusedForGoodThenForTheCamera() throws Exception {
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        shadowOf(app).denyPermissions(coarse, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        FragmentActivity activity = openJob("JOB-1002");
        // With a rationale to show, the first refusal is not final and location is asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse, true);
        assertEquals(coarse, answerPermissions(activity, PackageManager.PERMISSION_DENIED).get(0));
        // Refused with "don't ask again": no more location prompts, the camera is asked next.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse, false);
        assertEquals(coarse, answerPermissions(activity, PackageManager.PERMISSION_DENIED).get(0));
        // After the final refusal the next request holds only the camera.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), answerPermissions(activity, PackageManager.PERMISSION_DENIED));
        // No activity, such as a settings screen, is started for a result after the refusals.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void jobCodeOpensTheSummaryWithItsPhotos() throws Exception {
        // The image base URL points at the test server's assets, so the summary's photos load from
        // there.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("wolf_image_base_url", SERVER + "/assets").commit();
        FragmentActivity activity = openJob("JOB-1002");
        details(activity).findViewById(R.id.job_detail_name).performClick();
        AlertDialog summary = dialog("JOB-1002");
        assertEquals("Ana Lim", ((TextView) summary.findViewById(R.id.job_details_employee_name)).getText().toString());
        assertEquals("CS7788", ((TextView) summary.findViewById(R.id.job_details_plate_no)).getText().toString());
        assertEquals("Luzon", ((TextView) summary.findViewById(R.id.job_details_area)).getText().toString());
        // The odometers are compared through the app's own formatter, so the check does not depend
        // on the number format.
        assertEquals(WolfHelper.getFormatedAmount(20400), ((TextView) summary.findViewById(R.id.job_details_start_odometer)).getText().toString());
        assertEquals(WolfHelper.getFormatedAmount(20412), ((TextView) summary.findViewById(R.id.job_details_current_odometer)).getText().toString());

        // The path down to the thumbnail: the files container's first child, whose first child
        // group holds the image as its first child.
        ViewGroup starts = (ViewGroup) ((ViewGroup) summary.findViewById(R.id.StartJobFilesContainer)).getChildAt(0);
        ImageView thumb = (ImageView) ((ViewGroup) starts.getChildAt(0)).getChildAt(0);
        // The thumbnail is the server's image, cropped to 200 x 200 (the placeholders are 48 x 48).
        waitFor("the thumbnail", () -> pass(250) && thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 200);
        // The same path in the end-files container holds no children: the job has no end photos.
        assertEquals(0, ((ViewGroup) ((ViewGroup) ((ViewGroup) summary.findViewById(R.id.EndJobFilesContainer)).getChildAt(0)).getChildAt(0)).getChildCount());

        thumb.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        // The thumbnail opens a second dialog, not a change inside the summary.
        assertTrue(preview != summary && preview.isShowing());
        ImageView full = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the preview holds a bitmap 16 pixels wide, which tells it apart from the
        // 200-pixel thumbnail.
        waitFor("the full image", () -> pass(250) && full.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 16);
    }

    @Test
    public void logoLeavesTheJobForTheSearchScreen() throws Exception {
        FragmentActivity activity = openJob("JOB-1002");
        activity.getSupportActionBar().getCustomView().findViewById(R.id.img_wolf_logo).performClick();
        // Confirming the exit dialog, whose title carries the job code, finishes the activity and
        // starts the search screen.
        press(dialog("Exit on current Job JOB-1002"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // The saved code of the current searched job is cleared on exit.
        assertNull(WolfHelper.hasCurrentSearchedJob(app));
        // A started job stays stored.
        assertNotNull(new DB_Jobs(app).getJob("JOB-1002"));
        // Builds the search screen from the exact intent that was started and checks that it lays
        // out its search field.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        assertNotNull(search.findViewById(R.id.etxt_search));

        // A completed job with nothing left to send is removed.
        setOdometerOnServer(1002, "ending", 20500);
        activity = openJob("JOB-1002");
        activity.getSupportActionBar().getCustomView().findViewById(R.id.img_wolf_logo).performClick();
        press(dialog("Exit on current Job JOB-1002"), DialogInterface.BUTTON_POSITIVE);
        assertNull(new DB_Jobs(app).getJob("JOB-1002"));
    }

    @Test
    public void gpsIconOpensTheStatusFilledByTheLocationService() throws Exception {
        FragmentActivity activity = openJob("JOB-1002");
        // openJob started the location service. The shadow only records the start, so the test
        // builds and starts the service itself with that intent.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(WolfLocationService.class.getName(), started.getComponent().getClassName());
        // onStartCommand gets flags 0 and start id 1.
        ServiceController<WolfLocationService> service = Robolectric.buildService(WolfLocationService.class, started).create().startCommand(0, 1);
        try {
            ImageView icon = activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_map);
            icon.performClick();
            AlertDialog status = dialog("GPS Status");

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(14.5526);
            fix.setLongitude(121.0216);
            fix.setAccuracy(5);
            fix.setAltitude(30);
            fix.setBearing(90);
            fix.setTime(System.currentTimeMillis());
            // The fix's elapsed time comes from the device clock, matching the clock the simulated
            // location manager runs on.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).simulateLocation(fix);
            GnssStatus.Builder satellites = new GnssStatus.Builder();
            // Six GPS satellites with svid 1 to 6, 30 dB-Hz signal, 45° elevation and azimuth
            // i*50. Only svid 1 to 5 are marked as used in the fix, so 6 are in view and 5 are in
            // use.
            for (int i = 1; i <= 6; i++) {
                satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, i * 50, true, true, i <= 5, false, 0, false, 0);
            }
            shadowOf(locationManager).simulateGnssStatus(satellites.build());

            // The service forwards the status to the dialog asynchronously, so the test waits for
            // the total before checking the other fields.
            waitFor("the satellites", () -> "6".contentEquals(((TextView) status.findViewById(R.id.gps_total_satellites)).getText()));
            assertEquals("5", text(status, R.id.gps_used_satellites));
            assertEquals("Strong", text(status, R.id.gps_satellite_status));
            assertEquals(R.drawable.gps_enabled_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // String.format uses the same default locale as the app, so the decimal separator
            // matches.
            assertEquals(String.format("%.6f", 14.5526) + ", " + String.format("%.6f", 121.0216), text(status, R.id.gps_latlng));
            assertEquals("gps", text(status, R.id.gps_provider));
            assertEquals("5.0", text(status, R.id.gps_accuracy));
            assertEquals("30.0", text(status, R.id.gps_altitude));
            assertEquals("90.0\u00B0", text(status, R.id.gps_bearing));
            assertEquals("5 satellite(s) currently in use", ((TextView) details(activity).findViewById(R.id.gps_status)).getText().toString());
            // The status lines take only the app's own broadcasts.
            for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
                // Only the first action of each filter is checked, matching actions that end in
                // .SATELLITE_COUNT or .SERVICE_RUNNING. The assertion message is the action name.
                if (receiver.intentFilter.getAction(0).matches(".*\\.(SATELLITE_COUNT|SERVICE_RUNNING)")) {
                    assertEquals(receiver.intentFilter.getAction(0), Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                }
            }
        } finally {
            // The service is destroyed even if an assertion fails, so it cannot outlive this test.
            service.destroy();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void backAsksToExitOnDetailsAndStepsBackOneLevelElsewhere() throws Exception {
        // Job 1001 is given a starting odometer on the server before it is opened.
        setOdometerOnServer(1001, "starting", 15000);
        FragmentActivity activity = openJob("JOB-1001");
        ListView list = details(activity).findViewById(R.id.job_detail_route_list);
        // Called only for its pass, so the list lays out a child to click.
        rows(activity);
        // Clicking the first row opens the destination fragment. Its receipts button then opens
        // the "frag_drs" fragment.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View destination = fragment(activity, "frag_destination").getView();
        assertEquals("Batasan Hills National High School", ((TextView) destination.findViewById(R.id.destination_name)).getText().toString());
        destination.findViewById(R.id.btn_drs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity, "frag_drs").isVisible());

        // Back from the receipts: the destination again, with the job re-read from the server.
        http("PUT", "/api/jobs/1001/destination/10014/cancel", null);
        activity.onBackPressed();
        waitFor("the destination screen", () -> fragment(activity, "frag_destination").isVisible()
                && new DB_Jobs(app).getJob("JOB-1001").getDestinations().size() == 3);
        assertNull(fragment(activity, "frag_drs"));

        // A second cancellation before the next back: the details list must show two rows.
        http("PUT", "/api/jobs/1001/destination/10013/cancel", null);
        activity.onBackPressed();
        waitFor("the job details", () -> fragment(activity, "frag_job_details").isVisible() && rows(activity).size() == 2);

        activity.onBackPressed();
        // The negative button keeps the app open. The positive button on a second back finishes
        // the activity.
        press(dialog("Exit Wolf"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(dialog("Exit Wolf"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceAssistantSpeaksOnlyWhileOn() throws Exception {
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean("voice_assistant", true).commit();
        // Marking US English as available lets the text-to-speech engine accept the language it is
        // set to.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        FragmentActivity activity = openJob("JOB-1002");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call its init listener, so success is reported by hand. That
        // triggers the greeting.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hi, Welcome to Vibal Wolf.", tts.getLastSpokenText());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Do you want to exit in this application?", tts.getLastSpokenText());

        // With the voice setting off, the logo's exit dialog speaks nothing. The list keeps only
        // the greeting and the back prompt.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean("voice_assistant", false).commit();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.img_wolf_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tts.getSpokenTextList().size());
    }
}
