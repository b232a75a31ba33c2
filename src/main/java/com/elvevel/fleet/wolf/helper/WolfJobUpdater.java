/*
 * Refreshes the job the user is currently searching for from the server and publishes the result
 * to the rest of the app. updateJOB loads the stored copy, starts a WolfHttpGet with this object
 * as its listener, and pushes unsynced route logs over a Socket.IO connection opened in the
 * constructor. On a successful response, the parser stores the server copy; its fields are then
 * copied into WolfHelper settings, proximity alerts are registered, and the job is broadcast and
 * passed to the listener. When the request fails, the stored job is published instead. mJob_ID and
 * mJob are shared between updateJOB and the callbacks, so updateJOB must run before any callback
 * can find them set.
 */
package com.elvevel.fleet.wolf.helper;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.database.DB_RoutePath;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.parser.JobsParser;

import java.net.URISyntaxException;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WolfJobUpdater implements WolfHttpGet.WolfHttPGetListener{

    /**
     * The broadcast intent is built once and reused for every publish. A socket failure is only
     * printed, so mSocket may stay null; syncJobLogs then throws inside its own try and catches it
     * there.
     */
    public WolfJobUpdater(Context mContext, WolfJobUpdaterListener mJobUpdaterListener){
        this.mContext   = mContext;
        this.mListener  = mJobUpdaterListener;
        mDB_Jobs = new DB_Jobs(this.mContext);
        broadcastIntentUpdateJob = new Intent();
        broadcastIntentUpdateJob.setAction("com.elvevel.fleet.wolf.broadcast.REQUEST_UPDATE_JOB");
        broadcastIntentUpdateJob.addCategory(Intent.CATEGORY_DEFAULT);
        // The job and its driver go only to this app's own receivers.
        broadcastIntentUpdateJob.setPackage(mContext.getPackageName());

        try{
            mSocket = IO.socket(WolfConstants.BaseUrl(mContext));
            mSocket.connect();
        }catch(URISyntaxException ex){
            ex.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Set by updateJOB and read by the HTTP callbacks and by the proximity task.
     */
    protected String mJob_ID;
    protected Jobs mJob;
    protected String mUrl;
    protected Context mContext;
    protected WolfHttpGet mWolfHttpGet;
    protected WolfJobUpdaterListener mListener;
    protected Intent broadcastIntentUpdateJob;
    protected DB_Jobs mDB_Jobs;
    protected Socket mSocket;

    public void updateJOB(){
        // The same job code serves as the database key and as the server query parameter.
        mJob_ID = WolfHelper.hasCurrentSearchedJob(mContext);
        mJob = mDB_Jobs.getJob(mJob_ID);
        mUrl = WolfConstants.BaseUrl(mContext) + "/api/jobs/find-by-code?code=" + mJob_ID;
        // Each call creates its own single-thread executor. The request runs asynchronously, so
        // the log sync below starts before any response arrives.
        new WolfHttpGet(mContext, this).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[]{mUrl});
        // Runs on the calling thread, so it reads the job code saved by the previous successful
        // update, not the one now being fetched.
        syncJobLogs();
    }



    @Override
    public void onRequestStarted() {
        mListener.onJobUpdateStarted();
    }

    @Override
    public void onRequestCompleted(String responseMessage) {
        try{
            // The stored job, if any, is removed first so the parser can store the server copy. If
            // parsing then fails, the copy read in updateJOB is stored again for the offline
            // fallback.
            if(mJob != null) new DB_Jobs(mContext).deleteJob(String.valueOf(mJob.getId()));
            // A true result means the parser stored the server copy of the job.
            boolean mUpdateJob = new JobsParser().setJob(mContext, responseMessage);
            if(mUpdateJob){
                // The job is re-read by its code so that what gets published is the parsed server
                // copy, not the cached one.
                mJob = mDB_Jobs.getJob(mJob_ID);
                // Copies the job fields into WolfHelper storage so other code can read the current
                // job without querying the database.
                WolfHelper.setJobID(mContext, mJob.getId());
                WolfHelper.setJobCode(mContext, mJob.getCode());
                WolfHelper.setJobStatus(mContext, mJob.getStatus());
                WolfHelper.setJobDriverID(mContext, mJob.getDriver_id());
                WolfHelper.setJobDriverName(mContext, mJob.getDriver_name());
                WolfHelper.setJobTypeID(mContext, mJob.getType_id());
                WolfHelper.setJobContinent(mContext, mJob.getArea());
                // This must come after mJob is refreshed, because the background task reads the
                // mJob field when it runs.
                setupLocationAlertProximity();
                broadcastIntentUpdateJob.putExtra("job", mJob);
                mContext.sendBroadcast(broadcastIntentUpdateJob);
                mListener.onJobUpdated(mJob);
            }else{
                if(mJob != null) mDB_Jobs.setJOB(mJob);
                mListener.onJobUpdateError(new Exception("Unable to update job details from server.."));
            }
        }catch(Exception ex){
            ex.printStackTrace();
            if(mJob != null) mDB_Jobs.setJOB(mJob);
            mListener.onJobUpdateError(ex);
        }

    }

    @Override
    public void onRequestException(Exception e) {
        mJob = mDB_Jobs.getJob(mJob_ID);
        if(mJob != null){
            WolfHelper.setJobID(mContext, mJob.getId());
            WolfHelper.setJobCode(mContext, mJob.getCode());
            WolfHelper.setJobStatus(mContext, mJob.getStatus());
            WolfHelper.setJobDriverID(mContext, mJob.getDriver_id());
            WolfHelper.setJobDriverName(mContext, mJob.getDriver_name());
            WolfHelper.setJobTypeID(mContext, mJob.getType_id());
            WolfHelper.setJobContinent(mContext, mJob.getArea());
            broadcastIntentUpdateJob.putExtra("job", mJob);
            mContext.sendBroadcast(broadcastIntentUpdateJob);
            mListener.onJobUpdated(mJob);
        }else{
            mListener.onJobUpdateError(e);
        }
    }

// =============================================================================
// Add Proximity listener
// =============================================================================
    private void setupLocationAlertProximity(){
        // Reads the mJob field at the time it runs, not a copy taken when the task was created.
        AsyncTask<Void,Void,Void> mTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Nothing is registered unless fine or coarse location permission is granted.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                // Only a job with status 6 gets alerts, and within it only destinations with
                // status 0 whose request type is neither "lodging" nor "office", compared
                // case-insensitively.
                if(mJob != null && mJob.getStatus() == 6 && mJob.getDestinations() != null && mJob.getDestinations().size() > 0){
                    final LocationManager mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    for(Destinations dstn : mJob.getDestinations()){
                        if(dstn.getStatus() == 0
                                && !dstn.getRequest_type_name().equalsIgnoreCase("lodging")
                                && !dstn.getRequest_type_name().equalsIgnoreCase("office")){
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("job", mJob);
                            bundle.putParcelable("destination", dstn);
                            Intent intent = new Intent("com.elvevel.fleet.wolf.service.AlertProximityReceiver");
                            intent.putExtra("com.elvevel.fleet.wolf.service.AlertProximityReceiver", bundle);
                            // The job and destination go only to this app's receiver.
                            intent.setPackage(mContext.getPackageName());
                            // The destination id is the request code, so each destination has its
                            // own PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one with
                            // the same id, so a repeat update carries fresh extras.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, dstn.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            // An expiration of -1 keeps the alert until it is removed. The radius
                            // is in meters.
                            mLocMgr.addProximityAlert(dstn.getDrop_off_lat(),dstn.getDrop_off_lng(), WolfConstants.ALERT_PROXIMITY_RADIUS,-1, pendingIntent);
                            Log.d(WolfConstants.TAG, "Added " + dstn.getDrop_off_address() + " proximity listener....");
                        }
                    }
                }

                return null;
            }
        };
        mTask.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Reads the logs for the stored job code and sends each one over the socket.
     */
    private void syncJobLogs(){
        try{
            DB_RoutePath routePath = new DB_RoutePath(mContext);
            JSONArray logs2Sync = routePath.getLogHistory(WolfHelper.getJobCode(mContext));
            WolfHelper helper = new WolfHelper();
            // Logs are sent only when an internet connection is available and the socket is
            // connected; otherwise nothing is marked and the logs wait for the next call.
            if(helper.canConnectInternet()){
                // Do SocketIO Sync..
                if(mSocket.connected()){
                    if(logs2Sync.length() > 0){
                        for (int x = 0; x < logs2Sync.length(); x++){
                            JSONObject emitData = logs2Sync.getJSONObject(x);
                            // Each log is marked as synced by its "local_id" right after its emit
                            // is queued.
                            mSocket.emit("sync_job_logs", emitData);
                            // Mark the log as synced locally..
                            routePath.updateLogSyncStatus(emitData.getString("local_id"));
                        }
                    }
                }
            }
            // Logs the full array whether or not anything was sent.
            Log.d(WolfConstants.TAG, "Logs to sync " + logs2Sync.toString());

        }catch(JSONException je){
            je.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


// =============================================================================
//  Interface
// =============================================================================
    public interface WolfJobUpdaterListener {
        /**
         * onJobUpdateStarted comes first, then onJobUpdated or onJobUpdateError once the request
         * ends.
         */
        void onJobUpdateStarted();
        void onJobUpdated(Jobs jobs);
        void onJobUpdateError(Exception e);
    }

}
