/*
 * Opens the local SQLite file wolf.db through SQLiteOpenHelper and creates its seven tables the
 * first time the file is opened. Jobs, their start and end file lists, destinations, destination
 * files, delivery receipts and the route_path log each get one table. Rows refer to a job through
 * a plain job_id column with no foreign key. DB_Write_Manager and DB_Read_Manger hand out the
 * helper's cached connection.
 */
package com.elvevel.fleet.wolf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of the searched job and the route path log, shared by DB_Jobs and DB_RoutePath.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Changing this name opens a new empty file and leaves the existing data in the old one.
     */
    private static final String DATABASE_NAME = "wolf.db";
    /**
     * onCreate runs only when wolf.db does not exist yet; an existing file with a lower version is
     * passed to onUpgrade instead.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by start_job_files and end_job_files, so both tables always have the same columns;
     * editing this string changes both.
     */
    private static final String FILE_COLUMNS = "uuid TEXT, file_name TEXT, file_originalname TEXT, file_size TEXT, file_url TEXT, "
            + "file_thumbnail_url TEXT, file_type TEXT, file_mimetype TEXT, job_id INTEGER";

    /**
     * files and delivery_receipts declare no primary key, so duplicate rows are accepted there,
     * while route_path keys its rows by a text id rather than an integer.
     */
    private static final String[] TABLES = {
            "CREATE TABLE jobs (id INTEGER PRIMARY KEY, name TEXT, description TEXT, created_at TEXT, updated_at TEXT, "
                    + "created_by TEXT, updated_by TEXT, is_deleted INTEGER, deleted_at TEXT, deleted_by INTEGER, type_id INTEGER, "
                    + "no_of_copies INTEGER, weight REAL, start_at TEXT, end_at TEXT, r_vehicle_model_id INTEGER, r_vehicle_id INTEGER, "
                    + "vehicle_model_id INTEGER, vehicle_id INTEGER, driver_id INTEGER, operator_id INTEGER, status INTEGER, "
                    + "start_odometer REAL, end_odometer REAL, code TEXT, current_odometer REAL, is_synched INTEGER, started_by TEXT, "
                    + "end_by TEXT, started_by_url TEXT, end_by_url TEXT, started_by_localpath TEXT, end_by_localpath TEXT, "
                    + "started_by_mimetype TEXT, end_by_mimetype TEXT, plate_no TEXT, area TEXT, is_commute INTEGER, type_name TEXT, "
                    + "status_name TEXT, travel_type TEXT, branch TEXT, distance_traveled REAL, is_gps_controlled INTEGER, "
                    + "driver_name TEXT, helpers TEXT, supervisorname TEXT)",
            "CREATE TABLE start_job_files (" + FILE_COLUMNS + ")",
            "CREATE TABLE end_job_files (" + FILE_COLUMNS + ")",
            "CREATE TABLE destinations (id INTEGER PRIMARY KEY, job_id INTEGER, name TEXT, description TEXT, pick_up_address TEXT, "
                    + "pick_up_place_id TEXT, pick_up_lat REAL, pick_up_lng REAL, drop_off_address TEXT, drop_off_place_id TEXT, "
                    + "drop_off_lat REAL, drop_off_lng REAL, scheduled_at TEXT, actual_end_at TEXT, actual_departure TEXT, "
                    + "created_at TEXT, updated_at TEXT, created_by TEXT, updated_by TEXT, is_deleted INTEGER, deleted_at TEXT, "
                    + "deleted_by INTEGER, status INTEGER, odometer INTEGER, remarks TEXT, is_synched INTEGER, no_of_copies INTEGER, "
                    + "request_type TEXT, start_odometer REAL, end_odometer REAL, distance_traveled REAL, request_type_name TEXT, "
                    + "status_name TEXT, receiver_name TEXT, receiver_image_url TEXT)",
            "CREATE TABLE files (id INTEGER, uuid TEXT, name TEXT, originalname TEXT, filename TEXT, size TEXT, url TEXT, "
                    + "thumbnail_url TEXT, mimetype TEXT, type TEXT, destination_id INTEGER, job_id INTEGER)",
            "CREATE TABLE delivery_receipts (job_dest_id INTEGER, delivery_id INTEGER, tracking_no TEXT, school_code TEXT, "
                    + "school_name TEXT, status_completed TEXT, created_at TEXT, delivery_status INTEGER, quantity INTEGER, remarks TEXT)",
            "CREATE TABLE route_path (id TEXT PRIMARY KEY, job_id INTEGER, job_code TEXT, driver_id INTEGER, driver_name TEXT, "
                    + "type_id INTEGER, continent TEXT, lat TEXT, lng TEXT, bearing TEXT, datetime TEXT, provider TEXT, "
                    + "using_fake_gps INTEGER, is_online INTEGER, app_close_time TEXT, app_resume_time TEXT, is_sync INTEGER, "
                    + "from_timer INTEGER, altitude REAL, speed REAL, accuracy REAL, used_satellite INTEGER, platform TEXT, "
                    + "app_status TEXT, battery_level INTEGER, battery_saving INTEGER, gps_enable INTEGER, data_enable INTEGER, "
                    + "connection_provider TEXT)"
    };

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in array order inside the transaction SQLiteOpenHelper opens for
        // onCreate; if any one fails, the whole creation is rolled back.
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * An open database to write to; callers close it after each write.
     */
    public SQLiteDatabase DB_Write_Manager() {
        // getWritableDatabase returns the same open instance on repeated calls until it is closed,
        // and on first use it can run onCreate.
        return getWritableDatabase();
    }

    /**
     * getReadableDatabase normally returns the same writable instance and only opens read-only
     * when the disk cannot be written.
     */
    public SQLiteDatabase DB_Read_Manger() {
        return getReadableDatabase();
    }
}
