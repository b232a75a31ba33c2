/*
 * Copies jobs into local SQLite tables and rebuilds them as Jobs objects, so job data can be read
 * back from the device. setJOB inserts or updates a job by id, then its start and end files by
 * uuid, then each destination by id, and replaces a destination's files and delivery receipts
 * whenever the incoming lists are non-empty. getJob finds a job by code, ignoring case, reloads
 * the same tables, and lays values from pending sync records from WolfHelper over the stored ones.
 * deleteJob removes a job and its child rows by job id. Every insert, update and delete is
 * followed by a close through DB_Write_Manager().
 */
package com.elvevel.fleet.wolf.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.DestinationFileUploads;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The type Db jobs.
 */
public class DB_Jobs extends DBHelper{

    /**
     * Held only so that getJob can pass it to the WolfHelper pending-sync lookups; database access
     * goes through the read and write methods inherited from DBHelper.
     */
    protected Context mContext;
    /**
     * Instantiates a new Db jobs.
     *
     * @param context the context
     */
    public DB_Jobs(Context context){
        // DBHelper receives the context first, since DB_Read_Manger() and DB_Write_Manager(), used
        // by every method here, are not declared in this class and come from the superclass.
        super(context);
        // Stored after the superclass is built; it is read only in getJob, when looking up pending
        // job, destination and receipt syncs.
        mContext = context;
    }
    /**
     * Set job java.lang.Boolean.
     *
     * @param jobs the jobs
     * @return the java.lang.Boolean
     */
    public Boolean setJOB(Jobs jobs) {
        // Everything runs inside one try. Any exception in a later step, such as a destination or
        // file write, makes the method return false, but rows written before it stay in the
        // tables, because each statement below is issued on its own.
        try {
            Log.d(WolfConstants.TAG, "Initial Insert to JOBS");
            Log.d(WolfConstants.TAG, "Job ID: " + jobs.getId());
            // Looks for an existing row to choose between insert and update. The id goes in
            // through %d, so a job with id 42 gives "SELECT * FROM jobs WHERE id=42"; getId() has
            // to return an integer type for this format to work.
            Cursor cursor_job = DB_Read_Manger().rawQuery(String.format("SELECT * FROM %s WHERE id=%d", "jobs", jobs.getId()), null);
            Log.d(WolfConstants.TAG, "cursor_job " + cursor_job.getCount());
            // A count of zero means the job is new, so a full row is inserted, id included.
            // Otherwise the matching row is updated, and every column except id is overwritten
            // with the object's current values, including any nulls.
            if (cursor_job.getCount() == 0) {
                ContentValues cv_jobs = new ContentValues();
                cv_jobs.put("id", jobs.getId());
                cv_jobs.put("name", jobs.getName());
                cv_jobs.put("description", jobs.getDescription());
                cv_jobs.put("created_at", jobs.getCreated_at());
                cv_jobs.put("updated_at", jobs.getUpdated_at());
                cv_jobs.put("created_by", jobs.getCreated_by());
                cv_jobs.put("updated_by", jobs.getUpdated_by());
                // Booleans are stored as 1 or 0; getJob turns them back into booleans by testing
                // for exactly 1.
                cv_jobs.put("is_deleted", jobs.is_deleted() ? 1 : 0);
                cv_jobs.put("deleted_at", jobs.getDeleted_at());
                cv_jobs.put("deleted_by", jobs.getDeleted_by());
                cv_jobs.put("type_id", jobs.getType_id());
                cv_jobs.put("no_of_copies", jobs.getNo_of_copies());
                cv_jobs.put("weight", jobs.getWeight());
                cv_jobs.put("start_at", jobs.getStart_at());
                cv_jobs.put("end_at", jobs.getEnd_at());
                cv_jobs.put("r_vehicle_model_id", jobs.getR_vehicle_model_id());
                cv_jobs.put("r_vehicle_id", jobs.getR_vehicle_id());
                cv_jobs.put("vehicle_model_id", jobs.getVehicle_model_id());
                cv_jobs.put("vehicle_id", jobs.getVehicle_id());
                cv_jobs.put("driver_id", jobs.getDriver_id());
                cv_jobs.put("operator_id", jobs.getOperator_id());
                cv_jobs.put("status", jobs.getStatus());
                cv_jobs.put("start_odometer", jobs.getStart_odometer());
                cv_jobs.put("end_odometer", jobs.getEnd_odometer());
                cv_jobs.put("code", jobs.getCode());
                cv_jobs.put("current_odometer", jobs.getCurrent_odometer());
                cv_jobs.put("is_synched", jobs.is_synched() ? 1 : 0);
                cv_jobs.put("started_by", jobs.getStarted_by());
                cv_jobs.put("end_by", jobs.getEnd_by());
                cv_jobs.put("started_by_url", jobs.getStarted_by_url());
                cv_jobs.put("end_by_url", jobs.getEnd_by_url());
                cv_jobs.put("started_by_localpath", jobs.getStarted_by_localpath());
                cv_jobs.put("end_by_localpath", jobs.getEnd_by_localpath());
                cv_jobs.put("started_by_mimetype", jobs.getStarted_by_mimetype());
                cv_jobs.put("end_by_mimetype", jobs.getEnd_by_mimetype());
                cv_jobs.put("plate_no", jobs.getPlate_no());
                cv_jobs.put("area", jobs.getArea());
                cv_jobs.put("is_commute", jobs.Is_commute() ? 1 : 0);
                cv_jobs.put("type_name", jobs.getType_name());
                cv_jobs.put("status_name", jobs.getStatus_name());
                cv_jobs.put("travel_type", jobs.getTravel_type());
                cv_jobs.put("branch", jobs.getBranch());
                cv_jobs.put("distance_traveled", jobs.getDistance_traveled());
                cv_jobs.put("is_gps_controlled", jobs.Is_gps_controlled() ? 1 : 0);
                cv_jobs.put("driver_name", jobs.getDriver_name());
                cv_jobs.put("helpers", jobs.getHelpers());
                cv_jobs.put("supervisorname", jobs.getSupervisorname());
                // The row id that insert returns is not used; success is judged only by the lack
                // of an exception.
                DB_Write_Manager().insert("jobs",null,cv_jobs);
                // The write manager is closed after each statement, and the next statement calls
                // DB_Write_Manager() again rather than keeping a reference.
                DB_Write_Manager().close();
                Log.d(WolfConstants.TAG, "JOBS Inserted to db");

            } else {
                // The update values carry no id, because id is the key in the WHERE clause below
                // and stays the same.
                ContentValues cv_jobs = new ContentValues();
                cv_jobs.put("name", jobs.getName());
                cv_jobs.put("description", jobs.getDescription());
                cv_jobs.put("created_at", jobs.getCreated_at());
                cv_jobs.put("updated_at", jobs.getUpdated_at());
                cv_jobs.put("created_by", jobs.getCreated_by());
                cv_jobs.put("updated_by", jobs.getUpdated_by());
                cv_jobs.put("is_deleted", jobs.is_deleted() ? 1 : 0);
                cv_jobs.put("deleted_at", jobs.getDeleted_at());
                cv_jobs.put("deleted_by", jobs.getDeleted_by());
                cv_jobs.put("type_id", jobs.getType_id());
                cv_jobs.put("no_of_copies", jobs.getNo_of_copies());
                cv_jobs.put("weight", jobs.getWeight());
                cv_jobs.put("start_at", jobs.getStart_at());
                cv_jobs.put("end_at", jobs.getEnd_at());
                cv_jobs.put("r_vehicle_model_id", jobs.getR_vehicle_model_id());
                cv_jobs.put("r_vehicle_id", jobs.getR_vehicle_id());
                cv_jobs.put("vehicle_model_id", jobs.getVehicle_model_id());
                cv_jobs.put("vehicle_id", jobs.getVehicle_id());
                cv_jobs.put("driver_id", jobs.getDriver_id());
                cv_jobs.put("operator_id", jobs.getOperator_id());
                cv_jobs.put("status", jobs.getStatus());
                cv_jobs.put("start_odometer", jobs.getStart_odometer());
                cv_jobs.put("end_odometer", jobs.getEnd_odometer());
                cv_jobs.put("code", jobs.getCode());
                cv_jobs.put("current_odometer", jobs.getCurrent_odometer());
                cv_jobs.put("is_synched", jobs.is_synched() ? 1 : 0);
                cv_jobs.put("started_by", jobs.getStarted_by());
                cv_jobs.put("end_by", jobs.getEnd_by());
                cv_jobs.put("started_by_url", jobs.getStarted_by_url());
                cv_jobs.put("end_by_url", jobs.getEnd_by_url());
                cv_jobs.put("started_by_localpath", jobs.getStarted_by_localpath());
                cv_jobs.put("end_by_localpath", jobs.getEnd_by_localpath());
                cv_jobs.put("started_by_mimetype", jobs.getStarted_by_mimetype());
                cv_jobs.put("end_by_mimetype", jobs.getEnd_by_mimetype());
                cv_jobs.put("plate_no", jobs.getPlate_no());
                cv_jobs.put("area", jobs.getArea());
                cv_jobs.put("is_commute", jobs.Is_commute() ? 1 : 0);
                cv_jobs.put("type_name", jobs.getType_name());
                cv_jobs.put("status_name", jobs.getStatus_name());
                cv_jobs.put("travel_type", jobs.getTravel_type());
                cv_jobs.put("branch", jobs.getBranch());
                cv_jobs.put("distance_traveled", jobs.getDistance_traveled());
                cv_jobs.put("is_gps_controlled", jobs.Is_gps_controlled() ? 1 : 0);
                cv_jobs.put("driver_name", jobs.getDriver_name());
                cv_jobs.put("helpers", jobs.getHelpers());
                cv_jobs.put("supervisorname", jobs.getSupervisorname());
                // The id is bound as a string argument here, while the lookup above formats it
                // into the SQL as a number; both refer to the same job row.
                DB_Write_Manager().update("jobs", cv_jobs, "id = ?", new String[]{String.valueOf(jobs.getId())});
                DB_Write_Manager().close();
                Log.d(WolfConstants.TAG, "Job updated to db");

            }
            // The lookup cursor is used only for its row count and is closed once the job row has
            // been written.
            cursor_job.close();

            // The start-file list must not be null: a null list throws inside the try, and the
            // method returns false after the job row has already been stored. An empty list skips
            // this step and leaves any stored start files alone.
            if (jobs.getStartJobFiles().size() > 0) {
                for (Jobs.StartJobFiles files : jobs.getStartJobFiles()) {
                    // Start files are keyed by uuid, not by id as jobs and destinations are, and
                    // the uuid is passed as a bound argument instead of being formatted into the
                    // SQL.
                    Cursor startJobFiles = DB_Read_Manger().rawQuery("SELECT * FROM start_job_files WHERE uuid=?", new String[]{String.valueOf(files.getUuid())});
                    // A new uuid is inserted. A known uuid is updated with the same nine columns,
                    // uuid and job_id among them, so a file that now reports a different job_id
                    // moves to that job.
                    if (startJobFiles.getCount() == 0) {
                        ContentValues cv_start_job_files = new ContentValues();
                        cv_start_job_files.put("uuid", files.getUuid());
                        cv_start_job_files.put("file_name", files.getFile_name());
                        cv_start_job_files.put("file_originalname", files.getFile_originalname());
                        cv_start_job_files.put("file_size", files.getFile_size());
                        cv_start_job_files.put("file_url", files.getFile_url());
                        cv_start_job_files.put("file_thumbnail_url", files.getFile_thumbnail_url());
                        cv_start_job_files.put("file_type", files.getFile_type());
                        cv_start_job_files.put("file_mimetype", files.getFile_mimetype());
                        cv_start_job_files.put("job_id", files.getJob_id());
                        // Start files are written file by file; there is no delete here, so stored
                        // files whose uuid is missing from the incoming list stay in place.
                        DB_Write_Manager().insert("start_job_files", null, cv_start_job_files);
                        DB_Write_Manager().close();
                        Log.d(WolfConstants.TAG, "StartJobFiles saved to db");
                    } else {
                        ContentValues cv_start_job_files = new ContentValues();
                        cv_start_job_files.put("uuid", files.getUuid());
                        cv_start_job_files.put("file_name", files.getFile_name());
                        cv_start_job_files.put("file_originalname", files.getFile_originalname());
                        cv_start_job_files.put("file_size", files.getFile_size());
                        cv_start_job_files.put("file_url", files.getFile_url());
                        cv_start_job_files.put("file_thumbnail_url", files.getFile_thumbnail_url());
                        cv_start_job_files.put("file_type", files.getFile_type());
                        cv_start_job_files.put("file_mimetype", files.getFile_mimetype());
                        cv_start_job_files.put("job_id", files.getJob_id());
                        // The update matches on uuid and also writes uuid back with the same
                        // value, so the row keeps its key.
                        DB_Write_Manager().update("start_job_files", cv_start_job_files, "uuid = ?", new String[]{String.valueOf(files.getUuid())});
                        DB_Write_Manager().close();
                        Log.d(WolfConstants.TAG, "StartJobFiles updated to db");
                    }
                    // Each file's lookup cursor is closed before the next file is checked, so only
                    // one lookup cursor is open at a time.
                    startJobFiles.close();
                }
            }

            // End files follow the same rules as start files: they must not be null, they are
            // matched by uuid, an existing uuid is updated and a new one inserted, and nothing
            // stored is removed.
            if (jobs.getEndJobFiles().size() > 0) {
                for (Jobs.EndJobFiles files : jobs.getEndJobFiles()) {
                    // The lookup goes to end_job_files, so the same uuid can appear in both
                    // start_job_files and end_job_files without either replacing the other.
                    Cursor endJobFiles = DB_Read_Manger().rawQuery("SELECT * FROM end_job_files WHERE uuid=?", new String[]{String.valueOf(files.getUuid())});
                    if (endJobFiles.getCount() == 0) {
                        ContentValues cv_end_job_files = new ContentValues();
                        cv_end_job_files.put("uuid", files.getUuid());
                        cv_end_job_files.put("file_name", files.getFile_name());
                        cv_end_job_files.put("file_originalname", files.getFile_originalname());
                        cv_end_job_files.put("file_size", files.getFile_size());
                        cv_end_job_files.put("file_url", files.getFile_url());
                        cv_end_job_files.put("file_thumbnail_url", files.getFile_thumbnail_url());
                        cv_end_job_files.put("file_type", files.getFile_type());
                        cv_end_job_files.put("file_mimetype", files.getFile_mimetype());
                        cv_end_job_files.put("job_id", files.getJob_id());
                        // Like start files, this inserts and never deletes, so the end-file table
                        // only grows or changes for the uuids it receives.
                        DB_Write_Manager().insert("end_job_files", null, cv_end_job_files);
                        DB_Write_Manager().close();
                        Log.d(WolfConstants.TAG, "EndJobFiles saved to db");
                    } else {
                        ContentValues cv_end_job_files = new ContentValues();
                        cv_end_job_files.put("uuid", files.getUuid());
                        cv_end_job_files.put("file_name", files.getFile_name());
                        cv_end_job_files.put("file_originalname", files.getFile_originalname());
                        cv_end_job_files.put("file_size", files.getFile_size());
                        cv_end_job_files.put("file_url", files.getFile_url());
                        cv_end_job_files.put("file_thumbnail_url", files.getFile_thumbnail_url());
                        cv_end_job_files.put("file_type", files.getFile_type());
                        cv_end_job_files.put("file_mimetype", files.getFile_mimetype());
                        cv_end_job_files.put("job_id", files.getJob_id());
                        DB_Write_Manager().update("end_job_files", cv_end_job_files, "uuid = ?", new String[]{String.valueOf(files.getUuid())});
                        DB_Write_Manager().close();
                        Log.d(WolfConstants.TAG, "EndJobFiles updated to db");
                    }
                    endJobFiles.close();
                }
            }

            // Destinations are saved only after the job and its files. A null destination list
            // throws and returns false, and an empty list leaves stored destinations as they are.
            if (jobs.getDestinations().size() > 0) {

                for (Destinations destinations : jobs.getDestinations()) {

                    // The check matches by destination id alone, not by job id, so a destination
                    // id already stored under another job is updated, and its job_id is rewritten
                    // from the incoming object.
                    Cursor cursor_dest = DB_Read_Manger().rawQuery(String.format("SELECT * FROM %s WHERE id=%d", "destinations", destinations.getId()), null);
                    // Zero rows means a new destination, which is inserted with its id; otherwise
                    // every column except id is updated, as for jobs.
                    if (cursor_dest.getCount() == 0) {
                        ContentValues cv_dest = new ContentValues();
                        cv_dest.put("id", destinations.getId());
                        cv_dest.put("job_id", destinations.getJob_id());
                        cv_dest.put("name", destinations.getName());
                        cv_dest.put("description", destinations.getDescription());
                        cv_dest.put("pick_up_address", destinations.getPick_up_address());
                        cv_dest.put("pick_up_place_id", destinations.getPick_up_place_id());
                        cv_dest.put("pick_up_lat", destinations.getPick_up_lat());
                        cv_dest.put("pick_up_lng", destinations.getPick_up_lng());
                        cv_dest.put("drop_off_address", destinations.getDrop_off_address());
                        cv_dest.put("drop_off_place_id", destinations.getDrop_off_place_id());
                        cv_dest.put("drop_off_lat", destinations.getDrop_off_lat());
                        cv_dest.put("drop_off_lng", destinations.getDrop_off_lng());
                        cv_dest.put("scheduled_at", destinations.getScheduled_at());
                        cv_dest.put("actual_end_at", destinations.getActual_end_at());
                        cv_dest.put("actual_departure", destinations.getActual_departure());
                        cv_dest.put("created_at", destinations.getCreated_at());
                        cv_dest.put("updated_at", destinations.getUpdated_at());
                        cv_dest.put("created_by", destinations.getCreated_by());
                        cv_dest.put("updated_by", destinations.getUpdated_by());
                        cv_dest.put("is_deleted", destinations.is_deleted() ? 1 : 0);
                        cv_dest.put("deleted_at", destinations.getDeleted_at());
                        cv_dest.put("deleted_by", destinations.getDeleted_by());
                        cv_dest.put("status", destinations.getStatus());
                        cv_dest.put("odometer", destinations.getOdometer());
                        cv_dest.put("remarks", destinations.getRemarks());
                        cv_dest.put("is_synched", destinations.is_synched() ? 1 : 0);
                        cv_dest.put("no_of_copies", destinations.getNo_of_copies());
                        cv_dest.put("request_type", destinations.getRequest_type());
                        cv_dest.put("start_odometer", destinations.getStart_odometer());
                        cv_dest.put("end_odometer", destinations.getEnd_odometer());
                        cv_dest.put("distance_traveled", destinations.getDistance_traveled());
                        cv_dest.put("request_type_name", destinations.getRequest_type_name());
                        cv_dest.put("status_name", destinations.getStatus_name());
                        cv_dest.put("receiver_name", destinations.getReceiver_name());
                        cv_dest.put("receiver_image_url", destinations.getReceiver_imager_url());
                        // Destination columns mirror the ones getJob reads back, so adding a
                        // column means changing the insert, the update and the reader together.
                        DB_Write_Manager().insert("destinations", null, cv_dest);
                        DB_Write_Manager().close();
                        Log.d(WolfConstants.TAG, "Destination Inserted to db");

                    } else {
                        // The id stays out of the values because it is the WHERE key of the update
                        // below.
                        ContentValues cv_dest = new ContentValues();
                        cv_dest.put("job_id", destinations.getJob_id());
                        cv_dest.put("name", destinations.getName());
                        cv_dest.put("description", destinations.getDescription());
                        cv_dest.put("pick_up_address", destinations.getPick_up_address());
                        cv_dest.put("pick_up_place_id", destinations.getPick_up_place_id());
                        cv_dest.put("pick_up_lat", destinations.getPick_up_lat());
                        cv_dest.put("pick_up_lng", destinations.getPick_up_lng());
                        cv_dest.put("drop_off_address", destinations.getDrop_off_address());
                        cv_dest.put("drop_off_place_id", destinations.getDrop_off_place_id());
                        cv_dest.put("drop_off_lat", destinations.getDrop_off_lat());
                        cv_dest.put("drop_off_lng", destinations.getDrop_off_lng());
                        cv_dest.put("scheduled_at", destinations.getScheduled_at());
                        cv_dest.put("actual_end_at", destinations.getActual_end_at());
                        cv_dest.put("actual_departure", destinations.getActual_departure());
                        cv_dest.put("created_at", destinations.getCreated_at());
                        cv_dest.put("updated_at", destinations.getUpdated_at());
                        cv_dest.put("created_by", destinations.getCreated_by());
                        cv_dest.put("updated_by", destinations.getUpdated_by());
                        cv_dest.put("is_deleted", destinations.is_deleted() ? 1 : 0);
                        cv_dest.put("deleted_at", destinations.getDeleted_at());
                        cv_dest.put("deleted_by", destinations.getDeleted_by());
                        cv_dest.put("status", destinations.getStatus());
                        cv_dest.put("odometer", destinations.getOdometer());
                        cv_dest.put("remarks", destinations.getRemarks());
                        cv_dest.put("is_synched", destinations.is_synched() ? 1 : 0);
                        cv_dest.put("no_of_copies", destinations.getNo_of_copies());
                        cv_dest.put("request_type", destinations.getRequest_type());
                        cv_dest.put("start_odometer", destinations.getStart_odometer());
                        cv_dest.put("end_odometer", destinations.getEnd_odometer());
                        cv_dest.put("distance_traveled", destinations.getDistance_traveled());
                        cv_dest.put("request_type_name", destinations.getRequest_type_name());
                        cv_dest.put("status_name", destinations.getStatus_name());
                        cv_dest.put("receiver_name", destinations.getReceiver_name());
                        cv_dest.put("receiver_image_url", destinations.getReceiver_imager_url());
                        // The id is bound as a string here, while the existence check above
                        // formats it with %d.
                        DB_Write_Manager().update("destinations", cv_dest, "id = ?", new String[]{String.valueOf(destinations.getId())});
                        DB_Write_Manager().close();
                        Log.d(WolfConstants.TAG, "Destination updated to db");
                    }
                    // This destination's cursor is closed before its files and receipts are
                    // written.
                    cursor_dest.close();

                    // Files are handled as a full replacement: when the incoming list has at least
                    // one entry, all stored rows for this job and destination pair are deleted and
                    // the list is inserted again. Three stored files and two incoming ones leave
                    // two rows. A null or empty list leaves stored files untouched.
                    if (destinations.getFiles() != null && destinations.getFiles().size() > 0) {
                        // The delete uses the parent job and destination ids, while each inserted
                        // row takes job_id and destination_id from its own upload object. The rows
                        // match this delete, and getJob's query, only when those values equal the
                        // parent's.
                        DB_Write_Manager().delete("files", "job_id=? and destination_id=?", new String[]{String.valueOf(jobs.getId()), String.valueOf(destinations.getId())});
                        DB_Write_Manager().close();
                        // Each upload is inserted with its own id, since the delete above has
                        // already cleared the earlier rows for this pair.
                        for (DestinationFileUploads fileUpload : destinations.getFiles()) {
                            ContentValues cv_destination_file = new ContentValues();
                            cv_destination_file.put("id", fileUpload.getId());
                            cv_destination_file.put("uuid", fileUpload.getUuid());
                            cv_destination_file.put("name", fileUpload.getName());
                            cv_destination_file.put("originalname", fileUpload.getOriginalname());
                            cv_destination_file.put("filename", fileUpload.getFilename());
                            cv_destination_file.put("size", fileUpload.getSize());
                            cv_destination_file.put("url", fileUpload.getUrl());
                            cv_destination_file.put("thumbnail_url", fileUpload.getThumbnail_url());
                            cv_destination_file.put("mimetype", fileUpload.getMimetype());
                            cv_destination_file.put("type", fileUpload.getType());
                            cv_destination_file.put("destination_id", fileUpload.getDestination_id());
                            cv_destination_file.put("job_id", fileUpload.getJob_id());
                            // Rows are inserted one by one with a close after each, in list order;
                            // the files query in getJob has no ORDER BY, so read order is whatever
                            // SQLite returns.
                            DB_Write_Manager().insert("files", null, cv_destination_file);
                            DB_Write_Manager().close();
                            Log.d(WolfConstants.TAG, "Destination file Inserted to db");
                        }
                    }

                    // Receipts are also replaced in full, but keyed only by destination id in
                    // job_dest_id. A non-empty list clears every receipt for this destination and
                    // inserts the new ones; a null or empty list keeps what is stored.
                    if (destinations.getDeliveryReceipts() != null && destinations.getDeliveryReceipts().size() > 0) {
                        DB_Write_Manager().delete("delivery_receipts", "job_dest_id=?", new String[]{String.valueOf(destinations.getId())});
                        DB_Write_Manager().close();
                        // Each receipt writes its own job_dest_id from getJob_dest_id(), so
                        // getJob's query only finds it again when that value equals the
                        // destination id used in the delete above.
                        for (Destinations.DeliveryReciepts deliver : destinations.getDeliveryReceipts()) {
                            ContentValues cv_delivery_receipts = new ContentValues();
                            cv_delivery_receipts.put("job_dest_id", deliver.getJob_dest_id());
                            cv_delivery_receipts.put("delivery_id", deliver.getDelivery_id());
                            cv_delivery_receipts.put("tracking_no", deliver.getTracking_no());
                            cv_delivery_receipts.put("school_code", deliver.getSchool_code());
                            cv_delivery_receipts.put("school_name", deliver.getSchool_name());
                            cv_delivery_receipts.put("status_completed", deliver.getStatus_completed());
                            cv_delivery_receipts.put("created_at", deliver.getCreated_at());
                            cv_delivery_receipts.put("delivery_status", deliver.getDelivery_status());
                            cv_delivery_receipts.put("quantity", deliver.getQuantity());
                            cv_delivery_receipts.put("remarks", deliver.getRemarks());
                            // There is no uniqueness check on receipts, so the delete before this
                            // loop is what keeps repeat saves from adding the same receipts twice.
                            DB_Write_Manager().insert("delivery_receipts", null, cv_delivery_receipts);
                            DB_Write_Manager().close();
                            Log.d(WolfConstants.TAG, "Delivery receipts Inserted to db");
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The failure is logged together with the exception's text; the caller sees only false
            // and can't tell which step failed.
            Log.d(WolfConstants.TAG,"[ERROR][setJob]|-> " + e.toString());
            return false;
        }
        // Reached only when no step threw, including the case where the job had no files or
        // destinations to write.
        return true;
    }
    /**
     * Get a job by its code.
     *
     * @param code the code
     * @return the job
     */
    public Jobs getJob(String code){
        // Any exception while reading or parsing pending-sync JSON makes the method return null,
        // the same result as an unknown code.
        try {
            // COLLATE NOCASE makes the code match without regard to case, so "ab12" finds a row
            // stored as "AB12". If several rows match, only the first one the cursor returns is
            // used.
            String selectJob = "SELECT * FROM jobs WHERE code=? COLLATE NOCASE";
            // String.valueOf turns a null code into the text "null", so a null argument searches
            // for that literal instead of throwing.
            Cursor cursorJobs = DB_Read_Manger().rawQuery(selectJob,new String[]{String.valueOf(code)});
            // With no matching row the block is skipped, the cursor is closed further down, and
            // null is returned.
            if (cursorJobs != null && cursorJobs.moveToFirst()) {
                Jobs jobs = new Jobs();
                // Each column is found by name through getColumnIndex, so the column names here
                // must match those written in setJOB.
                jobs.setId(cursorJobs.getInt(cursorJobs.getColumnIndex("id")));
                jobs.setName(cursorJobs.getString(cursorJobs.getColumnIndex("name")));
                jobs.setDescription(cursorJobs.getString(cursorJobs.getColumnIndex("description")));
                jobs.setCreated_at(cursorJobs.getString(cursorJobs.getColumnIndex("created_at")));
                jobs.setUpdated_at(cursorJobs.getString(cursorJobs.getColumnIndex("updated_at")));
                jobs.setCreated_by(cursorJobs.getString(cursorJobs.getColumnIndex("created_by")));
                jobs.setUpdated_by(cursorJobs.getString(cursorJobs.getColumnIndex("updated_by")));
                // Only a stored 1 gives true. A 0, or a NULL column read through getInt as 0,
                // gives false.
                jobs.setIs_deleted(cursorJobs.getInt(cursorJobs.getColumnIndex("is_deleted")) == 1 ? true : false);
                jobs.setDeleted_at(cursorJobs.getString(cursorJobs.getColumnIndex("deleted_at")));
                jobs.setDeleted_by(cursorJobs.getInt(cursorJobs.getColumnIndex("deleted_by")));
                jobs.setType_id(cursorJobs.getInt(cursorJobs.getColumnIndex("type_id")));
                jobs.setNo_of_copies(cursorJobs.getInt(cursorJobs.getColumnIndex("no_of_copies")));
                // Weight and the odometer columns are read as doubles, matching the numeric values
                // that setJOB stores.
                jobs.setWeight(cursorJobs.getDouble(cursorJobs.getColumnIndex("weight")));
                jobs.setStart_at(cursorJobs.getString(cursorJobs.getColumnIndex("start_at")));
                jobs.setEnd_at(cursorJobs.getString(cursorJobs.getColumnIndex("end_at")));
                jobs.setR_vehicle_model_id(cursorJobs.getInt(cursorJobs.getColumnIndex("r_vehicle_model_id")));
                jobs.setR_vehicle_id(cursorJobs.getInt(cursorJobs.getColumnIndex("r_vehicle_id")));
                jobs.setVehicle_model_id(cursorJobs.getInt(cursorJobs.getColumnIndex("vehicle_model_id")));
                jobs.setVehicle_id(cursorJobs.getInt(cursorJobs.getColumnIndex("vehicle_id")));
                jobs.setDriver_id(cursorJobs.getInt(cursorJobs.getColumnIndex("driver_id")));
                jobs.setOperator_id(cursorJobs.getInt(cursorJobs.getColumnIndex("operator_id")));
                jobs.setStatus(cursorJobs.getInt(cursorJobs.getColumnIndex("status")));
                jobs.setStart_odometer(cursorJobs.getDouble(cursorJobs.getColumnIndex("start_odometer")));
                jobs.setEnd_odometer(cursorJobs.getDouble(cursorJobs.getColumnIndex("end_odometer")));
                jobs.setCode(cursorJobs.getString(cursorJobs.getColumnIndex("code")));
                jobs.setCurrent_odometer(cursorJobs.getDouble(cursorJobs.getColumnIndex("current_odometer")));
                jobs.setIs_synched(cursorJobs.getInt(cursorJobs.getColumnIndex("is_synched")) == 1 ? true : false);
                jobs.setStarted_by(cursorJobs.getString(cursorJobs.getColumnIndex("started_by")));
                jobs.setEnd_by(cursorJobs.getString(cursorJobs.getColumnIndex("end_by")));
                jobs.setStarted_by_url(cursorJobs.getString(cursorJobs.getColumnIndex("started_by_url")));
                jobs.setEnd_by_url(cursorJobs.getString(cursorJobs.getColumnIndex("end_by_url")));
                jobs.setStarted_by_localpath(cursorJobs.getString(cursorJobs.getColumnIndex("started_by_localpath")));
                jobs.setEnd_by_localpath(cursorJobs.getString(cursorJobs.getColumnIndex("end_by_localpath")));
                jobs.setStarted_by_mimetype(cursorJobs.getString(cursorJobs.getColumnIndex("started_by_mimetype")));
                jobs.setEnd_by_mimetype(cursorJobs.getString(cursorJobs.getColumnIndex("end_by_mimetype")));
                jobs.setPlate_no(cursorJobs.getString(cursorJobs.getColumnIndex("plate_no")));
                jobs.setArea(cursorJobs.getString(cursorJobs.getColumnIndex("area")));
                jobs.set_commute(cursorJobs.getInt(cursorJobs.getColumnIndex("is_commute")) == 1 ? true : false);
                jobs.setType_name(cursorJobs.getString(cursorJobs.getColumnIndex("type_name")));
                jobs.setStatus_name(cursorJobs.getString(cursorJobs.getColumnIndex("status_name")));
                jobs.setTravel_type(cursorJobs.getString(cursorJobs.getColumnIndex("travel_type")));
                jobs.setBranch(cursorJobs.getString(cursorJobs.getColumnIndex("branch")));
                jobs.setDistance_traveled(cursorJobs.getDouble(cursorJobs.getColumnIndex("distance_traveled")));
                jobs.setIs_gps_controlled(cursorJobs.getInt(cursorJobs.getColumnIndex("is_gps_controlled")) == 1 ? true : false);
                jobs.setDriver_name(cursorJobs.getString(cursorJobs.getColumnIndex("driver_name")));
                jobs.setHelpers(cursorJobs.getString(cursorJobs.getColumnIndex("helpers")));
                jobs.setSupervisorname(cursorJobs.getString(cursorJobs.getColumnIndex("supervisorname")));

                // Start files are selected by this job's id, formatted straight into the SQL; for
                // id 42 the query ends with "job_id=42".
                String startJobFiles_SELECT = String.format("SELECT * FROM %s WHERE job_id=%s","start_job_files",jobs.getId());
                Cursor cursorStartJobFiles = DB_Read_Manger().rawQuery(startJobFiles_SELECT,null);
                ArrayList<Jobs.StartJobFiles> startJobFiles = new ArrayList<Jobs.StartJobFiles>();
                // No rows leaves an empty list, not null, so the object returned always has a list
                // here that callers can take the size of.
                if (cursorStartJobFiles != null && cursorStartJobFiles.moveToFirst()) {
                    do {
                        Jobs.StartJobFiles start = new Jobs.StartJobFiles();
                        start.setUuid(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("uuid")));
                        start.setJob_id(cursorStartJobFiles.getInt(cursorStartJobFiles.getColumnIndex("job_id")));
                        start.setFile_name(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("file_name")));
                        start.setFile_originalname(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("file_originalname")));
                        start.setFile_size(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("file_size")));
                        start.setFile_url(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("file_url")));
                        start.setFile_thumbnail_url(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("file_thumbnail_url")));
                        start.setFile_type(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("file_type")));
                        start.setFile_mimetype(cursorStartJobFiles.getString(cursorStartJobFiles.getColumnIndex("file_mimetype")));
                        startJobFiles.add(start);
                    } while (cursorStartJobFiles.moveToNext());
                }
                // The cursor is closed before the list is attached, and the list is set even when
                // empty.
                cursorStartJobFiles.close();
                jobs.setStartJobFiles(startJobFiles);

