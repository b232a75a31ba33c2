/*
 * Collects the app's shared helpers: it reads and writes job and settings state in several
 * SharedPreferences files, builds the keys under which pending sync payloads are stored, checks
 * device state (network, GPS, permissions, battery, clock), formats delivery receipt lists and
 * logs location points. Job fields saved through the job-details setters are read back by
 * setLocationLog. That method records only while the stored job status is 6, writes each point
 * through DB_RoutePath and pushes it over a socket when online. Failed delivery-receipt uploads
 * are kept per destination as one JSON array in the main preference file: setFailedDR appends to
 * it, DRsyncfailed searches it and removeSyncedDR deletes from it by collection UID.
 */
package com.elvevel.fleet.wolf.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.squareup.picasso.Picasso;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_RoutePath;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.FileHandler;
import com.elvevel.fleet.wolf.models.FileImageHandler;
import com.elvevel.fleet.wolf.models.Jobs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

import static com.elvevel.fleet.wolf.constants.WolfConstants.BaseUrl;
import static com.elvevel.fleet.wolf.constants.WolfConstants.DEFAULT_TIME_ZONE_PH;
import static com.elvevel.fleet.wolf.constants.WolfConstants.TAG;
import static com.elvevel.fleet.wolf.constants.WolfConstants.TIMEZONE_TAG;
import static com.elvevel.fleet.wolf.constants.WolfConstants.USED_SATELLITE_COUNT;
import static com.elvevel.fleet.wolf.constants.WolfConstants.WOLF_PREFERENCE;
import static com.elvevel.fleet.wolf.constants.WolfConstants.WOLF_PREFERENCE_FIREBASE_TOKEN;
import static com.elvevel.fleet.wolf.constants.WolfConstants.WOLF_PREFERENCE_JOB_DETAILS;
import static com.elvevel.fleet.wolf.constants.WolfConstants.WOLF_PREFERENCE_SEARCHEDJOB;
import static com.elvevel.fleet.wolf.constants.WolfConstants.WOLF_PREFERENCE_SETTINGS;
import static com.elvevel.fleet.wolf.constants.WolfConstants.WOLF_PREFERENCE_TTS_SETTINGS;

/**
 * The class declares no fields, so its instance methods (ping, connectivity checks, bitmap
 * download, the failed-DR queue and location logging) work the same on any freshly created
 * instance.
 */
public class WolfHelper {

    /**
     * Compares fully qualified class names against each running service the ActivityManager
     * reports and returns on the first match. On newer Android releases getRunningServices lists
     * only the caller's own services, so only this app's services can match there.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE is used as the limit so that no running service is left out by the
        // cap.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the "job_id" string from the searched-job file, or null when nothing was stored. The
     * job-details file keeps its own "job_id" as an int, and the two values are independent.
     */
    public static String hasCurrentSearchedJob(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_SEARCHEDJOB, context.MODE_PRIVATE);
        String code = prefs.getString("job_id", null);

