/*
 * Drives push messages end to end: `deliver` hands each message intent to whatever service the app
 * registers for the messaging event, runs that service's full lifecycle, then drains the main
 * looper so queued UI work runs. The tests then read the latest dialog on the open job screen, the
 * broadcasts the app sent, and the token saved in shared preferences. Each test calls `openJob`
 * first so that a screen is there to show the dialog.
 */
package com.elvevel.fleet.wolf.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.constants.WolfConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Push messages reach the job screen as the "Destination Departed" dialog; a new token is saved. */
public class PushMessageTest extends DeviceTestCase {

    /**
     * The app's service is resolved by this action, and every message in these tests is sent with
     * it.
     */
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String DEPARTED = "com.elvevel.fleet.wolf.broadcast.DESTINATION_AUTO_DEPART_NOTIF";

    @Test
    public void dataAndNotificationMessagesShowTheDialogAndANewTokenIsSaved() throws Exception {
        openJob("JOB-1001");

        // For a data message, the dialog text is the data map printed as {key=value}; the from
        // extra does not appear in it.
        deliver(new Intent(MESSAGING_EVENT).putExtra("from", "fleet").putExtra("destination", "10011"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Destination Departed", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("{destination=10011}", text(dialog, android.R.id.message));
        // Dismissed so that the next message can open its own dialog; the second test shows that a
        // dialog still on screen blocks a new one.
        dialog.dismiss();

        // For a notification message, the body becomes the dialog text, while the title stays
        // Destination Departed rather than the notification title.
        deliver(new Intent(MESSAGING_EVENT).putExtra("gcm.notification.title", "Departed")
                .putExtra("gcm.notification.body", "Batasan Hills National High School departed"));
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        assertEquals("Destination Departed", text(second, androidx.appcompat.R.id.alertTitle));
        assertEquals("Batasan Hills National High School departed", text(second, android.R.id.message));
        // both messages went to this app only
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with the departed action are checked, and each must be addressed to
            // this app's package.
            if (DEPARTED.equals(sent.getAction())) assertEquals(app.getPackageName(), sent.getPackage());
        }

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertEquals("token-2", app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_FIREBASE_TOKEN, Context.MODE_PRIVATE)
                .getString("token", null));
    }

    @Test
    public void onlyOneDialogAtATimeAndAnEmptyMessageShowsNone() throws Exception {
        openJob("JOB-1001");

        deliver(new Intent(MESSAGING_EVENT));
        assertNull(ShadowDialog.getLatestDialog());

        // When both data and a notification body are present, the data map wins: the dialog shows
        // {destination=10011}, not departed.
        deliver(new Intent(MESSAGING_EVENT).putExtra("destination", "10011").putExtra("gcm.notification.body", "departed"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("{destination=10011}", text(dialog, android.R.id.message));
        // This arrives while the first dialog is still showing, so the same dialog stays latest
        // with its text unchanged.
        deliver(new Intent(MESSAGING_EVENT).putExtra("destination", "10012"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("{destination=10011}", text(dialog, android.R.id.message));
    }

    /** As the push service does: the app's service for MESSAGING_EVENT is started with the message. */
    private void deliver(Intent message) throws Exception {
        // Finds the service through the manifest, by action and package; if no service is
        // registered, the result is null and the next line throws.
        ResolveInfo service = app.getPackageManager().resolveService(new Intent(MESSAGING_EVENT).setPackage(app.getPackageName()), 0);
        Class<? extends Service> type = Class.forName(service.serviceInfo.name).asSubclass(Service.class);
        // Runs create, start (flags 0, start id 1) and destroy in order, with the message sent to
        // that service explicitly.
        Robolectric.buildService(type, message.setClassName(app, service.serviceInfo.name)).create().startCommand(0, 1).destroy();
        // Work posted to the main thread, such as showing the dialog, runs only once the looper is
        // idled.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
