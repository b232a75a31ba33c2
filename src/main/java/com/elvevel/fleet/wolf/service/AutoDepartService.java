/*
 * Reports an automatic departure from one destination to the server and then refreshes the job.
 * onHandleIntent reads the job, destination, upload URL, departure time and auto flag from the
 * intent and hands them to AsyncFileUploader. Its callbacks mark the departure as in progress and
 * broadcast AUTO_DEPART with a success or error message. On success they ask WolfJobUpdater for
 * the updated job, whose callbacks post a notification. On a 503 error the request parameters are
 * saved in shared preferences as a pending departure sync. The job, destination and single
 * broadcast intent live in fields that every callback reads.
 */
package com.elvevel.fleet.wolf.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.AsyncFileUploader;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.helper.WolfJobUpdater;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoDepartService extends IntentService implements AsyncFileUploader.AsyncFileUploaderListener, WolfJobUpdater.WolfJobUpdaterListener {

    protected NotificationManager mNotifManager;
    protected Jobs mJob;
    protected Destinations mDestination;
    protected AsyncFileUploader mFileUploader;
    protected WolfJobUpdater mJobUpdater;
    protected Intent broadcastIntent;
    protected String upload_url;
    protected String actual_departure;
    protected String is_auto;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public AutoDepartService() {
        super(AutoDepartService.class.getName());

    }

    /**
     * Runs once per service instance; the one broadcast intent created here carries the message of
     * every later success or error.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mFileUploader = new AsyncFileUploader(this);

        mJobUpdater = new WolfJobUpdater(this, this);


        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvevel.fleet.wolf.broadcast.AUTO_DEPART");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(WolfConstants.TAG,"[onDestroy Service Uploader]");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The job's code is read at once when the parameters are built, so each intent must carry
        // a job.
        mJob = intent.getParcelableExtra("job");
        mDestination = intent.getParcelableExtra("destination");
        upload_url = intent.getStringExtra("upload_url");
        actual_departure = intent.getStringExtra("actual_departure");
        is_auto = intent.getStringExtra("is_auto");

        // Ends up with four entries: job_code, actual_departure, upload_url and is_auto.
        Map<String, String> params = new HashMap<>(2);
        params.put("job_code",mJob.getCode());
        params.put("actual_departure", actual_departure);
        params.put("upload_url", upload_url);
        params.put("is_auto", is_auto);

        // Sends no files and names this service as the listener, so the outcome arrives through
        // onStartUpload, onUploadCompleted or OnUploadError.
        mFileUploader.uploadFileNotRunningInThread(upload_url,params,new ArrayList<>(),this);



    }

    @Override
    public void onStartUpload() {

        Log.d(WolfConstants.TAG,"[onStartUpload]");

        // Marks the destination's auto-depart as in progress. It is cleared on error, when there
        // is no job, or once the job update ends, whether or not it succeeds.
        WolfHelper.setDestinationAutoDepartureStatus(this,mDestination,true);
    }

    @Override
    public void onUploadCompleted(final Map results) {

        try
        {
            SharedPreferences mSharedPreferences  = getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            // A successful upload supersedes any departure parameters saved after an earlier 503
            // for this destination, so that entry is dropped.
            mEditor.remove(WolfHelper.getKeyAutoDepart(mDestination));
            mEditor.apply();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // The same intent is reused, so this replaces any error message put there by an earlier
        // failure.
        broadcastIntent.putExtra("message", WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
        sendBroadcast(broadcastIntent);

        // With a job, the in-progress status is cleared when the job update ends. Without a job
        // there is no update to wait for, so it is cleared here.
        if (mJob !=null){
            mJobUpdater.updateJOB();
        } else {
            WolfHelper.setDestinationAutoDepartureStatus(this,mDestination,false);
        }

        // The success signal is a 1000 ms vibration plus a sound; errors vibrate for 2000 ms with
        // no sound.
        WolfHelper.vibratePhone(getApplicationContext(), 1000);
        WolfHelper.playNotificationSound(getApplicationContext());
    }

    @Override
    public void OnUploadError(Exception e, Map params, ArrayList<String> files) {
        Log.d(WolfConstants.TAG,"[onFileUploadError|--> "+WolfHelper.getErrorResponseMessage(this, e.getMessage()));


        try
        {
            // Each value is cast to String, so every parameter in the map must be a String or null
            // for the copy to succeed.
            JSONObject JSONparams = new JSONObject();
            Set<String> keys = params.keySet();
            for (String key:keys){
                String values = (String) params.get(key);
                JSONparams.put(key,values);
            }

            Log.d(WolfConstants.TAG,"[Auto-Depart]JSONParams -> "+JSONparams.toString());

            // Only a 503 keeps the parameters. If an entry already exists for this destination, it
            // stays and the newer parameters are not saved.
            if (WolfHelper.getErrorResponseStatus(this,e.getMessage())==503){
                if (WolfHelper.getPendingAutoDepartSync(this,mDestination)==null){
                    SharedPreferences mSharedPreferences  = getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                    mEditor.putString(WolfHelper.getKeyAutoDepart(mDestination), JSONparams.toString());
                    mEditor.apply();

                }

            }

        }
        catch (JSONException ejson)
        {
            ejson.printStackTrace();
        }

        // Every error, stored or not, is broadcast with its message text, and the in-progress
        // status is cleared.
        broadcastIntent.putExtra("message", WolfHelper.getErrorResponseMessage(this, e.getMessage()));
        sendBroadcast(broadcastIntent);
        WolfHelper.setDestinationAutoDepartureStatus(this,mDestination,false);
        WolfHelper.vibratePhone(getApplicationContext(), 2000);
    }

    /**
     * Notification id 0 and request code 0 are shared with AutoArriveService, so a departure
     * notification replaces an arrival one, and the pending intent's job extra is updated in
     * place.
     */
    private void sendPushNotification(){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.fleet_logo);
        mBuilder.setContentTitle("Vibal WOLF");
        mBuilder.setContentText("File Successfully uploaded.");
        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(this, FragmentActivity.class);
        resultIntent.putExtra("job", mJob);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void onJobUpdateStarted() {

    }

    @Override
    public void onJobUpdated(Jobs newRecord) {
        // Stores the refreshed job so the notification opens FragmentActivity with current data.
        mJob=newRecord;

        WolfHelper.setDestinationAutoDepartureStatus(this,mDestination,false);

        sendPushNotification();
    }

    @Override
    public void onJobUpdateError(Exception e) {
        // A failed job update clears the status and posts no notification.
        WolfHelper.setDestinationAutoDepartureStatus(this,mDestination,false);
    }
}
