/*
 * Tests build MapActivity with Robolectric from a job that JobsParser stores and DB_Jobs reads
 * back, handed over in an intent that has crossed a Parcel. The GoogleMap is taken through
 * getMapAsync, GPS fixes come from the shadow LocationManager, and the marker titles and route
 * polyline are compared with the job's destinations. Tapping a marker or a routes-sheet row opens
 * a navigate dialog; navigate checks its title, presses Yes and compares the started ACTION_VIEW
 * URI, which uses waze or geo depending on which scheme install registered. The action-bar map
 * button is tested in a bare Activity, for its visibility as GPS goes off and on and for the job
 * it sends.
 */
package com.elvevel.fleet.wolf.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.MapActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.parser.JobsParser;
import com.elvevel.fleet.wolf.views.WolfCustomActionBarMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.qap.ctimelineview.TimelineRow;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The map screen, the routes sheet and the map button. */
public class MapTest extends DeviceTestCase {

    /**
     * The depot is both the first and the second-to-last marker title, and a navigate dialog
     * title.
     */
    private static final String DEPOT = "Central Book Depot";

    @Test
    public void mapShowsMarkersCarAndRouteAndAMarkerTapNavigates() throws Exception {
        // A handler for the waze scheme is present, so navigation builds waze URIs.
        install("com.waze", "waze");
        Jobs job = storedJob("JOB-1001");
        // The fix comes before the screen is built, so the car marker is already there.
        fix(14.65, 121.03);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, delivered(job)).setup();
        GoogleMap map = map(controller.get());

        // Expected marker order: depot, each drop-off address in job order, depot again, then the
        // car titled "Ako To"; the route runs from the depot coordinates through each drop-off and
        // back to the depot.
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        List<LatLng> route = new ArrayList<>();
        route.add(new LatLng(WolfConstants.Vibal_LAT, WolfConstants.VIBAL_LNG));
        List<String> expected = new ArrayList<>();
        expected.add(DEPOT);
        for (Destinations d : job.getDestinations()) {
            expected.add(d.getDrop_off_address());
            route.add(new LatLng(d.getDrop_off_lat(), d.getDrop_off_lng()));
        }
        expected.add(DEPOT);
        expected.add("Ako To");
        route.add(route.get(0));
        assertEquals(expected, titles);
        Marker car = map.getMarkers().get(titles.size() - 1);
        assertEquals(14.65, car.getPosition().latitude, 1e-9);
        assertEquals(121.03, car.getPosition().longitude, 1e-9);
        assertEquals(1, map.getPolylines().size());
        // LatLng lists are compared through their string form, point by point in order.
        assertEquals(route.toString(), map.getPolylines().get(0).getPoints().toString());
        screenshot(controller.get().getWindow().getDecorView(), "map_screen");