        return code;
    }

    /**
     * Falls back to DEFAULT_TIME_ZONE_PH when no zone has been stored; isDeviceTimeValid compares
     * this value with the device's default zone id.
     */
    public static String getSetTimezone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE);
        String timezone = preferences.getString("set_timezone", DEFAULT_TIME_ZONE_PH);

        return timezone;
    }

    /**
     * Defaults to true, so voice output stays on until the setting is stored as false.
     */
    public static Boolean isVoiceAssistantEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_SETTINGS, context.MODE_PRIVATE);
        Boolean isEnabled = prefs.getBoolean("voice_assistant", true);

        return isEnabled;
    }

    /**
     * Falls back to DEFAULT_USED_SATELLITE when the key was never written to the settings file.
     */
    public static int inUseSatellite(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_SETTINGS, context.MODE_PRIVATE);
        int used_satellite = prefs.getInt("use_satellite", WolfConstants.DEFAULT_USED_SATELLITE);

        return used_satellite;
    }

    public static Boolean isTTSFilipino(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_TTS_SETTINGS, context.MODE_PRIVATE);
        Boolean isFilipino = prefs.getBoolean("tts_filipino", false);

        return isFilipino;
    }

    /**
     * The job-details setters all use apply(), which updates the in-memory values at once and
     * writes to disk in the background, so a getter called right afterwards already sees the new
     * value.
     */
    public static void setJobID(Context context, int jobID) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("job_id", jobID);
        editor.apply();
    }

    /**
     * Returns 0 when no ID is stored, which is also the case after clearSearchJobPreferences or
     * clearPreferences has emptied the job-details file.
     */
    public static int getJobID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        int jobID = prefs.getInt("job_id", 0);

        return jobID;
    }

    public static void setJobCode(Context context, String jobCode) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("job_code", jobCode);
        editor.apply();
    }

    public static String getJobCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        String jobCode = prefs.getString("job_code", null);

        return jobCode;
    }

    /**
     * Status 6 is the value setLocationLog requires before it records anything, and getKeyODO uses
     * the same value to choose the start-odometer keys.
     */
    public static void setJobStatus(Context context, int jobStatus) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("job_status", jobStatus);
        editor.apply();
    }

    /**
     * Returns 0 when unset, which makes setLocationLog return without logging.
     */
    public static int getJobStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        int jobStatus = prefs.getInt("job_status", 0);

        return jobStatus;
    }


    /**
     * The driver id and name, job type and continent saved by these setters are copied into every
     * location log by setLocationLog; their getters return 0 or null when nothing was saved.
     */
    public static void setJobDriverID(Context context, int driverID) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("driver_id", driverID);
        editor.apply();
    }

    public static int getJobDriverID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        int driverID = prefs.getInt("driver_id", 0);

        return driverID;
    }

    public static void setJobDriverName(Context context, String driverName) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("driver_name", driverName);
        editor.apply();
    }

    public static String getJobDriverName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        String driverName = prefs.getString("driver_name", null);

        return driverName;
    }


    public static void setJobTypeID(Context context, int jobTypeID) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("job_type_id", jobTypeID);
        editor.apply();
    }

    public static int getJobTypeID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        int jobTypeId = prefs.getInt("job_type_id", 0);

        return jobTypeId;
    }

    public static void setJobContinent(Context context, String continent) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("continent", continent);
        editor.apply();
    }

    public static String getJobContinent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        String continent = prefs.getString("continent", null);

        return continent;
    }


    /**
     * The stored text goes into every location log; getAppCurrentStatus reports "FOREGROUND" until
     * something is written.
     */
    public static void setAppCurrentStatus(Context context, String appStatus) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_status", appStatus);
        editor.apply();
    }

    public static String getAppCurrentStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        String appStatus = prefs.getString("app_status", "FOREGROUND");

        return appStatus;
    }


    /**
     * The key has the form destination_<id>_autoarrive in the job-details file, so id 42 gives
     * "destination_42_autoarrive". It is separate from getKeyAutoArrive, which builds
     * destination_auto_arrive_<id> in the main file. Both clear methods wipe this flag, while the
     * payload stored under the main-file key survives clearSearchJobPreferences.
     */
    public static void setDestinationAutoArriveStatus(Context context, Destinations destination, boolean hasAutoArrived) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("destination_" + destination.getId() + "_autoarrive", hasAutoArrived);
        editor.apply();
    }

    /**
     * Defaults to false, so a destination with no stored flag counts as not currently saving.
     */
    public static boolean isDestinationAutoArriveSaving(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        return prefs.getBoolean("destination_" + destination.getId() + "_autoarrive", false);
    }


    /**
     * Same scheme as the arrive flag with the suffix "_autodepart", so id 42 gives
     * "destination_42_autodepart".
     */
    public static void setDestinationAutoDepartureStatus(Context context, Destinations destination, boolean hasAutoDepart) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("destination_" + destination.getId() + "_autodepart", hasAutoDepart);
        editor.apply();
    }

    public static boolean isDestinationAutoDepartSaving(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        return prefs.getBoolean("destination_" + destination.getId() + "_autodepart", false);
    }


    /**
     * Uses commit(), so the three files are empty on disk before this returns. The settings, TTS
     * and main files are left untouched, which means pending sync payloads and failed-DR queues
     * survive.
     */
    public static void clearSearchJobPreferences(Context context) {
        SharedPreferences searchedJobPrefs = context.getSharedPreferences(WOLF_PREFERENCE_SEARCHEDJOB, context.MODE_PRIVATE);
        searchedJobPrefs.edit().clear().commit();

        SharedPreferences jobDetailsPrefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        jobDetailsPrefs.edit().clear().commit();

        SharedPreferences firebaseTokenPrefs = context.getSharedPreferences(WOLF_PREFERENCE_FIREBASE_TOKEN, context.MODE_PRIVATE);
        firebaseTokenPrefs.edit().clear().commit();
    }

    /**
     * Unlike clearSearchJobPreferences, this wipes the main file with every pending sync payload
     * and failed-DR queue, but it leaves the searched-job, settings and TTS files intact.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences wolfPrefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        wolfPrefs.edit().clear().commit();

        SharedPreferences jobDetailsPrefs = context.getSharedPreferences(WOLF_PREFERENCE_JOB_DETAILS, context.MODE_PRIVATE);
        jobDetailsPrefs.edit().clear().commit();

        SharedPreferences firebaseTokenPrefs = context.getSharedPreferences(WOLF_PREFERENCE_FIREBASE_TOKEN, context.MODE_PRIVATE);
        firebaseTokenPrefs.edit().clear().commit();
    }


    /**
     * Status 6 selects the start reading; every other status, including 0, maps to the end
     * reading. For example, job code "J100" gives "J100_start_odometer" with status 6 and
     * "J100_end_odometer" with status 7.
     */
    public static String getKeyODO(Jobs job, int status) {
        if (status == 6)
            return job.getCode() + "_start_odometer";
        else
            return job.getCode() + "_end_odometer";
    }

    /**
     * Mirrors getKeyODO with an "_images" suffix, so a text payload and its image set sit under
     * sibling keys, such as "J100_end_odometer" and "J100_end_odometer_images".
     */
    public static String getKeyODO_Images(Jobs job, int status) {
        if (status == 6)
            return job.getCode() + "_start_odometer_images";
        else
            return job.getCode() + "_end_odometer_images";
    }

    /**
     * The destination key builders below supply the keys for the getPending...Sync readers, which
     * all read from the main preference file.
     */
    public static String getKeyAutoArrive(Destinations destination) {
        return "destination_auto_arrive_" + destination.getId();
    }

    public static String getKeyAutoDepart(Destinations destination) {
        return "destination_auto_depart_" + destination.getId();
    }

    public static String getKeyDestinationAddPhoto(Destinations destination) {
        return "destination_addphoto_" + destination.getId();
    }

    public static String getKeyDRs(Destinations destination) {
        return "destination_drs_" + destination.getId();
    }

    public static String getKeyDestinationDetails(Destinations destination) {
        return "destination_details_" + destination.getId();
    }

    /**
     * No separator comes before the id here or in getKeyDestinationAddPhoto_Images, so id 15 gives
     * "destination_images_details15"; any writer of these keys must build them the same way.
     */
    public static String getKeyDestinationDetails_Images(Destinations destination) {
        return "destination_images_details" + destination.getId();
    }

    public static String getKeyDestinationAddPhoto_Images(Destinations destination) {
        return "destination_images_addphoto" + destination.getId();
    }

    /**
     * Returns the queued odometer payload for this job and status, or null when none is queued.
     */
    public static String getPendingJobSync(Context context, Jobs job, int status) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        String response = prefs.getString(getKeyODO(job, status), null);

        return response;
    }

    /**
     * Returns null rather than an empty list when no set is stored, so callers must check for
     * null. The set is copied into a new list because the instance SharedPreferences returns must
     * not be modified. The list order follows the set's iteration, not the order in which the
     * images were added.
     */
    public static ArrayList<String> getPendingJobImagesSync(Context context, Jobs job, int status) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        Set<String> images = prefs.getStringSet(getKeyODO_Images(job, status), null);

        if (images == null)
            return null;

        ArrayList<String> collections = new ArrayList<>();
        collections.addAll(images);

        return collections;
    }

    public static String getPendingAutoArriveSync(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        String response = prefs.getString(getKeyAutoArrive(destination), null);

        return response;
    }


    public static String getPendingAutoDepartSync(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        String response = prefs.getString(getKeyAutoDepart(destination), null);

        return response;
    }


    public static String getPendingDestinationAddPhotoSync(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        String response = prefs.getString(getKeyDestinationAddPhoto(destination), null);

        return response;
    }

    /**
     * Defaults to the text of an empty JSON array, so getFailedDRs can always parse the result and
     * gets an empty queue for a destination with no failures.
     */
    public static String getPendingDRsSync(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        String response = prefs.getString(getKeyDRs(destination), new JSONArray().toString());

        return response;
    }

    public static String getPendingDestinationDetailsSync(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        String response = prefs.getString(getKeyDestinationDetails(destination), null);

        return response;
    }

    public static ArrayList<String> getPendingDestinationDetailsImagesSync(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        Set<String> images = prefs.getStringSet(getKeyDestinationDetails_Images(destination), null);

        if (images == null)
            return null;

        ArrayList<String> collections = new ArrayList<>();
        collections.addAll(images);

        return collections;
    }

    public static ArrayList<String> getPendingDestinationAddPhotoImagesSync(Context context, Destinations destination) {
        SharedPreferences prefs = context.getSharedPreferences(WOLF_PREFERENCE, context.MODE_PRIVATE);
        Set<String> images = prefs.getStringSet(getKeyDestinationAddPhoto_Images(destination), null);

        if (images == null)
            return null;

        ArrayList<String> collections = new ArrayList<>();
        collections.addAll(images);

        return collections;
    }


    public static String getDestinationProximityKey(Destinations destination) {
        return "destination_proximity_" + destination.getId();
    }


    /**
     * Runs the system ping binary for a single packet and blocks the calling thread until the
     * process output closes.
     */
    public String ping(String server) {
        String pingTime = "";

        if (canConnectInternet()) {
            try {
                Process p1 = java.lang.Runtime.getRuntime().exec("ping -c 1 " + server);
                BufferedReader in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                int read = 0;
                char[] buffer = new char[4096];
                StringBuffer ping = new StringBuffer();
                while ((read = in.read(buffer)) > 0) {
                    ping.append(buffer, 0, read);
                }
                in.close();

                // Takes the second output line, the first reply, and keeps everything after
                // "time=". For example, "64 bytes from host: icmp_seq=1 ttl=117 time=12.3 ms"
                // yields "12.3 ms", which is returned as "12.3 ms (<current time>)". If there is
                // no second line or no "time=", the index throws and the generic catch returns
                // "Unable to connect in server.".
                String[] data = ping.toString().split("\n")[1].split("time=");
                pingTime = data[1] + " (" + WolfConstants.getCurrentTime() + ")";
                Log.i("Pinger", "Ping: " + data[1]);

            } catch (IOException e) {
                // An IOException from exec or from reading leaves pingTime at its initial value.
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
                pingTime = "Unable to connect in server.";
            }
        } else {
            pingTime = "No internet connection";
        }

        return pingTime;

    }

    /**
     * Both checks must pass: a connected Wi-Fi or mobile network, and canConnectInternet. Any
     * exception raised during the check gives false.
     */
    public boolean hasActiveInternetConnection(Context context) {
        try {
            if (haveNetworkConnection(context)) {
                if (canConnectInternet())
                    return true;
            } else {
                Log.d(TAG, "No network available!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "[Exception]Error checking internet connection", ex);
        }

        return false;
    }

    /**
     * As written it returns true without probing anything, so in hasActiveInternetConnection the
     * answer rests on haveNetworkConnection.
     */
    public boolean canConnectInternet() {
        return true;
    }

    /**
     * Returns true when any Wi-Fi or mobile entry reports connected; networks whose type name is
     * neither of these are not counted.
     */
    private static boolean haveNetworkConnection(Context context) {
        boolean HaveConnectedWifi = false;
        boolean HaveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    HaveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    HaveConnectedMobile = true;
        }
        return HaveConnectedWifi || HaveConnectedMobile;
    }


    /**
     * Returns "n/a" when neither type is connected. When both are connected, the type that appears
     * later in the array wins, because each match overwrites conn.
     */
    private static String connectionSource(Context context) {
        String conn = "n/a";

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    conn = "WIFI";
                }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) {
                    conn = "MOBILE DATA";
                }
        }

        return conn;
    }

    /**
     * Downloads on the calling thread; on the main thread Android throws
     * NetworkOnMainThreadException, which ends in the catch. Every thrown failure returns the
     * bundled ic_fleet icon, whereas a stream that BitmapFactory cannot decode returns null
     * without throwing.
     */
    public Bitmap getbmpfromURL(Context ctx, String src) {

        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            return myBitmap;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_fleet);
            return icon;
        }

    }

    /**
     * Uses US grouping and decimal symbols whatever the device locale, with at most three fraction
     * digits by default. For example, 1234567.5 becomes "1,234,567.5" and 2.34567 becomes "2.346".
     */
    public static String getFormatedAmount(double amount) {
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

    /**
     * Plays the default notification sound once; failures, such as no ringtone being available,
     * are printed and ignored.
     */
    public static void playNotificationSound(Context context) {

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates once for duration milliseconds; the call needs the VIBRATE permission, and any
     * error is printed and swallowed.
     */
    public static void vibratePhone(Context ctx, long duration) {
        try {
            Context cn = ctx.getApplicationContext();
            ((Vibrator) cn.getApplicationContext().getSystemService(ctx.VIBRATOR_SERVICE)).vibrate(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * File.createTempFile adds random characters between the timestamped prefix and ".jpg" and
     * creates the empty file, so two captures in the same second still get distinct names. The
     * handler returns both the File and its absolute path.
     */
    public static FileImageHandler createImageFile(Context activityContext) throws IOException {

        FileImageHandler fHandler = new FileImageHandler();

        // create an image file name
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_ODOMETER_" + timeStamp + "_";
        // getExternalFilesDir returns null when shared storage is unavailable, and createTempFile
        // then falls back to the default temporary directory.
        File storageDir = activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        );

        fHandler.setImageFile(image);
        fHandler.setImagePath(image.getAbsolutePath());

        return fHandler;
    }

    /**
     * The extension must include its dot, so name "report" with ".csv" gives report.csv in the
     * app's Documents folder. createNewFile returns false when the file already exists and that
     * result is ignored, so an existing file with the same name is reused with its current
     * contents.
     */
    public static FileHandler createFile(Context activityContext, String name, String extension) throws IOException {
        FileHandler fHandler = new FileHandler();

        File file = new File(activityContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name + extension);
        file.createNewFile();

        fHandler.setFile(file);
        fHandler.setFilePath(file.getAbsolutePath());

        return fHandler;
    }

    /**
     * Same scheme as createImageFile but with a signature prefix, so both kinds of file share the
     * Pictures folder and are told apart only by their prefix.
     */
    public static FileImageHandler createCanvasImageFile(Context activityContext) throws IOException {
        FileImageHandler fHandler = new FileImageHandler();

        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_RECEIVER_SIGNATURE_" + timeStamp + "_";

        File storageDir = activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        fHandler.setImageFile(image);
        fHandler.setImagePath(image.getAbsolutePath());

        return fHandler;
    }

    /**
     * Rounds the incoming metres per second to three places, multiplies by 3.6 to get kilometres
     * per hour and rounds again. For example, 12.3456 becomes 12.346, then 44.4456, then 44.446.
     */
    public static double getCurrentSpeend(double speed) {
        double metersPerSecond = round(speed, 3, BigDecimal.ROUND_HALF_UP);
        double kilometersPerHour = round((metersPerSecond * 3.6), 3, BigDecimal.ROUND_HALF_UP);

        return kilometersPerHour;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so a number printed as x.xxx5 may sit
     * just below the half and round down; roundingMode expects the BigDecimal.ROUND_ constants.
     */
    private static double round(double value, int places, int roundingMode) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, roundingMode);
        return bd.doubleValue();
    }


    /**
     * Falls back to 0 if reading the field throws.
     */
    public static int getSDKVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getOSVersionName() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "n/a";
    }

    /**
     * These are fixed literals, not values read from the package manager, so they do not follow
     * the build configuration on their own.
     */
    public static String getAppBuildVersionName() {
        return "2.11.1";
    }

    public static int getAppBuildVersionCode() {
        return 20230504;
    }

    /**
     * Finds the hidden android.os.SystemProperties class by reflection and tries four property
     * keys in turn, moving to the next whenever a lookup returns an empty string, and finally
     * tries Build.SERIAL. A reflection failure or a null value ends in the catch and leaves "n/a",
     * and an empty final value also keeps "n/a".
     */
    public static String getSerialNumber() {
        String serialNumber = "n/a";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String value = (String) get.invoke(c, "gsm.sn1");
            if (value.equals(""))
                value = (String) get.invoke(c, "ril.serialnumber");
            if (value.equals(""))
                value = (String) get.invoke(c, "ro.serialno");
            if (value.equals(""))
                value = (String) get.invoke(c, "sys.serialnumber");
            if (value.equals(""))
                value = Build.SERIAL;

            // Keep "n/a" if none of the methods above worked
            if (!value.equals(""))
                serialNumber = value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serialNumber;
    }

    /**
     * When the model already begins with the manufacturer name (a case-sensitive check), only the
     * model is capitalised; otherwise the capitalised manufacturer is prepended. For example,
     * manufacturer "acme" with model "X1" gives "Acme X1", and model "acme X1" alone also gives
     * "Acme X1".
     */
    public static String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "Unknown Device";
    }

    /**
     * Upper-cases the first letter of each word separated by whitespace and leaves every other
     * character as it is. A leading non-letter does not use up the flag, so "1plus one" becomes
     * "1Plus One". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) throws Exception {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * On M and later both the coarse and the fine location permission must be granted. Earlier
     * releases grant permissions at install time, so there only the GPS provider state decides.
     */
    public static boolean isGpsEnabled(Context ctx) {
        final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean hasPermission = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            hasPermission = true;

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasPermission;
    }

    /**
     * On M and later, with neither location permission granted, the result is false. Otherwise a
     * disabled GPS provider gives true, and with the provider on the result comes from
     * isGpsEnabled, which needs both permissions. For example, on M with only coarse granted and
     * the provider on the result is false, and with the provider off it is true. Before M the
     * first check never fires and isGpsEnabled forces hasPermission to true, so the result is
     * true.
     */
    public static boolean isGPSButtonShow(Context ctx) {
        final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean hasPermission = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && ((ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));

        if (!hasPermission && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return false;

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;

        if (isGpsEnabled(ctx))
            return true;

        return false;

    }


    /**
     * Reads the automatic date and time flag from Global settings from JELLY_BEAN_MR1 on and from
     * System settings before that; a missing value counts as off.
     */
    private static boolean isTimeAutomatic(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            //noinspection deprecation
            return Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
    }

    /**
     * Passes only when automatic time is on and the device's default zone id equals the stored
     * zone, ignoring case, so a stored "Europe/Paris" matches a device id of "europe/paris".
     * isTimeAutomatic is read twice, once for the log and once for the result.
     */
    public static boolean isDeviceTimeValid(Context ctx) {

        Log.d(TIMEZONE_TAG, "is time automatic -> " + isTimeAutomatic(ctx));
        String setTimezone = WolfHelper.getSetTimezone(ctx);
        Log.d(TIMEZONE_TAG, "PREF Set timezone: " + setTimezone);

        boolean isValidTimezone = setTimezone.equalsIgnoreCase(WolfHelper.getCurrentSetTimeZone());

        return isTimeAutomatic(ctx) && isValidTimezone;
    }

    private static String getCurrentSetTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        Log.d(TIMEZONE_TAG, "default timezone id: " + tz.getID());
        return tz.getID();
    }


    /**
     * Both instances only serve to call the static haveNetworkConnection, so the network state is
     * queried twice: once for the log and once for the returned value.
     */
    public static boolean isNetWorkConnected(Context ctx) {
        WolfHelper h1 = new WolfHelper();
        Log.d(TAG, "network status -> " + h1.haveNetworkConnection(ctx));

        WolfHelper h = new WolfHelper();
        return h.haveNetworkConnection(ctx);
    }

    /**
     * Before M the camera permission is granted at install time, so it is reported as granted.
     */
    public static boolean hasCameraPermission(Context context) {
        boolean c = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            c = true;

        return c;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package it cannot find, and that
     * exception is turned into false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Joins each receipt as its tracking number followed by its status name in parentheses,
     * separated by ", ", then removes the trailing separator. Two receipts give "A1(Delivered),
     * B2(Failed)", and an empty list gives an empty result.
     */
    public static String formatDrs(ArrayList<Destinations.DeliveryReciepts> arraylist) {
        StringBuilder builder = new StringBuilder();

        for (Destinations.DeliveryReciepts obj : arraylist) {
            builder.append(obj.getTracking_no() + "(" + obj.getDeliveryStatusName() + ")");
            builder.append(", ");
        }

        if (builder.length() > 0)
            builder.setLength(builder.length() - 2);
        return builder.toString();
    }

    /**
     * Joins the string form of each element with ", ". On an empty array setLength gets a negative
     * value, which throws and is caught, so the result is empty text, just as after a JSON
     * failure.
     */
    public static String formatDrs(JSONArray arrayJson) {
        try {
            StringBuilder builder = new StringBuilder();

            try {
                for (int x = 0; x < arrayJson.length(); x++) {
                    builder.append(arrayJson.get(x).toString());
                    builder.append(", ");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }

            builder.setLength(builder.length() - 2);
            return builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Parses the queue stored under getKeyDRs. Stored text that cannot be parsed is replaced by a
     * new empty array in the result only; the stored text itself is not overwritten.
     */
    public JSONArray getFailedDRs(Context context, Destinations destination) {
        JSONArray all;
        try {
            String data = getPendingDRsSync(context, destination);
            all = new JSONArray(data);
            Log.d("drs", "[currFailedDRs][" + destination.getName() + "]" + all.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            all = new JSONArray();
        }
        return all;
    }

    /**
     * Loads the destination's current array, appends one entry and stores the whole array back
     * with apply(). Nothing removes duplicates by collection_uid, so queuing the same collection
     * twice creates two entries. selected_drs is stored as given, and DRsyncfailed can read it
     * only if it is the text of a JSON object holding dr_items and refused_dr_items arrays.
     */
    public void setFailedDR(Context context, Destinations destination, String upload_url, String receiverName, String receiverDate, String selectedDrs, ArrayList<String> imageCollections, String collection_uid) {
        try {
            JSONArray failedDRs = getFailedDRs(context, destination);

            JSONObject object = new JSONObject();
            object.put("collection_uid", collection_uid);
            object.put("upload_url", upload_url);
            object.put("receiver_name", receiverName);
            object.put("received_date", receiverDate);
            object.put("selected_drs", selectedDrs);

            JSONArray collections = new JSONArray();
            for (String b64 : imageCollections) {
                collections.put(b64);
            }
            object.put("image_collections", collections);

            failedDRs.put(object);

            SharedPreferences preferences = context.getSharedPreferences(WOLF_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getKeyDRs(destination), failedDRs.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks every queued entry for the tracking number, ignoring case. A match in dr_items sets
     * acceptance_status to 1, and a match in refused_dr_items sets it to 2 and copies that item's
     * remarks. Later matches overwrite earlier ones, so a number accepted in one entry and refused
     * in a later one ends with status 2. A malformed entry throws JSONException, and the method
     * then returns null instead of a result object.
     */
    public JSONObject DRsyncfailed(Context context, Destinations destination, String trackingNumber) {
        try {
            boolean isFailed = false;
            String remarks = "";
            int acceptanceStatus = 0;

            JSONArray failedDRs = getFailedDRs(context, destination);
            for (int x = 0; x < failedDRs.length(); x++) {
                JSONObject temp = failedDRs.getJSONObject(x);

                String drsItems = temp.getString("selected_drs");

                // Each entry's selected_drs was stored as text, so it is parsed again here.
                JSONObject drsJson = new JSONObject(drsItems);
                JSONArray accepted = drsJson.getJSONArray("dr_items");
                JSONArray refused = drsJson.getJSONArray("refused_dr_items");

                // The break leaves only this accepted loop; the refused list of the same entry is
                // still checked afterwards.
                for (int y = 0; y < accepted.length(); y++) {
                    String acceptedDR = accepted.getString(y);

                    if (trackingNumber.equalsIgnoreCase(acceptedDR)) {
                        acceptanceStatus = 1;
                        isFailed = true;
                        break;
                    }
                }

                // There is no break here, so when several refused items match, the remarks of the
                // last one are kept.
                for (int i = 0; i < refused.length(); i++) {
                    JSONObject refusedObject = refused.getJSONObject(i);

                    String refusedDR = refusedObject.getString("tracking_no");
                    String refusedRemarks = refusedObject.getString("remarks");

                    if (trackingNumber.equalsIgnoreCase(refusedDR)) {
                        acceptanceStatus = 2;
                        remarks = refusedRemarks;
                        isFailed = true;
                    }
                }
            }

            // When no entry mentions the number, the result holds isFailed false, empty remarks
            // and acceptance_status 0.
            JSONObject data = new JSONObject();
            data.put("isFailed", isFailed);
            data.put("remarks", remarks);
            data.put("acceptance_status", acceptanceStatus);

            return data;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes only the first entry whose collection_uid matches, ignoring case, and writes the
     * array back even when nothing matched. JSONArray.remove needs API 19.
     */
    public void removeSyncedDR(Context context, Destinations destination, String collection_uid) {
        try {
            JSONArray failedDRs = getFailedDRs(context, destination);

            for (int x = 0; x < failedDRs.length(); x++) {
                JSONObject temp = failedDRs.getJSONObject(x);
                String tempUID = temp.getString("collection_uid");

                if (collection_uid.equalsIgnoreCase(tempUID)) {
                    failedDRs.remove(x);
                    break;
                }
            }

            SharedPreferences preferences = context.getSharedPreferences(WOLF_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getKeyDRs(destination), failedDRs.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * An empty list gives true; a receipt counts as unprocessed only while its delivery status is
     * 0.
     */
    public static boolean isAllDRsProcessed(ArrayList<Destinations.DeliveryReciepts> DRlists) {
        for (Destinations.DeliveryReciepts obj : DRlists) {
            if (obj.getDelivery_status() == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * A body that cannot be parsed, or one without an integer "status", maps to 500; otherwise the
     * server's own code is returned.
     */
    public static int getErrorResponseStatus(Context context, String errorBody) {
        try {
            JSONObject jsonObject = new JSONObject(errorBody);
            int status = jsonObject.getInt("status");

            return status;
        } catch (JSONException e) {
            e.printStackTrace();
            return 500;
        }
    }

    /**
     * Html.fromHtml strips markup and decodes entities, so "<b>Invalid</b> code" becomes "Invalid
     * code". On a parse failure or a missing key, the exception text is returned with a prefix, so
     * the result is never null.
     */
    public static String getErrorResponseMessage(Context context, String errorBody) {
        try {
            JSONObject jsonObject = new JSONObject(errorBody);
            String msg = Html.fromHtml(jsonObject.getString("message")).toString();

            return msg;
        } catch (JSONException e) {
            e.printStackTrace();
            return "[ErrorResponseMessage]-->" + e.toString();
        }
    }


    /**
     * Requests fine accuracy and altitude and allows high power use and cost; speed and bearing
     * are not required.
     */
    public Criteria getLocMngrCriteria() {
        Criteria myCriteria = new Criteria();
        myCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        myCriteria.setSpeedRequired(false);
        myCriteria.setAltitudeRequired(true);
        myCriteria.setBearingRequired(false);
        myCriteria.setCostAllowed(true);
        myCriteria.setPowerRequirement(Criteria.POWER_HIGH);
        return myCriteria;
    }


    /**
     * Records one location point, but only while the stored job status is 6; with any other status
     * it returns before any task is created. The work runs on a new single-thread executor. There
     * it reads the stored job fields, builds the point, saves it through
     * DB_RoutePath.setJobLocationHistory and, when online, emits the returned JSON over a new
     * socket and marks that row as synced by its local_id.
     */
    @SuppressLint("MissingPermission")
    public void setLocationLog(Context context, Location location, float bearing, boolean is_fake_gps, boolean is_app_destroyed, boolean is_app_resumed, int satellites_used, boolean from_timer) {
        int status_code = getJobStatus(context);

        if (status_code != 6)
            return;

        // executeOnExecutor with a fresh single-thread executor runs this task apart from
        // AsyncTask's shared serial executor, so a slow database write or socket call does not
        // hold up other AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DB_RoutePath mDBroutPath = new DB_RoutePath(context);
                // The online state is read once for each point; it is stored with the point and
                // then decides whether the point is emitted.
                boolean isOnline = canConnectInternet();

                try {

                    int job_id = getJobID(context);
                    String job_code = getJobCode(context);
                    int driver_id = getJobDriverID(context);
                    String driver_name = getJobDriverName(context);
                    int job_type = getJobTypeID(context);
                    String job_continent = getJobContinent(context);

                    // Coordinates, provider, altitude, speed and accuracy are used only when a
                    // location exists and satellites_used reaches the threshold checked by
                    // isGPSConnected; otherwise they are logged as "0.0", "n/a" or 0.0. The
                    // bearing is kept in every case.
                    String latitude = (location != null && isGPSConnected(satellites_used, context)) ? String.valueOf(location.getLatitude()) : "0.0";
                    String longitude = (location != null && isGPSConnected(satellites_used, context)) ? String.valueOf(location.getLongitude()) : "0.0";
                    String bearingInfo = String.valueOf(bearing);
                    String provider = (location != null && isGPSConnected(satellites_used, context)) ? location.getProvider() : "n/a";

                    // Also attaches device state read at this moment: the app status text, battery
                    // percent, power-save flag (-1, 0 or 1), GPS and network flags as 1 or 0, and
                    // the connection source.
                    JSONObject data = mDBroutPath.setJobLocationHistory(
                            job_id, job_code, driver_id, driver_name, job_type, job_continent,
                            latitude, longitude,
                            bearingInfo, provider, is_fake_gps, isOnline, is_app_destroyed, is_app_resumed, from_timer,
                            (location != null && isGPSConnected(satellites_used, context) ? location.getAltitude() : 0.0),
                            (location != null && isGPSConnected(satellites_used, context) ? location.getSpeed() : 0.0),
                            (location != null && isGPSConnected(satellites_used, context) ? location.getAccuracy() : 0.0),
                            satellites_used,
                            getAppCurrentStatus(context),
                            getBatteryPercentage(context),
                            isBatteryPowerSaveMode(context),
                            isGpsEnabled(context) ? 1 : 0,
                            haveNetworkConnection(context) ? 1 : 0,
                            connectionSource(context)
                    );

                    // The row is marked as synced only if the socket reports connected right after
                    // connect(); otherwise the point stays pending in the local store, and nothing
                    // in this method tries it again.
                    if (isOnline) {
                        DB_RoutePath cntrl = new DB_RoutePath(context);
                        String url = BaseUrl(context);
                        Socket mSocket = IO.socket(url);
                        mSocket.connect();

                        if (mSocket.connected()) {
                            mSocket.emit("sync_job_logs", data);
                            // getString throws JSONException when local_id is missing, and the
                            // catch below then shows that error as a toast.
                            cntrl.updateLogSyncStatus(data.getString("local_id"));
                        }

                    }

                    Log.d(TAG, "Logs to sync " + data.toString());


                } catch (URISyntaxException e) {
                    // This runs on the worker thread, which has no Looper: toasts are shown from
                    // the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                } catch (JSONException e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver, divides level by scale
     * and truncates the percentage: level 45 of scale 100 gives 45, and level 2 of scale 3 gives
     * 66.
     */
    public static int getBatteryPercentage(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // The cast to float is needed because integer division would turn 45 / 100 into 0.
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    /**
     * Returns -1, meaning unknown, before Lollipop; otherwise 1 when power-save mode is on and 0
     * when it is off.
     */
    public static int isBatteryPowerSaveMode(Context context) {
        int powerSave = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            powerSave = powerMgr.isPowerSaveMode() ? 1 : 0;
            return powerSave;
        } else
            return powerSave;
    }

    /**
     * A count equal to the threshold already passes: with a threshold of 4, four satellites give
     * "Strong" and three give "No GPS Signal". isGPSConnected applies the same test.
     */
    public static String getGPSStatus(int usedSatellite, Context ctx) {
        if (usedSatellite >= USED_SATELLITE_COUNT(ctx))
            return "Strong";

        return "No GPS Signal";
    }

    public static boolean isGPSConnected(int usedSatellite, Context ctx) {
        if (usedSatellite >= USED_SATELLITE_COUNT(ctx))
            return true;

        return false;
    }

    /**
     * Destination statuses 1, 6, 7 and 8 hide the arrive action. Otherwise lodging and office
     * destinations always show it, and every other request type shows it only while
     * satellites_used is below the GPS threshold.
     */
    public static boolean isArriveVisible(Destinations destination, int usedSatellite, Context ctx) {
        if (destination.getStatus() == 6 ||
                destination.getStatus() == 1 ||
                destination.getStatus() == 7 ||
                destination.getStatus() == 8) {
            return false;
        } else if (destination.getRequest_type_name().equalsIgnoreCase("lodging") || destination.getRequest_type_name().equalsIgnoreCase("office")) {
            return true;
        } else {
            return !isGPSConnected(usedSatellite, ctx);
        }

    }

    /**
     * Statuses 1 and 8 hide the depart action, and so does any nonzero isLastDestination result,
     * including -1. Otherwise lodging and office destinations always show it, and other types show
     * it only without a GPS fix.
     */
    public static boolean isDepartVisible(Jobs currJob, Destinations destination, int usedSatellite, Context ctx) {
        if (destination.getStatus() == 1 ||
                destination.getStatus() == 8 ||
                isLastDestination(currJob) != 0) {
            return false;
        } else if (destination.getRequest_type_name().equalsIgnoreCase("lodging") || destination.getRequest_type_name().equalsIgnoreCase("office")) {
            return true;
        } else {
            return !isGPSConnected(usedSatellite, ctx);
        }

    }

    /**
     * Returns 0 while the job is unfinished or the state is ambiguous. It returns a destination id
     * when exactly one destination is in status 6 or 7 and every destination is in 1, 6, 7 or 8,
     * and -1 when all are in 1 or 8. For example, statuses 1, 8, 7 with the third destination's id
     * 42 give 42; 1, 1 give -1; 1, 0 give 0; and 6 with 7 give 0. A null job or a job with no
     * destinations gives 0.
     */
    public static int isLastDestination(Jobs currJob) {
        int destinationID = 0;
        if (currJob != null && currJob.getDestinations().size() > 0) {
            // A single destination is handled first: any status other than 0 returns its id, even
            // a status outside 1, 6, 7 and 8.
            if (currJob.getDestinations().size() == 1 && currJob.getDestinations().get(0).getStatus() != 0) {
                return currJob.getDestinations().get(0).getId();
            }

            // more than one destination in status 6 or 7 means none is the last one
            int failedDestCount = 0;

            for (Destinations d : currJob.getDestinations()) {
                if (d.getStatus() == 6 || d.getStatus() == 7) {
                    failedDestCount += 1;
                }
            }

            if (failedDestCount > 1)
                return 0;

            Destinations lastDestination = null;
            int arrivedDestinationCount = 0;

            for (Destinations d : currJob.getDestinations()) {
                if (d.getStatus() == 1 || d.getStatus() == 8) {
                    arrivedDestinationCount += 1;

                } else if (d.getStatus() == 6 || d.getStatus() == 7) {
                    arrivedDestinationCount += 1;
                    lastDestination = d;
                }
            }

            // Every destination must be in one of the four statuses. Since at most one can be in 6
            // or 7 at this point, lastDestination is that destination, or null, which becomes -1.
            if (arrivedDestinationCount == currJob.getDestinations().size())
                destinationID = (lastDestination != null) ? lastDestination.getId() : -1;
        }

        return destinationID;
    }

    /**
     * Because -1 is nonzero, a job whose destinations are all in status 1 or 8 also counts as
     * arrived.
     */
    public static boolean isAllDestinationsArrived(Jobs currJob) {
        return isLastDestination(currJob) != 0;
    }


    /**
     * A remark equal to "----", ignoring case, marks a missing remark, and one such destination
     * makes the result false; a job with no destinations gives true.
     */
    public static Boolean hasRemarksAllDestination(Jobs currJob) {
        boolean hasRemarks = true;
        for (Destinations d : currJob.getDestinations()) {
            if (d.getRemarks().equalsIgnoreCase("----")) {
                hasRemarks = false;
                break;
            }
        }

        return hasRemarks;
    }


    /**
     * Builds an untitled dialog with a transparent window whose only content is an ImageView
     * filling it. Picasso loads the URL asynchronously, showing ic_fleet meanwhile and ic_blank on
     * failure, and PhotoViewAttacher adds pinch zoom to the same view. It must be called on the
     * main thread with a live activity, because both Dialog and Picasso.into need it.
     */
    public static void showImagePreview(Activity activity, String imageURL) {
        final Dialog nagDialog = new Dialog(activity);

        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        nagDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                }
        );

        nagDialog.setCancelable(true);

        ImageView ivpreview = new ImageView(activity);

        Picasso.get()
                .load(imageURL)
                .placeholder(R.mipmap.ic_fleet)
                .error(R.mipmap.ic_blank)
                .into(ivpreview);

        PhotoViewAttacher mAttacher = new PhotoViewAttacher(ivpreview);
        // update() refreshes the attacher's zoom matrix for whatever drawable the view currently
        // holds.
        mAttacher.update();
        nagDialog.addContentView(ivpreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        nagDialog.show();
    }

    /**
     * Collects the tracking numbers of receipts still at status 0; a null or empty input gives an
     * empty list, never null.
     */
    public static ArrayList<String> notProcessedDRs(ArrayList<Destinations.DeliveryReciepts> DRlists) {
        ArrayList<String> temp = new ArrayList<>();

        if (DRlists != null && DRlists.size() > 0) {
            for (Destinations.DeliveryReciepts obj : DRlists) {
                if (obj.getDelivery_status() == 0) {
                    temp.add(obj.getTracking_no());
                }
            }
        }

        return temp;
    }

    /**
     * Both comparisons ignore case: the job type must be Logistics and the destination's request
     * type must be Delivery-Public.
     */
    public static Boolean isPublicDelivery(Jobs currJob, Destinations destination) {
        return currJob.getType_name().equalsIgnoreCase("Logistics") &&
                destination.getRequest_type_name().equalsIgnoreCase("Delivery-Public");
    }
}
