/*
 * Opens started job 1002 with its location service and feeds it satellite status, fixes and
 * compass headings. The first test checks broadcasts, screen texts, colours and rotations, and
 * what reached the server over socket.io. The second test checks the screen's log rows. A mock fix
 * is flagged fake, and with too few satellites used the row carries lat 0.0 and provider n/a
 * instead of the fix. Rows are told apart by their from_timer flag and bearing, and each step uses
 * a distinct bearing.
 */
package com.elvevel.fleet.wolf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** Fixes and satellites reach the screens and, while the job is started, the server. */
public class TrackingTest extends TrackingDevice {

    // JOB-1002 (started): 10021 Greenbelt Bookstore (arrived), 10022 (open), 10023 (completed)
    static final double LAT_10021 = 14.5526, LNG_10021 = 121.0216;

    @Test
    public void fixesAndSatellitesReachTheScreensAndTheServer() throws Exception {
        FragmentActivity activity = openTrackedJob("JOB-1002");

        // Nine in view with five used gives "5 satellite(s) currently in use" and the enabled GPS
        // icon.
        satellites(9, 5);
        Intent count = lastBroadcast("SATELLITE_COUNT");
        assertEquals(9, count.getIntExtra("satellite_count", 0));
        assertEquals(5, count.getIntExtra("satellite_infix_count", 0));
        assertEquals("5 satellite(s) currently in use", ((TextView) activity.findViewById(R.id.gps_status)).getText().toString());
        ImageButton gpsIcon = activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_map);
        assertEquals(R.drawable.gps_enabled_icon, shadowOf(gpsIcon.getDrawable()).getCreatedFromResId());
        // Three used gives "No GPS Signal" and the disabled icon.
        satellites(8, 3);
        assertEquals("No GPS Signal", ((TextView) activity.findViewById(R.id.gps_status)).getText().toString());
        assertEquals(R.drawable.gps_disable_icon, shadowOf(gpsIcon.getDrawable()).getCreatedFromResId());
        satellites(9, 5);

        // 50 m north of the arrived stop: inside no radius that starts anything
        Location fix = fix(LAT_10021, LNG_10021, 50, 200f, false);
        // The fix is 50 m north, a latitude offset of 50 / 110600 ≈ 0.000452 degrees.
        Intent changed = lastBroadcast("LOCATION_CHANGED");
        assertEquals(fix.getLatitude(), ((Location) changed.getParcelableExtra("location")).getLatitude(), 0);
        assertFalse(changed.getBooleanExtra("isFakeGPS", true));
        assertEquals(200f, changed.getFloatExtra("bearing", 0), 0);

        // destination rows: distance (blue inside the arrive radius); the compass points south (the
        // stop) on a phone facing east, give or take the magnetic declination
        ListView rows = activity.findViewById(R.id.job_detail_route_list);
        TextView distance = rows.getChildAt(0).findViewById(R.id.route_distance);
        // 50 m shows as 0.05 km(s), blue inside the arrive radius, while the second row is red.
        assertEquals("0.05 km(s)", distance.getText().toString());
        assertEquals(Color.BLUE, distance.getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) rows.getChildAt(1).findViewById(R.id.route_distance)).getCurrentTextColor());
        heading(90);
        // The stop lies at 180 degrees and the phone faces 90, so the arrow turns about 90, within
        // 5 degrees.
        assertEquals(90, rows.getChildAt(0).findViewById(R.id.img_destination_compass).getRotation(), 5);

        // the destination screen of the arrived stop
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        waitFor("the destination screen", () -> activity.findViewById(R.id.destination_distance) != null);
        // 300 m south shows as 0.30 km(s) away. The stop is now due north, so heading 0 gives a
        // rotation near 0.
        fix(LAT_10021, LNG_10021, -300, 10f, false);
        assertEquals("0.30 km(s) away", ((TextView) activity.findViewById(R.id.destination_distance)).getText().toString());
        heading(0);
        assertEquals(0, activity.findViewById(R.id.img_compass).getRotation(), 5);

        // the started job's position went to the server, then the minute's log row
        waitFor("both positions", () -> received("job_update_destination_android").size() == 2);
        // The first position carries bearing 200 from the first fix, not the later 10.
        JSONObject first = received("job_update_destination_android").get(0);
        assertEquals(1002, first.getInt("job_id"));
        // A tolerance of 1e-5 degrees is about 1.1 m at 110600 m per degree.
        assertEquals(fix.getLatitude(), first.getDouble("lat"), 1e-5);
        assertEquals(200, first.getDouble("bearing"), 0);
        assertEquals("gps", first.getString("provider"));
        // from_timer 1 marks the service timer's row, and 10.0 is the last fix's bearing.
        JSONObject minute = logRow(1, "10.0");
        assertEquals(5, minute.getInt("used_satellite"));
        assertEquals("gps", minute.getString("provider"));
    }

    @Test
    public void theScreenLogsMockFixesAsFakeAndPositionsOnlyWithEnoughSatellites() throws Exception {
        openTrackedJob("JOB-1002");
        // Seven in view with three used counts as too few, so the screen's row carries no
        // position.
        satellites(7, 3);
        fix(LAT_10021, LNG_10021, 50, 123f, true);
        assertTrue(lastBroadcast("LOCATION_CHANGED").getBooleanExtra("isFakeGPS", false));
        // Pausing the screen is what sends its log row (from_timer 0).
        screen.pause();
        JSONObject weak = logRow(0, "123.0");
        assertTrue(weak.getBoolean("is_using_fake_gps"));
        // The fix was delivered, yet with three satellites used the row sends lat "0.0" and
        // provider "n/a".
        assertEquals("0.0", weak.getString("lat"));
        assertEquals("n/a", weak.getString("provider"));
        assertEquals(3, weak.getInt("used_satellite"));

        screen.resume();
        // With four used the row carries the fix.
        satellites(9, 4);
        Location fix = fix(LAT_10021, LNG_10021, 50, 45f, false);
        screen.pause();
        JSONObject strong = logRow(0, "45.0");
        assertFalse(strong.getBoolean("is_using_fake_gps"));
        assertEquals(String.valueOf(fix.getLatitude()), strong.getString("lat"));
        assertEquals("gps", strong.getString("provider"));

        // A base URL saved without its scheme: the log's error shows, its row stays on the phone.
        screen.resume();
        // A base URL without its scheme makes the next log post fail, and the error shown mentions
        // the scheme name.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit().putString("wolf_base_url", "127.0.0.1:1").commit();
        screen.pause();
        waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("scheme name"));
    }

    /** The route-path log row the app sent, by the service's timer (1) or the screen (0). */
    private static JSONObject logRow(int fromTimer, String bearing) throws Exception {
        // A one-element array lets the lambda hand back the row it finds.
        JSONObject[] row = new JSONObject[1];
        waitFor("the log row", () -> {
            for (JSONObject r : received("sync_job_logs")) {
                // If several rows match, the last one received is kept.
                if (r.getInt("from_timer") == fromTimer && r.getString("bearing").equals(bearing)) row[0] = r;
            }
            return row[0] != null;
        });
        return row[0];
    }
}
