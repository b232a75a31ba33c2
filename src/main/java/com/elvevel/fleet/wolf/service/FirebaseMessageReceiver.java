/*
 * Keeps the FCM registration token in preferences and relays incoming messages as in-app
 * broadcasts. onNewToken hands each new token to WolfConstants.setFirebaseTokenPref.
 * onMessageReceived builds a DESTINATION_AUTO_DEPART_NOTIF intent limited to this app's package,
 * taking the body from the data map when it has entries and from the notification otherwise.
 */
package com.elvevel.fleet.wolf.service;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvevel.fleet.wolf.constants.WolfConstants;

/**
 * Turns every incoming FCM message with a data or notification payload into one
 * DESTINATION_AUTO_DEPART_NOTIF broadcast for in-app receivers, whatever the payload contains.
 */
public class FirebaseMessageReceiver extends FirebaseMessagingService {

    private static String TAG = "notif";
    /**
     * Replaced with a new intent for each message, so no extras carry over from one message to the
     * next.
     */
    protected Intent broadcastIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Firebase notification service created..");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Firebase notification service unbinded..");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Firebase notification service destroyed..");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Saves each new token through WolfConstants; the service itself keeps no copy.
        WolfConstants.setFirebaseTokenPref(this, token);
        Log.d(TAG, "token refreshed");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvevel.fleet.wolf.broadcast.DESTINATION_AUTO_DEPART_NOTIF");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // setPackage limits delivery to receivers in this app.
            broadcastIntent.setPackage(getPackageName());

            broadcastIntent.putExtra("title", "Destination Departed");
            // The title is fixed, and the body is the whole data map as text; for example, a map
            // with job set to 5 gives {job=5}.
            broadcastIntent.putExtra("body", remoteMessage.getData().toString());

            sendBroadcast(broadcastIntent);
        }

        // Check if message contains a notification payload; a message with both gives one broadcast.
        if (remoteMessage.getData().size() == 0 && remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elvevel.fleet.wolf.broadcast.DESTINATION_AUTO_DEPART_NOTIF");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.setPackage(getPackageName());

            broadcastIntent.putExtra("title", "Destination Departed");
            // getBody returns null for a notification without body text, and the extra is then
            // null.
            broadcastIntent.putExtra("body", remoteMessage.getNotification().getBody());

            sendBroadcast(broadcastIntent);
        }
    }
}
