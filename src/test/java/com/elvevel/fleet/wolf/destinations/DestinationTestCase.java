package com.elvevel.fleet.wolf.destinations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.ExifInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.FileUploadManager;
import com.elvevel.fleet.wolf.service.WolfLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;


/** A phone with a compass and a camera on the job screen, tracking running, worked as the driver does. */
public abstract class DestinationTestCase extends DeviceTestCase {

    protected FragmentActivity activity;
    private ServiceController<WolfLocationService> tracking;

    @Before
    public void setUpPhone() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    @After
    public void tearDownPhone() {
        if (tracking != null) tracking.destroy();
    }

    /** Opens the job screen, lets Android start the tracking service it asks for, waits for the refresh. */
    protected void open(String code) throws Exception {
        activity = openJob(code);
        tracking = Robolectric.buildService(WolfLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        settle();
    }

    /** Waits until no job refresh runs on the screen shown. */
    protected void settle() throws Exception {
        waitFor("the job refresh", () -> {
            SwipeRefreshLayout r = (SwipeRefreshLayout) view(R.id.job_details_refresh_layout);
            if (r == null || !r.isShown()) r = (SwipeRefreshLayout) view(R.id.destination_details_refresh_layout);
            return r != null && !r.isRefreshing();
        });
    }

    protected void setting(String key, String value) {
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected ListView list() {
        return (ListView) view(R.id.job_detail_route_list);
    }

    /** The destination row with this name on the job screen, or null. */
    protected View row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.route_list_name)).getText())) return row;
        }
        return null;
    }

    protected void tap(String name) throws Exception {
        View row = row(name);
        int position = list().getPositionForView(row);
        list().performItemClick(row, position, list().getItemIdAtPosition(position));
        settle();
    }

    protected boolean shows(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest AlertDialog. */
    protected static void answer(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) throws Exception {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** Waits for the upload's success toast and the refresh after it. */
    protected void waitForSynced() throws Exception {
        waitForToast(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
        settle();
    }

    /** The phone's GNSS engine reports this many satellites used in the fix (of 8 in view). */
    protected void satellites(int used) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < 8; i++) status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < used, false, 0, false, 0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status.build());
        idle();
    }

    /** The camera app answers the capture the screen started: a JPEG written to EXTRA_OUTPUT. */
    protected void camera() throws Exception {
        answerCamera(activity, ExifInterface.ORIENTATION_NORMAL);
    }

    /** The photos shown in an open photo dialog. */
    protected static int thumbnails(Dialog dialog) {
        ViewGroup strip = dialog.findViewById(R.id.imageCollectionContainer);
        return strip.getChildCount() == 0 ? 0 : ((ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getChildCount();
    }

    /** The fleet server already has the details of the arrived Greenbelt Bookstore (10021 of JOB-1002). */
    protected void serverHasDetails() throws Exception {
        serverPost("details", "odometer", "20420", "remarks", "Met the buyer");
    }

    /** ...and its departure. */
    protected void serverHasDeparture() throws Exception {
        serverPost("auto-complete", "actual_departure", "2024-06-03 10:00:00");
    }

    private void serverPost(String action, String... fields) throws Exception {
        FileUploadManager post = new FileUploadManager(app, SERVER + "/api/jobs/1002/destination/10021/" + action, "UTF-8");
        for (int i = 0; i < fields.length; i += 2) post.addFormField(fields[i], fields[i + 1]);
        post.finish();
    }

    /** The destination as the fleet server has it. */
    protected static JSONObject serverDestination(int id) throws Exception {
        JSONArray jobs = new JSONObject(http("GET", "/__state", null)).getJSONArray("jobs");
        for (int j = 0; j < jobs.length(); j++) {
            JSONArray ds = jobs.getJSONObject(j).getJSONArray("destinations");
            for (int i = 0; i < ds.length(); i++) if (ds.getJSONObject(i).getInt("id") == id) return ds.getJSONObject(i);
        }
        return null;
    }
}
