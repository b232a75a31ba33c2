package com.elvevel.fleet.wolf.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.parser.JobsParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The job screen with the location service it starts, fed satellites and fixes as the phone's GNSS
 * chip would (the phone also has a compass). Started services run as Android runs them.
 */
public abstract class TrackingDevice extends DeviceTestCase {

    protected ActivityController<FragmentActivity> screen;
    protected ServiceController<WolfLocationService> serviceController;
    protected WolfLocationService service;

    /** The job screen as openJob opens it; Android creates its service before its first refresh is back. */
    protected FragmentActivity openTrackedJob(String code) throws Exception {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        new JobsParser().setJob(app, http("GET", "/api/jobs/find-by-code?code=" + code, null));
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SEARCHEDJOB, Context.MODE_PRIVATE).edit().putString("job_id", code).commit();
        screen = Robolectric.buildActivity(FragmentActivity.class).create();
        startLocationService();
        screen.start().postCreate(null).resume().visible();
        waitFor("the service to get the job", () -> service.mJob != null);
        return screen.get();
    }

    /** Runs the location service the screen asked for. */
    protected void startLocationService() {
        serviceController = Robolectric.buildService(WolfLocationService.class, startedServices(WolfLocationService.class).get(0)).create().startCommand(0, 1);
        service = serviceController.get();
    }

    /** Runs a started service as Android does (an IntentService works on its own thread). */
    protected static void run(Class<? extends android.app.Service> type, Intent intent) {
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @After
    public void stopLocationService() {
        if (serviceController != null) serviceController.destroy();
    }

    /** The services started since the last call, of this class. */
    protected List<Intent> startedServices(Class<?> type) {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) started.add(i);
        }
        return started;
    }

    protected void satellites(int inView, int usedInFix) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < inView; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 35, 45, 90, true, true, i < usedInFix, false, 0, false, 0);
        }
        shadowOf(locationManager()).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix this many metres north of the point, a second after the last one. */
    protected Location fix(double lat, double lng, double metresNorth, float bearing, boolean mock) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat + metresNorth / 110_600.0);
        location.setLongitude(lng);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setMock(mock);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /** The phone turned to this compass heading. */
    protected void heading(float azimuth) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[]{azimuth, 0, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last broadcast of this action the app sent. */
    protected Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (("com.elvevel.fleet.wolf.broadcast." + action).equals(i.getAction())) last = i;
        }
        return last;
    }

    /** The destination as the server has it. */
    protected static JSONObject serverDestination(int jobId, int destinationId) throws Exception {
        JSONArray jobs = new JSONObject(http("GET", "/__state", null)).getJSONArray("jobs");
        for (int j = 0; j < jobs.length(); j++) {
            JSONArray destinations = jobs.getJSONObject(j).getJSONArray("destinations");
            for (int d = 0; d < destinations.length(); d++) {
                JSONObject destination = destinations.getJSONObject(d);
                if (destination.getInt("id") == destinationId && destination.getInt("job_id") == jobId) return destination;
            }
        }
        return null;
    }

    /** A destination the driver asked for, as the app posts it (it waits for the dispatcher). */
    protected static void requestDestination(int jobId, String name, double lat, double lng, int type) throws Exception {
        http("POST", "/api/jobs/" + jobId + "/destination/add", new JSONObject().put("name", name).put("drop_off_address", name)
                .put("drop_off_place_id", "p-" + name).put("drop_off_lat", lat).put("drop_off_lng", lng).put("request_type", type).toString());
    }

    /** The destination as the app stored it. */
    protected Destinations storedDestination(String job, int id) {
        for (Destinations d : new DB_Jobs(app).getJob(job).getDestinations()) if (d.getId() == id) return d;
        return null;
    }

    /** What the app sent over socket.io under this event name, in order. */
    protected static List<JSONObject> received(String event) throws Exception {
        JSONArray events = new JSONObject(http("GET", "/__state", null)).getJSONArray("socketEvents");
        List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (e.getString("direction").equals("in") && e.getString("event").equals(event)) data.add(e.getJSONObject("data"));
        }
        return data;
    }
}
