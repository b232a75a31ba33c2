/*
 * Shared constants and a few static helpers: preference file names, network timeouts, destination
 * radii, depot coordinates and message texts. BaseUrl and ImageBaseUrl read the settings
 * preference file on every call, so a newly saved URL is used by the next request without a
 * restart. The two time helpers format the current moment in the device's default time zone and
 * locale.
 */
package com.elvevel.fleet.wolf.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvevel.fleet.wolf.helper.WolfHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * App-wide constants: preference files, timeouts, radii, the depot and the server settings.
 */
public class WolfConstants {

    public static final String TAG = "WOLF";
    public static final String TIMEZONE_TAG = "WOLF_TIMEZONE";
    public static final String DEFAULT_TIME_ZONE_PH = "Asia/Manila";

    /** Pending sync records. */
    public static final String WOLF_PREFERENCE = "wolf_preference";
    /** Server settings; survives the logout clears. */
    public static final String WOLF_PREFERENCE_SETTINGS = "wolf_preference_settings";
    public static final String WOLF_PREFERENCE_SEARCHEDJOB = "wolf_preference_searched_job";
    public static final String WOLF_PREFERENCE_JOB_DETAILS = "wolf_preference_job_details";
    public static final String WOLF_PREFERENCE_FIREBASE_TOKEN = "wolf_preference_firebase_token";
    public static final String WOLF_PREFERENCE_TTS_SETTINGS = "wolf_preference_tts_settings";

    /** Milliseconds. */
    public static final int CONNECTION_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 30000;

    public static final int DEFAULT_USED_SATELLITE = 4;

    /** Metres. */
    public static final int DESTINATION_ARRIVE_RADIUS = 100;
    /**
     * The three destination radii grow in this order: 100 m to arrive, 150 m for the depart
     * warning, 200 m to depart.
     */
    public static final int DESTINATION_DEPART_WARNING_RADIUS = 150;
    public static final int DESTINATION_DEPART_RADIUS = 200;
    public static final float ALERT_PROXIMITY_RADIUS = 100f;

    /** The depot. */
    public static final double Vibal_LAT = 14.6349;
    public static final double VIBAL_LNG = 121.0437;

    /** Placeholder until the base URL is set in the settings dialog. */
    private static final String DEFAULT_BASE_URL = "http://wolf.invalid";

    /**
     * Not a constant: each call asks WolfHelper for the current in-use satellite count.
     */
    public static int USED_SATELLITE_COUNT(Context context) {
        return WolfHelper.inUseSatellite(context);
    }

    /**
     * Read fresh on each call; until the key wolf_base_url has been stored, DEFAULT_BASE_URL is
     * returned.
     */
    public static String BaseUrl(Context context) {
        return settings(context).getString("wolf_base_url", DEFAULT_BASE_URL);
    }

    /**
     * Same lookup under the key wolf_image_base_url, with the same fallback as BaseUrl.
     */
    public static String ImageBaseUrl(Context context) {
        return settings(context).getString("wolf_image_base_url", DEFAULT_BASE_URL);
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * A new formatter is built on each call, giving 24-hour time in the device's default zone.
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * apply() updates the in-memory value at once and writes the file in the background, so a read
     * right after already sees the token.
     */
    public static void setFirebaseTokenPref(Context context, String token) {
        context.getSharedPreferences(WOLF_PREFERENCE_FIREBASE_TOKEN, Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }

    public static class MESSAGES {
        public static final String NO_NET_CONNECTION = "No internet connection!";
        public static final String DESTINATION_SYNC_SUCCESS = "Destination successfully synced.";
        public static final String JOB_SYNC_SUCCESS = "Job successfully synced.";
        public static final String PENDING_ARRIVED_DESTINATION = "Please complete the arrived destination first.";
        public static final String CHANGE_LOCATION_REQUEST = "Change location request sent. Please wait for approval.";
        public static final String APPROVED_DESTINATION_REQUEST = "Your destination request has been approved.";
    }
}
