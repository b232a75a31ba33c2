/*
 * Drives a job's destination screen against the test server. It checks what the screen shows for a
 * stop, where its compass arrow points for a simulated fix and heading, and which map links it
 * starts. It also checks how arrive, depart, details and photos depend on the stop's status and
 * the satellite count, and what each one sends. Each test opens a job, taps a stop row and acts
 * through views and dialogs, then reads results back with serverDestination. The helpers turn an
 * orientation reading into an arrow rotation, measure a loaded picture, register an app for given
 * link schemes and show a screen built by its factory method.
 */
package com.elvevel.fleet.wolf.destinations;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.fragments.Fragment_DRs;
import com.elvevel.fleet.wolf.fragments.Fragment_DestinationDetails;
import com.elvevel.fleet.wolf.fragments.Fragment_JobDetails;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;

/** The destination screen and what the driver does there. */
public class DestinationScreenTest extends DestinationTestCase {

    @Test
    public void screenShowsTheStopAndPointsTheWayThere() throws Exception {
        // At first only a maps app taking geo and https links is installed. With activity checking
        // on, starting a link that no installed app takes fails.
        install("com.google.android.apps.maps", "geo", "https");
        shadowOf(app).checkActivities(true);
        open("JOB-1002");
        // The phone is 0.009 degrees of latitude due south of the stop at 14.5526, 121.0216.
        Location south = new Location(LocationManager.GPS_PROVIDER);
        south.setLatitude(14.5436);
        south.setLongitude(121.0216);
        // Facing east by the compass, the stop due north is a quarter turn to the left, less the
        // declination that makes the compass's east a true heading; on its row as on its screen.
        float left = -90 - new GeomagneticField(14.5436f, 121.0216f, 0, System.currentTimeMillis()).getDeclination();
        // The simulated fix is delivered on the main looper, so idle lets the list row turn its
        // arrow.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(south);
        idle();
        assertEquals(left, facingEast(row("Greenbelt Bookstore").findViewById(R.id.img_destination_compass)), 0.5);
        tap("Greenbelt Bookstore");
        assertEquals("Greenbelt Bookstore", text(R.id.destination_name));
        assertEquals("Ayala Center, Makati City", text(R.id.destination_address));
        assertEquals("Sales Call", text(R.id.destination_details_purpose));
        assertEquals("2024-06-03 09:00:00", text(R.id.destination_scheduled_at));
        assertEquals("2024-06-03 08:40:00", text(R.id.destination_actual_end_at));
        assertEquals("Arrived", text(R.id.destination_status));

        // The fix is sent again so the opened stop screen also receives one and can show distance
        // and bearing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(south);
        idle();
        // 0.009 degrees of latitude times about 111.2 km per degree is 1.00 km, shown to two
        // decimals.
        assertEquals("1.00 km(s) away", text(R.id.destination_distance));
        assertEquals(left, facingEast(view(R.id.img_compass)), 0.5);

        click(R.id.btn_navigate);
        answer(BUTTON_POSITIVE);
        // With only the maps app installed, the positive answer gives a geo link with coordinates
        // at six decimals and the address as its label.
        assertEquals("geo:0,0?q=14.552600,121.021600 (Ayala Center, Makati City)", shadowOf(activity).getNextStartedActivity().getDataString());
        install("com.waze", "waze");
        click(R.id.btn_navigate);
        answer(BUTTON_POSITIVE);
        // Once an app for waze links is installed, the same answer starts a waze navigation link
        // instead.
        assertEquals("waze://?ll=14.552600,121.021600&navigate=yes", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.btn_view_pin);
        // The pin link carries the coordinates as stored, not padded to six decimals.
        assertEquals("https://www.google.com/maps?q=14.5526,121.0216", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The phone's compass reads east; the arrow's turn. */
    private float facingEast(View arrow) {
        // An orientation reading with azimuth 90, facing east, goes to every registered listener;
        // the arrow's rotation afterwards is returned.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[]{90, 0, 0}).build());
        return arrow.getRotation();
    }

    @Test
    public void arriveIsOfferedOnAWeakFixAndSendsTheArrival() throws Exception {
        // With the details and a departure already on the server, the arrive step can be offered.
        serverHasDetails();
        serverHasDeparture();
        open("JOB-1002");
        tap("Poblacion Learning Center");
        Button arrive = (Button) view(R.id.btn_arrive);
        // Six satellites hide the arrive button and two show and enable it, so arrive is offered
        // only on a weak fix.
        satellites(6);
        assertFalse(arrive.isShown());
        satellites(2);
        assertTrue(arrive.isShown() && arrive.isEnabled());

        arrive.performClick();
        answer(BUTTON_POSITIVE);
        waitForSynced();
        JSONObject sent = serverDestination(10022);
        assertEquals(6, sent.getInt("status"));
        // is_auto is 0 for an arrival the driver tapped.
        assertEquals(0, sent.getInt("is_auto"));
        assertEquals("Arrived", text(R.id.destination_status));
        assertEquals("Arrived", arrive.getText().toString());
        assertFalse(arrive.isEnabled());
    }

    @Test
    public void departAfterDetailsCompletesTheStop() throws Exception {
        // Depart is enabled here only because the details are on the server; without them it stays
        // disabled.
        serverHasDetails();
        open("JOB-1002");
        tap("Greenbelt Bookstore");
        Button depart = (Button) view(R.id.btn_complete_destination);
        satellites(2);
        assertTrue(depart.isShown() && depart.isEnabled());

        depart.performClick();
        answer(BUTTON_POSITIVE);
        waitForSynced();
        // Status 1 follows a depart.
        assertEquals(1, serverDestination(10021).getInt("status"));
        assertEquals("Completed", depart.getText().toString());
        assertFalse(depart.isEnabled());
    }

    @Test
    public void buttonsFollowTheStopStatusAndTheFix() throws Exception {
        open("JOB-1002");
        tap("Greenbelt Bookstore");
        satellites(2);
        // Greenbelt Bookstore is already arrived, so it has no arrive button. Depart stays
        // disabled while details are missing, and details and add-photo are open.
        assertFalse(view(R.id.btn_arrive).isShown());
        assertFalse(view(R.id.btn_complete_destination).isEnabled());
        assertTrue(view(R.id.btn_set_destination_details).isEnabled());
        assertTrue(view(R.id.btn_destination_addphoto).isShown());
        // A strong fix of six satellites hides depart altogether.
        satellites(6);
        assertFalse(view(R.id.btn_complete_destination).isShown());

        activity.onBackPressed();
        settle();
        // Breakfast stop is completed: its depart button reads Completed but is hidden, and
        // details and add-photo are closed.
        tap("Breakfast stop");
        satellites(2);
        assertEquals("Completed", text(R.id.btn_complete_destination));
        assertFalse(view(R.id.btn_complete_destination).isShown());
        assertFalse(view(R.id.btn_set_destination_details).isEnabled());
        assertFalse(view(R.id.btn_destination_addphoto).isShown());
    }

    @Test
    public void detailsNeedOdometerPhotoAndRemarks() throws Exception {
        open("JOB-1002");
        tap("Greenbelt Bookstore");
        // A job refresh that failed leaves the details open.
        activity.onJobUpdateStarted();
        activity.onJobUpdateError(new Exception("Unable to update job details from server.."));
        click(R.id.btn_set_destination_details);
        Dialog details = dialog();
        EditText odometer = details.findViewById(R.id.destination_odometer);
        Button save = details.findViewById(R.id.btn_bottom_save);
        // The checks run in order: odometer present, odometer above 20412.0, a photo, then
        // remarks. Each failing check stops the save with its own toast.
        save.performClick();
        assertEquals("Odometer field is required!", toast());
        odometer.setText("20400");
        save.performClick();
        // 20400 is below the 20412.0 limit and is refused; 20430 passes.
        assertEquals("Odometer must be greater than 20412.0", toast());
        odometer.setText("20430");
        save.performClick();
        assertEquals("No Photo was taken!", toast());
        details.findViewById(R.id.btn_take_photo).performClick();
        camera();
        waitFor("the photo", () -> thumbnails(details) == 1);
        save.performClick();
        assertEquals("Notes/Remarks field is required.", toast());

        ((EditText) details.findViewById(R.id.completion_remarks)).setText("Met the buyer");
        save.performClick();
        // With the server up, the save is sent at once; the screen then shows the remarks and
        // disables the details button.
        waitForSynced();
        JSONObject sent = serverDestination(10021);
        assertEquals("Met the buyer", sent.getString("remarks"));
        assertEquals(20430, sent.getInt("odometer"));
        assertEquals(1, sent.getJSONArray("files").length());
        assertEquals("Met the buyer", text(R.id.destination_details_remarks));
        assertFalse(view(R.id.btn_set_destination_details).isEnabled());
    }

    @Test
    public void upToFivePhotosAreAddedAndShownFromTheAssetsUrl() throws Exception {
        open("JOB-1002");
        tap("Greenbelt Bookstore");
        click(R.id.btn_destination_addphoto);
        Dialog add = dialog();
        // Saving with no photo is refused.
        add.findViewById(R.id.btn_bottom_save).performClick();
        assertEquals("No Photo was taken!", toast());
        for (int i = 1; i <= 5; i++) {
            add.findViewById(R.id.btn_add_photo).performClick();
            camera();
            // The loop counter is copied into an effectively final local so the lambda can read
            // it.
            int taken = i;
            waitFor("photo " + i, () -> thumbnails(add) == taken);
        }
        // After the fifth photo the add button is hidden, which caps the set at five.
        assertFalse(add.findViewById(R.id.btn_add_photo).isShown());

        add.findViewById(R.id.btn_bottom_save).performClick();
        waitForSynced();
        assertEquals(5, serverDestination(10021).getJSONArray("files").length());
        // The thumbnail strip sits two levels inside the files container.
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) view(R.id.destinationFilesContainer)).getChildAt(0)).getChildAt(0);
        assertEquals(5, strip.getChildCount());
        ImageView first = (ImageView) strip.getChildAt(0);
        // Thumbnails load 200 pixels wide; tapping one opens a preview loaded at 400.
        waitFor("the thumbnail", () -> width(first) == 200);
        first.performClick();
        ImageView preview = (ImageView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        waitFor("the preview", () -> width(preview) == 400);
    }

