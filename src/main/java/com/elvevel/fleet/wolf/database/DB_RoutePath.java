/*
 * Keeps GPS samples for jobs in a local SQLite table, route_path, and turns stored rows back into
 * JSON for upload. setJobLocationHistory inserts one sample under a fresh UUID, marks it unsynced
 * and reads it back as a JSON object. getLogHistory gathers the unsynced samples of a job code
 * into a JSON array. Once a sample has been sent, updateLogSyncStatus flags it by id so later
 * getLogHistory calls skip it, and clearRoutePath removes a job's rows. Each write goes through
 * DBHelper's write manager and calls close on it straight after.
 */
package com.elvevel.fleet.wolf.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elvevel.fleet.wolf.helper.WolfHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB_RoutePath extends DBHelper {

    /**
     * Kept only so updateLogSyncStatus can show a toast when its update throws.
     */
    protected Context mContext;

    public DB_RoutePath(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Inserts one sample and returns it in the same JSON shape getLogHistory builds, so a caller
     * can send it at once. Flags are stored as 0 or 1. is_fake_gps and isOnline come back as JSON
     * booleans, but from_timer comes back as the integer. Returns null if the row cannot be read
     * back or building the object throws.
     */
    public JSONObject setJobLocationHistory(int job_id, String job_code, int driver_id, String driver_name, int type_id,
                                            String continent, String lat, String lng, String bearing, String provider, boolean is_fake_gps,
                                            boolean isOnline, boolean is_app_close, boolean is_app_resume, boolean from_timer,
                                            double altitude, double speed, double accuracy, int satellite
                             ,String app_status,int battery_level,int battery_saving,int gps_enable,int data_enable,String connection_provider) {
        // A new formatter per call. It renders local device time to the second, as year-month-day
        // hours:minutes:seconds, using the default time zone.
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The random UUID is the row key. It lets the select below find exactly this row, and it
        // appears as local_id in the JSON.
        String id = UUID.randomUUID().toString();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("job_id", job_id);
        cv.put("job_code", job_code);
        cv.put("driver_id", driver_id);
        cv.put("driver_name", driver_name);
        cv.put("type_id", type_id);
        cv.put("continent", continent);
        cv.put("lat", lat);
        cv.put("lng", lng);
        cv.put("bearing", bearing);
        // Stamped at insert time, not taken from the fix. It is read back under the key log_date.
        cv.put("datetime", dateTime.format(new Date()));
        cv.put("provider", provider);
        cv.put("using_fake_gps", is_fake_gps ? 1 : 0);
        cv.put("is_online", (isOnline == true ? 1 : 0) );

        // Close and resume times are put only when their flag is true. Otherwise the column is
        // left out of the insert and holds the table's default.
        if (is_app_close)
            cv.put("app_close_time", dateTime.format(new Date()));

        if (is_app_resume)
            cv.put("app_resume_time", dateTime.format(new Date()));

        // Every new sample starts unsynced, so getLogHistory returns it until updateLogSyncStatus
        // sets the flag to 1.
        cv.put("is_sync", 0);
        cv.put("from_timer",from_timer==false?0:1);
        cv.put("altitude", altitude);
        cv.put("speed", speed);
        cv.put("accuracy", accuracy);
        cv.put("used_satellite", satellite);
        cv.put("platform", "android");
        cv.put("app_status",app_status);
        cv.put("battery_level",battery_level);
        cv.put("battery_saving",battery_saving);

        cv.put("gps_enable",gps_enable);
        cv.put("data_enable",data_enable);
        cv.put("connection_provider",connection_provider);

        // The insert's return value is not checked. If no row was written, the select below finds
        // nothing and the method returns null.
        DB_Write_Manager().insert("route_path", null, cv);
        DB_Write_Manager().close();

        // The id is a UUID made above, so formatting it into the SQL text yields a plain quoted
        // literal. Reading the row back lets the JSON reflect what was actually stored, including
        // column defaults.
        Cursor cursor = DB_Read_Manger().rawQuery(String.format("SELECT * FROM %s WHERE id='%s'", "route_path", id), null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                JSONObject object = new JSONObject();
                // Some JSON keys differ from the column names: id becomes local_id, using_fake_gps
                // becomes is_using_fake_gps and datetime becomes log_date.
                object.put("local_id", cursor.getString(cursor.getColumnIndex("id")));
                object.put("job_id",cursor.getInt(cursor.getColumnIndex("job_id")));
                object.put("job_code",cursor.getString(cursor.getColumnIndex("job_code")));
                object.put("driver_id",cursor.getInt(cursor.getColumnIndex("driver_id")));
                object.put("driver_name",cursor.getString(cursor.getColumnIndex("driver_name")));
                object.put("type_id",cursor.getInt(cursor.getColumnIndex("type_id")));
                object.put("continent", cursor.getString(cursor.getColumnIndex("continent")));
                object.put("lat", cursor.getString(cursor.getColumnIndex("lat")));
                object.put("lng", cursor.getString(cursor.getColumnIndex("lng")));
                object.put("bearing", cursor.getString(cursor.getColumnIndex("bearing")));
                object.put("provider", cursor.getString(cursor.getColumnIndex("provider")));
                object.put("is_using_fake_gps", cursor.getInt(cursor.getColumnIndex("using_fake_gps")) == 1);
                object.put("is_online", (cursor.getInt(cursor.getColumnIndex("is_online")) == 1));
                object.put("log_date", cursor.getString(cursor.getColumnIndex("datetime")));
                object.put("app_close_time", cursor.getString(cursor.getColumnIndex("app_close_time")));
                object.put("app_resume_time", cursor.getString(cursor.getColumnIndex("app_resume_time")));
                object.put("from_timer",cursor.getInt(cursor.getColumnIndex("from_timer")));
                object.put("altitude", cursor.getDouble(cursor.getColumnIndex("altitude")));
                object.put("speed", cursor.getDouble(cursor.getColumnIndex("speed")));
                object.put("accuracy", cursor.getDouble(cursor.getColumnIndex("accuracy")));
                object.put("used_satellite", cursor.getInt(cursor.getColumnIndex("used_satellite")));
                object.put("platform", cursor.getString(cursor.getColumnIndex("platform")));
                object.put("app_status",cursor.getString(cursor.getColumnIndex("app_status")));
                object.put("battery_level",cursor.getInt(cursor.getColumnIndex("battery_level")) );
                object.put("battery_saving",cursor.getInt(cursor.getColumnIndex("battery_saving")) );
                // The device and app fields are not in the table. They are read from WolfHelper
                // while the object is built.
                object.put("device_name",WolfHelper.getDeviceName());
                object.put("device_os",WolfHelper.getOSVersionName());
                object.put("device_serial", WolfHelper.getSerialNumber());
                object.put("app_version",WolfHelper.getAppBuildVersionName());
                object.put("app_build",WolfHelper.getAppBuildVersionCode());

                object.put("gps_enable",cursor.getInt(cursor.getColumnIndex("gps_enable")));
                object.put("data_enable",cursor.getInt(cursor.getColumnIndex("data_enable")));
                object.put("connection_provider",cursor.getString(cursor.getColumnIndex("connection_provider")));

                cursor.close();
                return object;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns every unsynced sample of job_code, with the same keys setJobLocationHistory
     * produces, or an empty array when none match. A JSONException is passed to the caller rather
     * than caught. Device and app fields describe the device at call time, not at recording time.
     */
    public JSONArray getLogHistory(String job_code) throws JSONException {
        JSONArray tracks = new JSONArray();
        // job_code is bound as an argument, not formatted into the SQL. With String.valueOf, a
        // null code becomes the text "null" and matches only rows stored with that text. The
        // is_sync=0 filter is what keeps samples already flagged by updateLogSyncStatus out of
        // later uploads.
        Cursor cursor = DB_Read_Manger().rawQuery(String.format("SELECT * FROM %s WHERE job_code=? and is_sync=0", "route_path"), new String[]{String.valueOf(job_code)});
        if (cursor != null && cursor.moveToFirst()) {
            // The do/while runs only after moveToFirst succeeded, so each row, including the
            // first, is turned into one object.
            do {
                JSONObject object = new JSONObject();
                object.put("local_id", cursor.getString(cursor.getColumnIndex("id")));
                object.put("job_id",cursor.getInt(cursor.getColumnIndex("job_id")));
                object.put("job_code",cursor.getString(cursor.getColumnIndex("job_code")));
                object.put("driver_id",cursor.getInt(cursor.getColumnIndex("driver_id")));
                object.put("driver_name",cursor.getString(cursor.getColumnIndex("driver_name")));
                object.put("type_id",cursor.getInt(cursor.getColumnIndex("type_id")));
                object.put("continent", cursor.getString(cursor.getColumnIndex("continent")));
                object.put("lat", cursor.getString(cursor.getColumnIndex("lat")));
                object.put("lng", cursor.getString(cursor.getColumnIndex("lng")));
                object.put("bearing", cursor.getString(cursor.getColumnIndex("bearing")));
                object.put("provider", cursor.getString(cursor.getColumnIndex("provider")));
                object.put("is_using_fake_gps", cursor.getInt(cursor.getColumnIndex("using_fake_gps")) == 1);
                object.put("is_online", (cursor.getInt(cursor.getColumnIndex("is_online")) == 1));
                object.put("log_date", cursor.getString(cursor.getColumnIndex("datetime")));
                object.put("app_close_time", cursor.getString(cursor.getColumnIndex("app_close_time")));
                object.put("app_resume_time", cursor.getString(cursor.getColumnIndex("app_resume_time")));
                object.put("from_timer",cursor.getInt(cursor.getColumnIndex("from_timer")));
                object.put("altitude", cursor.getDouble(cursor.getColumnIndex("altitude")));
                object.put("speed", cursor.getDouble(cursor.getColumnIndex("speed")));
                object.put("accuracy", cursor.getDouble(cursor.getColumnIndex("accuracy")));
                object.put("used_satellite", cursor.getInt(cursor.getColumnIndex("used_satellite")));
                object.put("platform", cursor.getString(cursor.getColumnIndex("platform")));
                object.put("app_status",cursor.getString(cursor.getColumnIndex("app_status")));
                object.put("battery_level",cursor.getInt(cursor.getColumnIndex("battery_level")) );
                object.put("battery_saving",cursor.getInt(cursor.getColumnIndex("battery_saving")) );
                object.put("device_name", WolfHelper.getDeviceName());
                object.put("device_os",WolfHelper.getOSVersionName());
                object.put("device_serial", WolfHelper.getSerialNumber());
                object.put("app_version", WolfHelper.getAppBuildVersionName());
                object.put("app_build", WolfHelper.getAppBuildVersionCode());

                object.put("gps_enable",cursor.getInt(cursor.getColumnIndex("gps_enable")));
                object.put("data_enable",cursor.getInt(cursor.getColumnIndex("data_enable")));
                object.put("connection_provider",cursor.getString(cursor.getColumnIndex("connection_provider")));

                tracks.put(object);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tracks;
    }

    /**
     * Marks a single sample as sent. An id with no match changes nothing. Failures are shown as a
     * short toast, from the main thread as callers run on workers too, and are not rethrown.
     */
    public  void updateLogSyncStatus(String log_id){
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_sync",1);
            // Ids are UUIDs, so at most one row matches. An unknown id leaves the table unchanged
            // without raising an error.
            DB_Write_Manager().update("route_path",cv,"id = ?", new String[] {String.valueOf(log_id)});
            DB_Write_Manager().close();
        }catch (Exception e){
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Removes every sample of the job, synced or not. It matches on the numeric job_id, whereas
     * getLogHistory selects by job_code.
     */
    public void clearRoutePath(int job_id) {
        DB_Write_Manager().delete("route_path", "job_id=?", new String[]{String.valueOf(job_id)});
        DB_Write_Manager().close();
    }

}