        // Marker 2 is the second destination, since marker 0 is the depot.
        tap(controller.get(), map, map.getMarkers().get(2));
        // The waze URI gives the coordinates with six decimals and the navigate=yes flag.
        navigate("Navigate to Commonwealth Ave, Quezon City", "waze://?ll=14.676000,121.043700&navigate=yes");

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The screen does not ask for location updates until the coordinates label is
        // long-pressed.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.get().findViewById(R.id.latlng_lbl).performLongClick();
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Older broadcasts are cleared so index 0 is the one this fix causes.
        shadowOf(app).clearBroadcastIntents();
        fix(14.66, 121.04);
        // Each new fix is rebroadcast with the Location in the "location" extra.
        Intent changed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED", changed.getAction());
        assertEquals(14.66, changed.<Location>getParcelableExtra("location").getLatitude(), 1e-9);
        controller.pause().stop().destroy();
        // Destroying the screen removes its location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void routesSheetListsTheDestinationsInJobOrderAndARowNavigates() throws Exception {
        install("com.waze", "waze");
        Jobs job = storedJob("JOB-1002");
        fix(14.56, 121.02);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, delivered(job)).setup().get();
        // The looper is run so the screen finishes its setup before the menu is used.
        shadowOf(getMainLooper()).idle();

        ListView list = routesSheet(activity);
        assertEquals(job.getDestinations().size(), list.getCount());
        int[] icons = {R.drawable.checked_32, R.drawable.nav32, R.drawable.checked_32}; // arrived, open, completed
        for (int i = 0; i < list.getCount(); i++) {
            TimelineRow row = (TimelineRow) list.getItemAtPosition(i);
            Destinations d = job.getDestinations().get(i);
            assertEquals(d.getName(), row.getTitle());
            assertEquals(d.getDrop_off_address(), row.getDescription());
            // Each row's icon is compared pixel by pixel with the decoded drawable.
            assertTrue(row.getImage().sameAs(BitmapFactory.decodeResource(activity.getResources(), icons[i])));
        }
        screenshot(list, "routes_sheet");

        // A fresh row view from the adapter is passed as the clicked view; row 1 is the second
        // destination.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        navigate("Navigate to J.P. Rizal Ave, Poblacion, Makati City", "waze://?ll=14.565600,121.030000&navigate=yes");
    }

    @Test
    @Config(qualifiers = "+de") // a device language that writes 14,5 for 14.5
    public void withoutWazeTheMarkerAndTheSheetRowOpenAGeoPin() throws Exception {
        // Only a geo handler is present, so the screen falls back from waze to a geo pin.
        install("com.maps", "geo");
        // With activity checks on, startActivity fails unless an installed activity resolves the
        // intent, so the geo intent must match the filter from install.
        shadowOf(app).checkActivities(true);
        fix(14.65, 121.03);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, delivered(storedJob("JOB-1001"))).setup().get();
        GoogleMap map = map(activity);

        tap(activity, map, map.getMarkers().get(0));
        // Even under German, the coordinates use a dot and six decimals, followed by the label in
        // parentheses.
        navigate("Navigate to " + DEPOT, "geo:0,0?q=14.634900,121.043700 (Central Book Depot)");
        tap(activity, map, map.getMarkers().get(map.getMarkers().size() - 1)); // the car
        navigate("Navigate to Ako To", "geo:0,0?q=14.650000,121.030000 (Ako To)");

        ListView list = routesSheet(activity);
        // Row 3 is the fourth destination of JOB-1001.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getItemIdAtPosition(3));
        navigate("Navigate to 88 Sample Street, Quezon City", "geo:0,0?q=14.623500,121.010300 (88 Sample Street, Quezon City)");
    }

    @Test
    public void beforeTheFirstFixTheMapShowsTheRouteWithoutTheCar() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, delivered(storedJob("JOB-1001"))).setup().get();
        GoogleMap map = map(activity);
        // Without a fix there is no car: 1 depot, 4 destinations and the depot again make 6, and
        // the last is the depot.
        assertEquals(6, map.getMarkers().size());
        assertEquals(DEPOT, map.getMarkers().get(5).getTitle());
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void mapButtonOpensTheMapWithTheJob() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity host = controller.get();
        View bar = View.inflate(host, R.layout.custom_actionbar, null);
        host.setContentView(bar);
        // The button is attached to the inflated bar, with a bare Activity as host, outside
        // MapActivity.
        WolfCustomActionBarMap button = new WolfCustomActionBarMap(host, bar);
        button.setJob(storedJob("JOB-1001"));

        View map = bar.findViewById(R.id.actionbar_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        // The job travels as a Parcelable "job" extra with all four destinations of 1001.
        Jobs sent = started.getParcelableExtra("job");
        assertEquals(1001, sent.getId());
        assertEquals(4, sent.getDestinations().size());

        // The screen goes, and its GPS receiver with it.
        controller.pause().stop().destroy();
        // No receiver for PROVIDERS_CHANGED_ACTION is left once the host is gone.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)).isEmpty());
    }

    @Test
    public void mapButtonHidesWithGpsOffAndRefusesAJobWithoutDestinations() throws Exception {
        // Cancelling all four destinations of 1001 on the server leaves the stored job with none
        // to route.
        for (int id = 10011; id <= 10014; id++) http("PUT", "/api/jobs/1001/destination/" + id + "/cancel", null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View bar = View.inflate(host, R.layout.custom_actionbar, null);
        WolfCustomActionBarMap button = new WolfCustomActionBarMap(host, bar);
        button.setJob(storedJob("JOB-1001"));
        View map = bar.findViewById(R.id.actionbar_map);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the button hides and loses its click listener; the looper runs so the
        // provider change reaches it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, map.getVisibility());
        assertFalse(map.hasOnClickListeners());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        // A job with no routes gets a toast and starts no activity.
        assertEquals("No Routes found!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The job as the app stores it after looking it up. */
    private Jobs storedJob(String code) throws Exception {
        // The lookup reply is written to the app's database and read back, so tests see the job as
        // the app stores it.
        new JobsParser().setJob(app, http("GET", "/api/jobs/find-by-code?code=" + code, null));
        return new DB_Jobs(app).getJob(code);
    }

    /** The map's intent as MapActivity gets it from another component: its extras crossed a Parcel. */
    private Intent delivered(Jobs job) {
        Intent intent = new Intent(app, MapActivity.class).putExtra("job", job);
        // The intent is written to a Parcel and read back from position 0, as when it crosses
        // between components.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy's extras are unparcelled with the app's class loader, so the Jobs extra can be
        // rebuilt.
        copy.setExtrasClassLoader(MapActivity.class.getClassLoader());
        return copy;
    }

    /**
     * The fix carries an accuracy and current wall and elapsed times, and the looper is run so
     * listeners get it.
     */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    private void install(String pkg, String scheme) throws Exception {
        // Registers an activity with an ACTION_VIEW filter for the scheme; the DEFAULT category is
        // needed because implicit activity intents are resolved with it.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static GoogleMap map(MapActivity activity) {
        // getMapAsync calls back through the main looper, so the looper is run before the map is
        // read from the holder.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** The menu's routes item; the sheet's timeline. */
    private static ListView routesSheet(MapActivity activity) {
        // The menu click adds the sheet as a DialogFragment; the first one found supplies the
        // timeline list, and an AssertionError is thrown when there is none.
        shadowOf(activity).clickMenuItem(R.id.action_view_routes);
        shadowOf(getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return ((DialogFragment) f).getDialog().findViewById(R.id.timeline_listView);
        }
        throw new AssertionError("no routes sheet");
    }

    /** A finger on the marker as the map's view shows it. */
    private static void tap(MapActivity activity, GoogleMap map, Marker marker) {
        // The marker's map position is projected to a screen point, and a down and an up 50 ms
        // apart at that point make a tap on the map's view.
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The navigate dialog has the title; Yes starts the intent. */
    private void navigate(String title, String uri) {
        // Takes the latest AlertDialog, checks its title, presses Yes and pops the started intent
        // to check its action and data URI.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getDataString());
    }
}