    @Test
    public void photoSavedAsTheDriverLeavesTheStopIsStillSent() throws Exception {
        open("JOB-1002");
        tap("Greenbelt Bookstore");
        click(R.id.btn_destination_addphoto);
        Dialog add = dialog();
        add.findViewById(R.id.btn_add_photo).performClick();
        camera();
        waitFor("the photo", () -> thumbnails(add) == 1);
        add.findViewById(R.id.btn_bottom_save).performClick();
        // Leaving the stop right after saving must not drop the upload.
        activity.onBackPressed();
        waitForSynced();
        assertEquals(1, serverDestination(10021).getJSONArray("files").length());
    }

    @Test
    public void screensMadeByTheirOwnFactoriesShowTheirJobAndStop() throws Exception {
        open("JOB-1001");
        Jobs job = new DB_Jobs(app).getJob("JOB-1001");
        Destinations school = job.getDestinations().get(0);
        show(Fragment_JobDetails.newInstance(job));
        assertEquals("JOB-1001", text(R.id.job_detail_name));
        show(Fragment_DestinationDetails.newInstance(job, school));
        assertEquals("Batasan Hills National High School", text(R.id.destination_name));
        show(Fragment_DRs.newInstance(job, school));
        // JOB-1001's first stop lists two delivery receipts.
        assertEquals(2, ((ListView) view(R.id.listview_drs)).getCount());
    }

    private void show(Fragment screen) {
        // Each screen replaces the last one in the fragment container and joins the back stack;
        // idle runs the commit.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, screen).addToBackStack(null).commit();
        idle();
    }

    /** The width of the picture Picasso put in the view; its dispatcher batches on the clock. */
    private static int width(ImageView view) {
        // Returns 0 until a BitmapDrawable is set, so callers poll it with waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** An installed app whose activity views links of these schemes. */
    private void install(String pkg, String... schemes) throws Exception {
        // The activity name is built from the package; the add is skipped if that component is
        // already registered.
        ComponentName viewer = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter lists all the schemes, so the app resolves a VIEW link of any of them.
        for (String scheme : schemes) filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }
}
