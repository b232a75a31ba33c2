/*
 * Turns one job response from the server into a Jobs object with its destinations, start and end
 * file lists and delivery receipts, then saves it through DB_Jobs. Along the way it removes sync
 * entries queued in shared preferences when the server data shows they are no longer pending.
 * setJob first reads the job fields, then builds each Destinations and checks its queued
 * auto-arrive, auto-depart, details and add-photo entries. It then builds the Jobs and checks the
 * start (6) and end (7) odometer entries. WolfHelper supplies both the pending lookups and the
 * preference keys, so each removal targets the key the entry was stored under.
 */
package com.elvevel.fleet.wolf.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.DestinationFileUploads;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobsParser {

    /**
     * Returns false for a non-200 envelope without touching preferences or the database; otherwise
     * returns the result of DB_Jobs.setJOB. A missing required key or a wrongly typed value throws
     * JSONException to the caller. If that happens inside the destination loop, entries already
     * removed for earlier destinations stay removed, and nothing is saved.
     */
    public Boolean setJob(final Context context, String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // Only an envelope status of exactly 200 leads to parsing; a missing "status" key throws
        // instead of returning false.
        if (json.getInt("status") == 200) {
            JSONObject data = json.getJSONObject("data");
            //success
            int job_id = data.getInt("id");
            String name = data.getString("name");
            // isNull is true for both JSON null and an absent key, so either case maps to an empty
            // string rather than the text getString would give for a null value.
            String description = data.isNull("description") ? "" : data.getString("description");
            String job_created_at = data.getString("created_at");
            String job_updated_at = data.getString("updated_at");
            String created_by = data.isNull("created_by") ? "" : data.getString("created_by");
            String updated_by = data.getString("updated_by");
            boolean is_deleted = data.getInt("is_deleted") == 1;
            String deleted_at = data.isNull("deleted_at") ? "" : data.getString("deleted_at");
            // Unlike the nullable text fields around it, deleted_by has no null guard: it must be
            // present and numeric, or getInt throws and the whole parse stops.
            int deleted_by = data.getInt("deleted_by");
            int type_id = data.getInt("type_id");
            int no_of_copies = data.getInt("no_of_copies");
            double weight = data.getDouble("weight");
            // The start time is read from the server's formatted field, while end_at is taken raw,
            // so the two may differ in format.
            String start_at = data.getString("formatted_start_at");
            String end_at = data.getString("end_at");
            int r_vehicle_model_id  = data.getInt("r_vehicle_model_id");
            int r_vehicle_id = data.getInt("r_vehicle_id");
            int vehicle_model_id = data.getInt("vehicle_model_id");
            int vehicle_id = data.getInt("vehicle_id");
            int driver_id = data.getInt("driver_id");
            int operator_id = data.getInt("operator_id");
            int job_status = data.getInt("status");
            ArrayList<Destinations> destinations = new ArrayList<>();
            double start_odometer = data.getDouble("start_odometer");
            double end_odometer = data.getDouble("end_odometer");
            String code = data.getString("code");
            double current_odometer = data.getDouble("current_odometer");
            String started_by = data.isNull("started_by") ? "": data.getString("started_by");
            String end_by = data.isNull("end_by") ? "": data.getString("end_by");
            // Local paths are not part of the response; they start empty here and are set to empty
            // again on the built Jobs below.
            String started_by_localpath = "";
            String end_by_localpath = "";
            // Uses plate_no when it is non-empty, else the vehicle's conduction_no, and "-----"
            // when there is no vehicle object or it has no plate_no key. For example, plate_no ""
            // with conduction_no "C123" gives "C123".
            String plate_no = data.has("vehicle") && data.getJSONObject("vehicle").has("plate_no") ?
                    data.getJSONObject("vehicle").getString("plate_no").length() > 0 ?
                            data.getJSONObject("vehicle").getString("plate_no") :
                            data.getJSONObject("vehicle").getString("conduction_no") : "-----";
            String continent = data.isNull("continent") ? "": data.getString("continent");

            boolean is_commute = data.getInt("is_commute") == 1;
            String jobTypeName = data.getString("job_type_name");
            String statusName = data.getString("status_name");
            String travelType = data.getString("travel_type");
            String createdByBranch = data.getString("created_by_branch");
            double totalDistanceTraveled = data.getDouble("total_distance_traveled");
            boolean isGpsControlled = data.getInt("is_gps_controlled") == 1;

            // Falls back to "n/a" when there is no driver object or it lacks driver_name;
            // supervisor_name below also accepts a present but null value as "n/a".
            String driver_name = data.has("driver") && data.getJSONObject("driver").has("driver_name") ? data.getJSONObject("driver").getString("driver_name") : "n/a";
            String supervisor_name = data.has("supervisor_name") && !data.isNull("supervisor_name") ? data.getString("supervisor_name") : "n/a";
            String helper_names = "n/a";
            // Helper names are joined with ", ", so helpers "Ana" and "Ben" give "Ana, Ben". A
            // missing key keeps "n/a", an empty array gives an empty string, and each element must
            // hold a driver object or getJSONObject throws.
            if (data.has("driver_helper")){
                List<String> list = new ArrayList<>();
                JSONArray jsonArray = data.getJSONArray("driver_helper");
                for (int x = 0; x < jsonArray.length(); x++) {
                    JSONObject obj1 = jsonArray.getJSONObject(x).getJSONObject("driver");
                    String helper_name = obj1.has("driver_name") ? obj1.getString("driver_name") : "n/a";
                    list.add(helper_name);
                }
                helper_names = TextUtils.join(", ", list);
            }

            ArrayList<Jobs.StartJobFiles> startJobFiles = new ArrayList<>();
            // started_by_file and end_by_file must both be present as arrays; an empty array just
            // yields an empty list.
            JSONArray start_by_file = data.getJSONArray("started_by_file");
            for (int x = 0; x < start_by_file.length(); x++) {
                JSONObject json_StartFile = start_by_file.getJSONObject(x);

                int start_by_file_id = data.getInt("id");
                String start_by_file_uuid = json_StartFile.getString("uuid");
                String start_by_file_filename = json_StartFile.getString("filename");
                String start_by_file_originalname = json_StartFile.getString("originalname");
                String start_by_file_size = json_StartFile.getString("size");
                String start_by_file_url = json_StartFile.getString("url");
                String start_by_file_thumbnail_url = json_StartFile.getString("thumbnail_url");
                String start_by_file_type = json_StartFile.getString("type");
                String start_by_file_mimetype = json_StartFile.getString("mimetype");

                Jobs.StartJobFiles jobFile = new Jobs.StartJobFiles(  start_by_file_id,start_by_file_uuid,start_by_file_filename,
                                                                    start_by_file_originalname, start_by_file_size,start_by_file_url,
                                                                    start_by_file_thumbnail_url, start_by_file_type,start_by_file_mimetype);
                startJobFiles.add(jobFile);
            }

            ArrayList<Jobs.EndJobFiles> endJobFiles = new ArrayList<>();
            JSONArray end_by_file = data.getJSONArray("end_by_file");
            for (int y = 0; y < end_by_file.length(); y++) {
                JSONObject json_EndFile = end_by_file.getJSONObject(y);

                int end_by_file_id = data.getInt("id");
                String end_by_file_uuid = json_EndFile.getString("uuid");
                String end_by_file_filename = json_EndFile.getString("filename");
                String end_by_file_originalname = json_EndFile.getString("originalname");
                String end_by_file_size = json_EndFile.getString("size");
                String end_by_file_url = json_EndFile.getString("url");
                String end_by_file_thumbnail_url = json_EndFile.getString("thumbnail_url");
                String end_by_file_type = json_EndFile.getString("type");
                String end_by_file_mimetype = json_EndFile.getString("mimetype");

                Jobs.EndJobFiles jobFile = new Jobs.EndJobFiles(    end_by_file_id,end_by_file_uuid,end_by_file_filename,
                                                                    end_by_file_originalname, end_by_file_size,end_by_file_url,
                                                                    end_by_file_thumbnail_url, end_by_file_type,end_by_file_mimetype);
                endJobFiles.add(jobFile);
            }

            JSONArray jsonArray_Destinations = data.getJSONArray("destinations");
            for (int i = 0; i < jsonArray_Destinations.length(); i++) {
                JSONObject json_Destination = jsonArray_Destinations.getJSONObject(i);
                int d_id = json_Destination.getInt("id");
                int job_id_dest = json_Destination.getInt("job_id");
                String d_name = json_Destination.isNull("name") ? "" : json_Destination.getString("name");
                String d_description = json_Destination.isNull("description") ? "" : json_Destination.getString("description");
                String d_pick_up_address = json_Destination.isNull("pick_up_address") ? "" : json_Destination.getString("pick_up_address");
                String d_pick_up_place_id = json_Destination.isNull("pick_up_place_id") ? "" : json_Destination.getString("pick_up_place_id");
                // A null or missing coordinate falls back to the fixed latitude and longitude in
                // WolfConstants, so the Destinations always carries a usable point.
                double d_pick_up_lat = json_Destination.isNull("pick_up_lat") ? WolfConstants.Vibal_LAT : json_Destination.getDouble("pick_up_lat");
                double d_pick_up_lng = json_Destination.isNull("pick_up_lng") ? WolfConstants.VIBAL_LNG : json_Destination.getDouble("pick_up_lng");
                String d_drop_off_address = json_Destination.isNull("drop_off_address") ? "" : json_Destination.getString("drop_off_address");
                String d_drop_off_place_id = json_Destination.isNull("drop_off_place_id") ? "" : json_Destination.getString("drop_off_place_id");
                double d_drop_off_lat = json_Destination.isNull("drop_off_lat") ? WolfConstants.Vibal_LAT : json_Destination.getDouble("drop_off_lat");
                double d_drop_off_lng = json_Destination.isNull("drop_off_lng") ? WolfConstants.VIBAL_LNG : json_Destination.getDouble("drop_off_lng");
                String d_schedule_at = json_Destination.isNull("schedule_at") ? "" : json_Destination.getString("schedule_at");
                String d_actual_end_at = json_Destination.isNull("actual_end_at") ? "" : json_Destination.getString("actual_end_at");
                String d_actual_departure = json_Destination.isNull("actual_departure") ? "" : json_Destination.getString("actual_departure");
                String d_created_at = json_Destination.isNull("created_at") ? "" : json_Destination.getString("created_at");
                String d_updated_at = json_Destination.isNull("updated_at") ? "" : json_Destination.getString("updated_at");
                String d_created_by = json_Destination.isNull("created_by") ? "" : json_Destination.getString("created_by");
                String d_updated_by = json_Destination.isNull("updated_by") ? "" : json_Destination.getString("updated_by");
                boolean d_is_deleted = json_Destination.getInt("is_deleted") == 1;
                String d_deleted_at = json_Destination.isNull("deleted_at") ? "" : json_Destination.getString("deleted_at");
                // Missing numeric destination fields use -1, except no_of_copies, which uses 0;
                // code reading these values has to treat -1 as "not set".
                int d_deleted_by = json_Destination.isNull("deleted_by") ? -1 : json_Destination.getInt("deleted_by");

                int d_status = json_Destination.isNull("status") ? -1 : json_Destination.getInt("status");
                int d_odometer = json_Destination.isNull("odometer") ? -1 : json_Destination.getInt("odometer");
                // "----" marks absent remarks; the details cleanup further down keys off this
                // exact string, so changing the placeholder changes which pending entries are
                // removed.
                String d_remarks = json_Destination.isNull("remarks") ? "----" : json_Destination.getString("remarks");
                int d_no_of_copies = json_Destination.isNull("no_of_copies") ? 0 : json_Destination.getInt("no_of_copies");
                // A null or missing requestType gives "----"; an object with a name gives that
                // name, and an object without one gives "----".
                String d_request_type = json_Destination.isNull("requestType") ? "----" : json_Destination.has("requestType") && json_Destination.getJSONObject("requestType").has("name") ? json_Destination.getJSONObject("requestType").getString("name") : "----";
                double d_start_odometer = json_Destination.isNull("start_odometer") ? -1 : json_Destination.getDouble("start_odometer");
                double d_end_odometer = json_Destination.isNull("end_odometer") ? -1 : json_Destination.getDouble("end_odometer");
                double d_total_distance_traveled = json_Destination.isNull("total_distance_traveled") ? -1 : json_Destination.getDouble("total_distance_traveled");
                String d_request_type_name = json_Destination.isNull("request_type_name") ? "" : json_Destination.getString("request_type_name");
                String d_status_name = json_Destination.isNull("status_name") ? "" : json_Destination.getString("status_name");

                String szd_receiver_name = json_Destination.isNull("receiver_name") ? "" : json_Destination.getString("receiver_name");
                String szd_receiver_image_url = json_Destination.isNull("receiver_image_url") ? "" : json_Destination.getString("receiver_image_url");

                // Either request-type field equal to "delivery-private", in any letter case, is
                // shown as "Delivery"; any other value is kept as sent.
                if (d_request_type.equalsIgnoreCase("delivery-private")){
                    d_request_type = "Delivery";
                }
                if (d_request_type_name.equalsIgnoreCase("delivery-private")){
                    d_request_type_name = "Delivery";
                }
                Log.d("jobsparser", String.format("Request_type_name --> %s", d_request_type_name));
                Log.d("jobsparser", String.format("Request_type --> %s", d_request_type));

                ArrayList<DestinationFileUploads> fileUploads = new ArrayList<>();
                // Each destination must carry a files array and a deliveryReciepts array, even if
                // empty, or getJSONArray throws.
                JSONArray jsonArray_file = json_Destination.getJSONArray("files");
                for (int j = 0; j < jsonArray_file.length(); j++) {
                    JSONObject json_file = jsonArray_file.getJSONObject(j);
                    DestinationFileUploads toUpload = new DestinationFileUploads();
                    toUpload.setId(json_file.getInt("id"));
                    toUpload.setUuid(json_file.getString("uuid"));
                    toUpload.setOriginalname(json_file.getString("originalname"));
                    toUpload.setFilename(json_file.getString("filename"));
                    toUpload.setSize(json_file.getString("size"));
                    toUpload.setUrl(json_file.getString("url"));
                    toUpload.setThumbnail_url(json_file.getString("thumbnail_url"));
                    toUpload.setMimetype(json_file.getString("mimetype"));
                    toUpload.setType(json_file.getString("type"));
                    toUpload.setDestination_id(json_file.getInt("_pivot_destination_id"));
                    toUpload.setJob_id(job_id);
                    fileUploads.add(toUpload);
                }

                ArrayList<Destinations.DeliveryReciepts> deliveryReciepts = new ArrayList<>();
                JSONArray jsonArray_DeliveryReciepts = json_Destination.getJSONArray("deliveryReciepts");
                for (int k = 0; k < jsonArray_DeliveryReciepts.length(); k++) {
                    JSONObject json_DeliveryReciepts = jsonArray_DeliveryReciepts.getJSONObject(k);
                    Destinations.DeliveryReciepts deliveryReciepts_toUpload = new Destinations.DeliveryReciepts();
                    deliveryReciepts_toUpload.setJob_dest_id(json_DeliveryReciepts.getInt("job_dest_id"));
                    deliveryReciepts_toUpload.setDelivery_id(json_DeliveryReciepts.getInt("delivery_id"));
                    deliveryReciepts_toUpload.setTracking_no(json_DeliveryReciepts.getString("tracking_no"));
                    deliveryReciepts_toUpload.setSchool_code(json_DeliveryReciepts.getString("school_code"));
                    deliveryReciepts_toUpload.setSchool_name(json_DeliveryReciepts.getString("school_name"));
                    deliveryReciepts_toUpload.setStatus_completed(json_DeliveryReciepts.getString("status_completed"));
                    deliveryReciepts_toUpload.setCreated_at(json_DeliveryReciepts.getString("created_at"));
                    deliveryReciepts_toUpload.setDelivery_status(json_DeliveryReciepts.getInt("delivery_status"));

                    // The receipt's no_copies value is stored as its quantity.
                    int no_copies = json_DeliveryReciepts.getInt("no_copies");
                    deliveryReciepts_toUpload.setQuantity(no_copies);

                    String remarks_reciepts = json_DeliveryReciepts.isNull("remarks") ? "" : json_DeliveryReciepts.getString("remarks");
                    deliveryReciepts_toUpload.setRemarks(remarks_reciepts);

                    deliveryReciepts.add(deliveryReciepts_toUpload);
                }

                Destinations destination = new Destinations(
                        d_id,job_id_dest,d_name,d_description,d_pick_up_address,
                        d_pick_up_place_id,d_pick_up_lat,d_pick_up_lng,d_drop_off_address,
                        d_drop_off_place_id,d_drop_off_lat,d_drop_off_lng,
                        d_schedule_at,d_actual_end_at, d_actual_departure,
                        d_created_at,d_updated_at,d_created_by,d_updated_by,
                        d_is_deleted,d_deleted_at,d_deleted_by,d_status,
                        d_odometer,d_remarks,fileUploads,true,
                        d_no_of_copies,d_request_type,d_start_odometer,d_end_odometer,
                        d_total_distance_traveled,d_request_type_name, d_status_name,
                        deliveryReciepts,
                        szd_receiver_name, szd_receiver_image_url);

                // The destination is added to the job's list before its queued entries are
                // checked, and the list is handed to the Jobs constructor after the loop.
                destinations.add(destination);

                //check destination if pending uploaded

                //auto-arrive
                boolean havePending_AutoArrive = WolfHelper.getPendingAutoArriveSync(context, destination) != null;
                // A queued auto-arrive entry is removed once the server reports the destination at
                // status 1, 6, 7 or 8. The pending lookup runs for every destination, but its
                // result only matters inside this status check.
                if (
                        (destination.getStatus() == 1) ||
                                (destination.getStatus() == 6) ||
                                (destination.getStatus() == 7) ||
                                (destination.getStatus() == 8)
                ) {
                    if (havePending_AutoArrive) {
                        try {
                            String key = WolfHelper.getKeyAutoArrive(destination);
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, so later lookups in this same parse already see
                            // the removal.
                            SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(key);
                            editor.apply();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                //auto-depart
                boolean havePending_AutoDepart = WolfHelper.getPendingAutoDepartSync(context, destination) != null;
                // Auto-depart entries are cleared for a narrower set of statuses than auto-arrive:
                // only 1 and 8.
                if (
                        (destination.getStatus() == 1) ||
                                (destination.getStatus() == 8)
                ) {
                    if (havePending_AutoDepart) {
                        try {
                            String key = WolfHelper.getKeyAutoDepart(destination);
                            SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(key);
                            editor.apply();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                //destination details
                boolean havePending_DestDetails = WolfHelper.getPendingDestinationDetailsSync(context, destination) != null;
                boolean havePending_DestDetailsImages = WolfHelper.getPendingDestinationDetailsImagesSync(context, destination) != null;
                // Details entries are removed only when the server has remarks for the
                // destination. Null remarks become "----", so the queued entry is kept; any other
                // text, even an empty string, clears it.
                if (!destination.getRemarks().equalsIgnoreCase("----")) {
                    if (havePending_DestDetails) {
                        try {
                            String key = WolfHelper.getKeyDestinationDetails(destination);
                            SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(key);
                            editor.apply();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                // The details images entry is checked and removed separately from the details
                // entry, so either one can be removed while the other remains.
                if (!destination.getRemarks().equalsIgnoreCase("----")) {
                    if (havePending_DestDetailsImages) {
                        try {
                            String key = WolfHelper.getKeyDestinationDetails_Images(destination);
                            SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(key);
                            editor.apply();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                //destination addPhoto
                boolean havePending_DestAddPhoto = WolfHelper.getPendingDestinationAddPhotoSync(context, destination) != null;
                boolean havePending_DestAddPhotoImages = WolfHelper.getPendingDestinationAddPhotoImagesSync(context, destination) != null;
                // Add-photo entries and their images are removed only when the destination status
                // is exactly 1.
                if (destination.getStatus() == 1) {
                    if (havePending_DestAddPhoto) {
                        try {
                            String key = WolfHelper.getKeyDestinationAddPhoto(destination);
                            SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(key);
                            editor.apply();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                if (destination.getStatus() == 1) {
                    if (havePending_DestAddPhotoImages) {
                        try {
                            String key = WolfHelper.getKeyDestinationAddPhoto_Images(destination);
                            SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(key);
                            editor.apply();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }

            // destinations is already fully built here, and the literal true is passed in the same
            // slot used for each Destinations above.
            Jobs mJob = new Jobs(
                    job_id,name,description,job_created_at, job_updated_at, created_by,
                    updated_by, is_deleted, deleted_at, deleted_by, type_id,
                    no_of_copies,weight,start_at, end_at, r_vehicle_model_id,
                    r_vehicle_id, vehicle_model_id, vehicle_id, driver_id, operator_id,
                    job_status,destinations,start_odometer, end_odometer, code, current_odometer, true,
                    started_by, end_by, started_by_localpath, end_by_localpath,
                    plate_no, continent, is_commute, jobTypeName, statusName, travelType,
                    createdByBranch, totalDistanceTraveled, startJobFiles, endJobFiles, isGpsControlled,
                    driver_name, helper_names, supervisor_name
            );

            // Local paths and mimetypes are reset to empty, so the saved job carries none of them
            // from earlier local state.
            mJob.setStarted_by_localpath("");
            mJob.setEnd_by_localpath("");
            mJob.setStarted_by_mimetype("");
            mJob.setEnd_by_mimetype("");

            //pending odometer sync (6)
            boolean havePending_Started_Images = WolfHelper.getPendingJobSync(context, mJob, 6) != null;
            // The images entry only counts when a base entry for the same code exists; with
            // short-circuit evaluation, getPendingJobImagesSync is not even called otherwise.
            boolean havePending_Started_ImagesUpdate = havePending_Started_Images && WolfHelper.getPendingJobImagesSync(context, mJob, 6) != null;

            //pending odometer sync (7)
            boolean havePending_End_Images = WolfHelper.getPendingJobSync(context, mJob, 7) != null;
            boolean havePending_End_ImagesUpdate = havePending_End_Images && WolfHelper.getPendingJobImagesSync(context, mJob, 7) != null;
            // Combines three conditions for code 7: a base entry, an images entry, and every
            // destination reported as arrived by WolfHelper.
            boolean havePending_End_AllArrived = havePending_End_ImagesUpdate && WolfHelper.isAllDestinationsArrived(mJob);

            // At job status exactly 6, the code-6 odometer entry and its images entry are both
            // removed through one editor, so a single apply() commits them together.
            if (mJob.getStatus() == 6) {
                if (havePending_Started_Images && havePending_Started_ImagesUpdate) {
                    try {
                        SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        editor.remove(WolfHelper.getKeyODO(mJob, 6));
                        editor.remove(WolfHelper.getKeyODO_Images(mJob, 6));

                        editor.apply();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            // Any status above 6, such as 7 or 8, can clear the code-7 entries, but only after all
            // three code-7 conditions hold.
            if (mJob.getStatus() > 6) {
                if (havePending_End_Images && havePending_End_ImagesUpdate && havePending_End_AllArrived) {
                    try {
                        SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        editor.remove(WolfHelper.getKeyODO(mJob, 7));
                        editor.remove(WolfHelper.getKeyODO_Images(mJob, 7));

                        editor.apply();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            //drop pending (7) odometer entries while some destinations are not yet arrived
            if (!WolfHelper.isAllDestinationsArrived(mJob)) {
                // This runs for any job status after the checks above. While any destination is
                // not yet arrived, the code-7 keys are removed even if nothing was queued under
                // them.
                try {
                    SharedPreferences pref = context.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove(WolfHelper.getKeyODO(mJob, 7));
                    editor.remove(WolfHelper.getKeyODO_Images(mJob, 7));
                    editor.apply();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The job is stored only after all preference cleanup is done; the database result
            // becomes the method's return value.
            Boolean isSuccess = new DB_Jobs(context).setJOB(mJob);
            return isSuccess;
        } else{
            // A parsed envelope with any other status is reported as false, and the database and
            // preferences are left untouched.
            return false;
        }
    }
}
