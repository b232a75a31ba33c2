/*
 * Handles a proximity alert for a job destination. It reads the job and destination from the
 * alert, and on the first entry into the area it asks WolfJobUpdater to update the job. Only when
 * that update reports success does it post an arrival notification, record in shared preferences
 * that this destination has been alerted, and broadcast DESTINATION_ARRIVED with the destination.
 * The fields carry the context, job and destination from onReceive into the updater callbacks, so
 * onReceive must set them before updateJOB is called.
 */
package com.elvevel.fleet.wolf.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.helper.WolfJobUpdater;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

/**
 * Acts as its own updater listener, so the result of the job update comes back through
 * onJobUpdated or onJobUpdateError on this same instance.
 */
public class AlertProximityReceiver extends BroadcastReceiver implements WolfJobUpdater.WolfJobUpdaterListener{

    protected Context mContext;
    protected Destinations mDestination;
    protected Jobs mJob;
    protected WolfJobUpdater mJobUpdater;
    protected Intent broadcastIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        mJobUpdater=new WolfJobUpdater(context, this);
        mContext= context;
        // The job and destination travel inside one bundle stored under the receiver's class name,
        // not as top-level extras. Without a destination there is no key to check the alert
        // against, so the receiver stops.
        Bundle bundle = intent.getBundleExtra("com.elvevel.fleet.wolf.service.AlertProximityReceiver");
        mJob=bundle.getParcelable("job");
        mDestination=bundle.getParcelable("destination");
        if (mDestination == null) return;

        // Defaults to false, so an alert without the entering flag, such as an exit, never
        // triggers the update.
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING,false);

        SharedPreferences sharedPref = mContext.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);

        // Becomes true only after sendPushNotification has run for this destination, which keeps
        // repeated entries from notifying twice. A failed update leaves it false, so the next
        // entry tries again.
        boolean hasAlert = sharedPref.getBoolean(WolfHelper.getDestinationProximityKey(mDestination),false);

        Log.d("locproximity", "arrived at " +mDestination.getName());

        if (mDestination!= null && entering && !hasAlert){
            mJobUpdater.updateJOB();

        }
    }

    /**
     * The id is the destination id. It serves as both the notification id and the pending intent
     * request code, so each destination keeps its own notification, and a repeat for the same
     * destination replaces it and refreshes its job extra.
     */
    private void sendPushNotification(int id){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.fleet_logo)
                        .setAutoCancel(true)
                        .setContentTitle("Vibal WOLF")
                        .setContentText("You have successfully arrived in "+ mDestination.getDrop_off_address());

        Intent resultIntent = new Intent(mContext, FragmentActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("job", mJob);


        // Puts FragmentActivity's declared parent activities under it, so pressing back from the
        // opened screen goes to a parent screen rather than out of the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(FragmentActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(id, mBuilder.build());

        //Saving location proximity alert to shared preference
        SharedPreferences sharedPref = mContext.getSharedPreferences(WolfConstants.WOLF_PREFERENCE,Context.MODE_PRIVATE);

        SharedPreferences.Editor editor= sharedPref.edit();

        String key= WolfHelper.getDestinationProximityKey(mDestination);

        // Marks the destination as alerted; onReceive reads this same key to skip later entries.
        editor.putBoolean(key,true);
        editor.apply();

        broadcastIntent=new Intent();
        broadcastIntent.setAction("com.elvevel.fleet.wolf.broadcast.DESTINATION_ARRIVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("destination",mDestination);
        mContext.sendBroadcast(broadcastIntent);
    }


    @Override
    public void onJobUpdateStarted() {

    }

    @Override
    public void onJobUpdated(Jobs newRecord) {
        mJob=newRecord;
        // The notification is sent only from here, after a successful update, and it carries the
        // refreshed job.
        sendPushNotification(mDestination.getId());
    }

    @Override
    public void onJobUpdateError(Exception e) {
        // Only logs the error; no alert flag is saved, so the destination can trigger again on a
        // later entry.
        Log.d(WolfConstants.TAG,"[AlertProximityReceiver][onJobUpdateError]--> "+ e.toString());
    }

}