                // End files are loaded the same way from end_job_files, so a job with none gets an
                // empty list.
                String endJobFiles_SELECT = String.format("SELECT * FROM %s WHERE job_id=%s","end_job_files",jobs.getId());
                Cursor cursorEndJobFiles = DB_Read_Manger().rawQuery(endJobFiles_SELECT,null);
                ArrayList<Jobs.EndJobFiles> endJobFiles = new ArrayList<Jobs.EndJobFiles>();
                if (cursorEndJobFiles != null && cursorEndJobFiles.moveToFirst()) {
                    do {
                        Jobs.EndJobFiles end = new Jobs.EndJobFiles();
                        end.setUuid(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("uuid")));
                        end.setJob_id(cursorEndJobFiles.getInt(cursorEndJobFiles.getColumnIndex("job_id")));
                        end.setFile_name(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("file_name")));
                        end.setFile_originalname(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("file_originalname")));
                        end.setFile_size(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("file_size")));
                        end.setFile_url(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("file_url")));
                        end.setFile_thumbnail_url(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("file_thumbnail_url")));
                        end.setFile_type(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("file_type")));
                        end.setFile_mimetype(cursorEndJobFiles.getString(cursorEndJobFiles.getColumnIndex("file_mimetype")));
                        endJobFiles.add(end);
                    } while (cursorEndJobFiles.moveToNext());
                }
                // Closed before the pending-sync overlays, which make no queries of their own
                // here.
                cursorEndJobFiles.close();
                jobs.setEndJobFiles(endJobFiles);

                // The pending record for status 6 is fetched twice, once to test and once to use.
                // When it exists, the job is marked unsynced, set to status 6, and its current and
                // start odometers both take the record's odometer, for example "1520.5" giving
                // 1520.5 in each.
                if (WolfHelper.getPendingJobSync(mContext, jobs, 6) != null) {
                    String pending = WolfHelper.getPendingJobSync(mContext, jobs, 6);
                    Log.d(WolfConstants.TAG, "[HAS PENDING JOB SYNC 6]" + pending);
                    JSONObject json = new JSONObject(pending);
                    jobs.setIs_synched(false);
                    jobs.setStatus(6);
                    // The odometer is read as a string and parsed, so a value that is not a number
                    // throws NumberFormatException and the whole call returns null.
                    jobs.setCurrent_odometer(Double.parseDouble(json.getString("odometer")));
                    jobs.setStart_odometer(Double.parseDouble(json.getString("odometer")));
                    // started_by comes from the pending record, replacing the value stored in the
                    // jobs table.
                    jobs.setStarted_by(json.getString("started_by"));
                }

                // Checked after status 6, so when both records exist the job ends at status 7 with
                // the current odometer from this record, while the start odometer set from the
                // status 6 record stays.
                if (WolfHelper.getPendingJobSync(mContext, jobs, 7) != null) {
                    String pending = WolfHelper.getPendingJobSync(mContext, jobs, 7);
                    Log.d(WolfConstants.TAG, "[HAS PENDING JOB SYNC 7]" + pending);
                    JSONObject json = new JSONObject(pending);
                    jobs.setIs_synched(false);
                    jobs.setStatus(7);
                    jobs.setCurrent_odometer(Double.parseDouble(json.getString("odometer")));
                    // The same odometer value fills both the current and end odometers, so they
                    // are equal after this overlay.
                    jobs.setEnd_odometer(Double.parseDouble(json.getString("odometer")));
                    // The end_by value is taken from the record's "started_by" key, as this
                    // record's layout stands.
                    jobs.setEnd_by(json.getString("started_by"));


                }


                // Destinations are selected by job id with no ORDER BY, so their order in the list
                // is the order SQLite returns.
                String selectDest = String.format("SELECT * FROM %s WHERE job_id=%s","destinations",jobs.getId());
                Cursor cursorDest = DB_Read_Manger().rawQuery(selectDest,null);
                ArrayList<Destinations> destinations = new ArrayList<Destinations>();
                if (cursorDest != null && cursorDest.moveToFirst()) {
                    do {
                        Destinations dest = new Destinations();
                        dest.setId(cursorDest.getInt(cursorDest.getColumnIndex("id")));
                        dest.setJob_id(cursorDest.getInt(cursorDest.getColumnIndex("job_id")));
                        dest.setName(cursorDest.getString(cursorDest.getColumnIndex("name")));
                        dest.setDescription(cursorDest.getString(cursorDest.getColumnIndex("description")));
                        dest.setPick_up_address(cursorDest.getString(cursorDest.getColumnIndex("pick_up_address")));
                        dest.setPick_up_place_id(cursorDest.getString(cursorDest.getColumnIndex("pick_up_place_id")));
                        dest.setPick_up_lat(cursorDest.getDouble(cursorDest.getColumnIndex("pick_up_lat")));
                        dest.setPick_up_lng(cursorDest.getDouble(cursorDest.getColumnIndex("pick_up_lng")));
                        dest.setDrop_off_address(cursorDest.getString(cursorDest.getColumnIndex("drop_off_address")));
                        dest.setDrop_off_place_id(cursorDest.getString(cursorDest.getColumnIndex("drop_off_place_id")));
                        dest.setDrop_off_lat(cursorDest.getDouble(cursorDest.getColumnIndex("drop_off_lat")));
                        dest.setDrop_off_lng(cursorDest.getDouble(cursorDest.getColumnIndex("drop_off_lng")));
                        dest.setScheduled_at(cursorDest.getString(cursorDest.getColumnIndex("scheduled_at")));
                        dest.setActual_end_at(cursorDest.getString(cursorDest.getColumnIndex("actual_end_at")));
                        dest.setActual_departure(cursorDest.getString(cursorDest.getColumnIndex("actual_departure")));
                        dest.setCreated_at(cursorDest.getString(cursorDest.getColumnIndex("created_at")));
                        dest.setUpdated_at(cursorDest.getString(cursorDest.getColumnIndex("updated_at")));
                        dest.setCreated_by(cursorDest.getString(cursorDest.getColumnIndex("created_by")));
                        dest.setUpdated_by(cursorDest.getString(cursorDest.getColumnIndex("updated_by")));
                        // Gives the same result as the ternary tests above: true only for a stored
                        // 1.
                        dest.setIs_deleted(cursorDest.getInt(cursorDest.getColumnIndex("is_deleted")) == 1);
                        dest.setDeleted_at(cursorDest.getString(cursorDest.getColumnIndex("deleted_at")));
                        dest.setDeleted_by(cursorDest.getInt(cursorDest.getColumnIndex("deleted_by")));
                        dest.setStatus(cursorDest.getInt(cursorDest.getColumnIndex("status")));
                        // The destination odometer is read as an int, so any fraction in the
                        // stored value is dropped.
                        dest.setOdometer(cursorDest.getInt(cursorDest.getColumnIndex("odometer")));
                        dest.setRemarks(cursorDest.getString(cursorDest.getColumnIndex("remarks")));
                        dest.setIs_synched(cursorDest.getInt(cursorDest.getColumnIndex("is_synched")) == 1 ? true : false);
                        dest.setNo_of_copies(cursorDest.getInt(cursorDest.getColumnIndex("no_of_copies")));
                        dest.setRequest_type(cursorDest.getString(cursorDest.getColumnIndex("request_type")));
                        dest.setStart_odometer(cursorDest.getDouble(cursorDest.getColumnIndex("start_odometer")));
                        dest.setEnd_odometer(cursorDest.getDouble(cursorDest.getColumnIndex("end_odometer")));
                        dest.setDistance_traveled(cursorDest.getDouble(cursorDest.getColumnIndex("distance_traveled")));
                        dest.setRequest_type_name(cursorDest.getString(cursorDest.getColumnIndex("request_type_name")));
                        dest.setStatus_name(cursorDest.getString(cursorDest.getColumnIndex("status_name")));
                        dest.setReceiver_name(cursorDest.getString(cursorDest.getColumnIndex("receiver_name")));
                        dest.setReceiver_imager_url(cursorDest.getString(cursorDest.getColumnIndex("receiver_image_url")));

                        // An auto-arrive record pending for this destination marks it unsynced
                        // with status 6.
                        if (WolfHelper.getPendingAutoArriveSync(mContext, dest) != null) {
                            dest.setIs_synched(false);
                            dest.setStatus(6);
                        }

                        // Checked after the auto-arrive test, so when both are pending the
                        // destination ends with status 1.
                        if (WolfHelper.getPendingAutoDepartSync(mContext, dest) != null) {
                            dest.setIs_synched(false);
                            dest.setStatus(1);
                        }

                        // Pending destination details set remarks and odometer and also overwrite
                        // the job's current odometer. With several destinations, the last one in
                        // cursor order that has pending details sets the job value, over the
                        // status 6 and 7 overlays above.
                        if (WolfHelper.getPendingDestinationDetailsSync(mContext, dest) != null) {
                            String pending = WolfHelper.getPendingDestinationDetailsSync(mContext, dest);
                            JSONObject json = new JSONObject(pending);
                            dest.setIs_synched(false);
                            // The job's odometer keeps the fraction, while the destination's value
                            // on the next line drops it.
                            jobs.setCurrent_odometer(Double.parseDouble(json.getString("odometer")));
                            // The destination odometer is a whole number: the same string is
                            // parsed as a double and its fraction dropped, so "1234.5" gives 1234.
                            dest.setOdometer((int) Double.parseDouble(json.getString("odometer")));
                            // getString throws when the pending record has no "remarks" key, which
                            // ends the whole call with null.
                            dest.setRemarks(json.getString("remarks"));
                        }

                        // Files are matched on both destination id and job id, the same pair
                        // setJOB deletes by before inserting.
                        String selectDestinationFiles = String.format("SELECT * FROM %s WHERE destination_id=%s and job_id=%s", "files", dest.getId(), jobs.getId());
                        Cursor cursorDestinationFiles = DB_Read_Manger().rawQuery(selectDestinationFiles, null);
                        ArrayList<DestinationFileUploads> destinationFileUploads = new ArrayList<DestinationFileUploads>();
                        if (cursorDestinationFiles != null && cursorDestinationFiles.moveToFirst()) {
                            do {
                                DestinationFileUploads destFiles = new DestinationFileUploads();
                                destFiles.setId(cursorDestinationFiles.getInt(cursorDestinationFiles.getColumnIndex("id")));
                                destFiles.setUuid(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("uuid")));
                                destFiles.setName(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("name")));
                                destFiles.setOriginalname(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("originalname")));
                                destFiles.setFilename(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("filename")));
                                destFiles.setSize(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("size")));
                                destFiles.setUrl(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("url")));
                                destFiles.setThumbnail_url(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("thumbnail_url")));
                                destFiles.setMimetype(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("mimetype")));
                                destFiles.setType(cursorDestinationFiles.getString(cursorDestinationFiles.getColumnIndex("type")));
                                destFiles.setDestination_id(cursorDestinationFiles.getInt(cursorDestinationFiles.getColumnIndex("destination_id")));
                                destFiles.setJob_id(cursorDestinationFiles.getInt(cursorDestinationFiles.getColumnIndex("job_id")));
                                destinationFileUploads.add(destFiles);
                            } while (cursorDestinationFiles.moveToNext());
                        }
                        // Closed before the list is set; a destination with no files gets an empty
                        // list.
                        cursorDestinationFiles.close();
                        dest.setFiles(destinationFileUploads);

                        // Receipts are matched by destination id alone through job_dest_id, the
                        // same key setJOB deletes them by.
                        String selectDeliveries = String.format("SELECT * FROM %s WHERE job_dest_id=%s", "delivery_receipts", dest.getId());
                        Cursor cursorDelivery = DB_Read_Manger().rawQuery(selectDeliveries, null);
                        ArrayList<Destinations.DeliveryReciepts> deliveryReceipts = new ArrayList<Destinations.DeliveryReciepts>();
                        if (cursorDelivery != null && cursorDelivery.moveToFirst()) {
                            do {
                                Destinations.DeliveryReciepts deliver = new Destinations.DeliveryReciepts();
                                deliver.setJob_dest_id(cursorDelivery.getInt(cursorDelivery.getColumnIndex("job_dest_id")));
                                deliver.setDelivery_id(cursorDelivery.getInt(cursorDelivery.getColumnIndex("delivery_id")));
                                deliver.setTracking_no(cursorDelivery.getString(cursorDelivery.getColumnIndex("tracking_no")));
                                deliver.setSchool_code(cursorDelivery.getString(cursorDelivery.getColumnIndex("school_code")));
                                deliver.setSchool_name(cursorDelivery.getString(cursorDelivery.getColumnIndex("school_name")));
                                deliver.setStatus_completed(cursorDelivery.getString(cursorDelivery.getColumnIndex("status_completed")));
                                deliver.setCreated_at(cursorDelivery.getString(cursorDelivery.getColumnIndex("created_at")));
                                deliver.setDelivery_status(cursorDelivery.getInt(cursorDelivery.getColumnIndex("delivery_status")));
                                deliver.setQuantity(cursorDelivery.getInt(cursorDelivery.getColumnIndex("quantity")));
                                deliver.setRemarks(cursorDelivery.getString(cursorDelivery.getColumnIndex("remarks")));

                                // A new WolfHelper is created for each receipt to look up a failed
                                // sync by tracking number. When one is reported as failed, its
                                // acceptance status and remarks replace the stored values and the
                                // receipt is flagged, so the values from the failed attempt are
                                // the ones returned.
                                JSONObject json = new WolfHelper().DRsyncfailed(mContext, dest,deliver.getTracking_no());
                                // getBoolean, getInt and getString throw when their keys are
                                // missing, so a partial failure record makes getJob return null.
                                if (json != null && json.getBoolean("isFailed")) {
                                    int acceptanceStatus = json.getInt("acceptance_status");
                                    String remarks = json.getString("remarks");
                                    deliver.setSyncFailed(true);
                                    deliver.setDelivery_status(acceptanceStatus);
                                    deliver.setRemarks(remarks);
                                }

                                // Receipts are added whether or not they were flagged, so the
                                // count matches the stored rows.
                                deliveryReceipts.add(deliver);
                            } while (cursorDelivery.moveToNext());
                        }
                        // Closed before the next destination is read, so at most one receipt
                        // cursor is open at a time.
                        cursorDelivery.close();
                        dest.setDeliveryReceipts(deliveryReceipts);
                        // The destination is added only once its files and receipts are attached,
                        // so every element of the list is complete.
                        destinations.add(dest);
                    } while (cursorDest.moveToNext());
                }
                // Closed after the last destination has been read in full.
                cursorDest.close();
                jobs.setDestinations(destinations);
                // The job cursor stays open until here, because only its first row is read and
                // nothing else needs it.
                cursorJobs.close();
                // This is the only path that returns a Jobs object.
                return jobs;
            }
            // Reached only when no row matched the code.
            cursorJobs.close();
        } catch (Exception e) {
            // Errors are logged rather than thrown, so callers must treat null as both "not found"
            // and "failed".
            Log.d(WolfConstants.TAG,"[get job error]" + e.toString());
            e.printStackTrace();
            return null;
        }
        // Reached after closing an empty lookup; a code with no match ends here.
        return null;
    }

    /**
     * Delete job.
     *
     * @param id the id
     */
    public void deleteJob(String id){
        // Define 'where' part of query.
        String selection = "id=?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {id};
        // Issue SQL statement.
        DB_Write_Manager().delete("jobs", selection, selectionArgs);
        // The job row goes first. Each delete below runs and closes on its own, so one that throws
        // leaves the rows it and later statements cover still stored.
        DB_Write_Manager().close();

        // Destinations are removed by job id, and this must stay before the receipts cleanup at
        // the end, which finds orphans by checking which destination ids still exist.
        String destinationSelection = "job_id=?";
        // Specify arguments in placeholder order.
        String[] destinationSelectionArgs = {id};
        // Issue SQL statement.
        DB_Write_Manager().delete("destinations", destinationSelection, destinationSelectionArgs);
        DB_Write_Manager().close();

        // Destination files are removed by job id alone, covering every destination of the job in
        // one statement.
        String destinationFileSelection = "job_id=?";
        // Specify arguments in placeholder order.
        String[] destinationFileSelectionArgs = {id};
        // Issue SQL statement.
        DB_Write_Manager().delete("files", destinationFileSelection, destinationFileSelectionArgs);
        DB_Write_Manager().close();

        // Define 'where' part of query.
        String selectionStartJobFiles = "job_id=?";
        // Specify arguments in placeholder order.
        String[] selectionArgsStartJobFiles = {id};
        // Issue SQL statement.
        DB_Write_Manager().delete("start_job_files", selectionStartJobFiles, selectionArgsStartJobFiles);
        // Start files are cleared by the same job id string; an id that matches nothing deletes
        // nothing and raises no error.
        DB_Write_Manager().close();


        // Define 'where' part of query.
        String selectionEndJobFiles = "job_id=?";
        // Specify arguments in placeholder order.
        String[] selectionArgsEndJobFiles = {id};
        // Issue SQL statement.
        DB_Write_Manager().delete("end_job_files", selectionEndJobFiles, selectionArgsEndJobFiles);
        // End files are the last table keyed directly by job id.
        DB_Write_Manager().close();

        // Receipts carry no job id: those whose destination is no longer stored, this job's
        // destinations deleted above, are cleared; other jobs' receipts stay.
        DB_Write_Manager().delete("delivery_receipts", "job_dest_id NOT IN (SELECT id FROM destinations)", null);
        // This cleanup runs even when the id matched nothing, and then it removes receipts from
        // any job whose destination is already gone.
        DB_Write_Manager().close();

    }

}
