/*
 * Checks that the job screen reacts to broadcasts only while resumed. It also checks that a push
 * yielding two broadcasts still shows a single departed dialog. The screen's base context is
 * swapped for a wrapper that, as on a device, refuses to unregister receivers registered through
 * another context. Pushes are simulated by starting the messaging service with a messaging-event
 * intent. Dialogs are found among Robolectric's shown dialogs by their title.
 */
package com.elvevel.fleet.wolf.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The job screen's broadcast dialogs, once per broadcast and only in the foreground. */
public class JobScreenDialogsTest extends TrackingDevice {

    @Test
    public void broadcastsShowOneDialogWhileTheScreenIsInFront() throws Exception {
        // With its own context, a receiver registered on one context and unregistered on the other
        // throws, as on a device.
        openWithItsOwnContext("JOB-1002");
        // Waits for the location service's socket before driving dispatcher events through the
        // server.
        waitFor("the service's connection", () -> service.mSocket.connected());

        // in the background the screen leaves the dispatcher's approval alone
        screen.pause();
        requestDestination(1002, "Ayala Museum", 14.5537, 121.0237, 3);
        // Toast count before the approval. If it is unchanged after delivery, the paused screen
        // ignored the broadcast.
        int toasts = ShadowToast.shownToastCount();
        http("POST", "/dispatcher/approve-destination", "{\"job_id\":1002}");
        waitFor("the approval broadcast", () -> lastBroadcast("BROADCAST_UPDATE_DESTINATION") != null);
        // The broadcast waits on the main looper; idling delivers it to whatever receivers are
        // registered.
        shadowOf(Looper.getMainLooper()).idle(); // delivers it
        assertEquals(toasts, ShadowToast.shownToastCount());

        // back in front, a push with data and a notification: two broadcasts, one dialog
        screen.resume();
        // Extras alternate key and value. Data plus a notification body make two broadcasts, yet
        // only one departed dialog may be showing.
        push(new String[]{"destination", "Greenbelt Bookstore", "gcm.notification.body", "Greenbelt Bookstore departed"});
        List<AlertDialog> notices = departedNotices();
        assertEquals(1, notices.size());
        // The message is the data map's toString, not the body, so the dialog left showing is the
        // one for the data broadcast.
        assertEquals("{destination=Greenbelt Bookstore}", ((TextView) notices.get(0).findViewById(android.R.id.message)).getText().toString());
        // Dismisses it, so the next check counts only the dialog for the second push.
        notices.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        push(new String[]{"gcm.notification.body", "Poblacion Learning Center departed"});
        notices = departedNotices();
        assertEquals(1, notices.size());
        // For a notification-only push, the dialog's message is the body text.
        assertEquals("Poblacion Learning Center departed", ((TextView) notices.get(0).findViewById(android.R.id.message)).getText().toString());
    }

    /** The job screen with its own context, which, as on a device, unregisters only the receivers registered on it. */
    private void openWithItsOwnContext(String code) throws Exception {
        // Gives the activity a context of its own instead of the application's. The property is
        // cleared in finally so later tests are unaffected.
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            openTrackedJob(code);
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        Context base = screen.get().getBaseContext();
        // Replaces the activity's mBase field by reflection with a wrapper over the original base.
        ReflectionHelpers.setField(screen.get(), "mBase", new ContextWrapper(base) {
            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
                    // Throws when the same receiver object was registered through any context
                    // other than this base.
                    if (registered.broadcastReceiver == receiver && registered.context != base) throw new IllegalArgumentException("Receiver not registered: " + receiver);
                }
                super.unregisterReceiver(receiver);
            }
        });
    }

    /** A push message as Firebase delivers it: the messaging service started with its extras. */
    private static void push(String[] extras) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "fleet");
        // Steps two at a time; an odd-length array would index past its end.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        // Starts the messaging service as Android would for this intent. Idling then delivers the
        // broadcasts and dialogs it causes.
        Robolectric.buildService(FirebaseMessageReceiver.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<AlertDialog> departedNotices() {
        List<AlertDialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            // Counts only dialogs still showing with the departed title, because dismissed ones
            // stay in the shown list.
            if (d.isShowing() && title != null && "Destination Departed".contentEquals(title.getText())) open.add((AlertDialog) d);
        }
        return open;
    }
}
