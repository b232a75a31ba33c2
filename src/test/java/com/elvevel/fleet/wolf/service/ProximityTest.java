/*
 * Opens started job 1002 and drives the proximity alerts the app registered. Each alert is found
 * by rebuilding its PendingIntent with FLAG_NO_CREATE and is sent first leaving, then entering.
 * Only entering may bring the notification and one arrived dialog. A second entry may add just its
 * own broadcast and no second dialog.
 */
package com.elvevel.fleet.wolf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Entering a destination's proximity radius, and the arrived dialog it brings. */
public class ProximityTest extends TrackingDevice {

    /**
     * The action of the proximity alert intent. Together with the package and the destination id
     * as request code, it identifies one destination's alert.
     */
    static final String ALERT = "com.elvevel.fleet.wolf.service.AlertProximityReceiver";
    static final String ARRIVED = "You have successfully arrived in J.P. Rizal Ave, Poblacion, Makati City";

    @Test
    public void enteringTheRadiusOfAnOpenDestinationNotifiesOnce() throws Exception {
        openJob("JOB-1002");
        // alerts are set for the open destination only (10021 is arrived, 10023 completed)
        waitFor("the proximity alert", () -> alert(10022) != null);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so null means the
        // arrived and completed stops got no alert.
        assertNull(alert(10021));
        assertNull(alert(10023));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the location provider reports leaving, then entering
        alert(10022).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        // Delivers the leaving intent; no arrival broadcast may follow it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastBroadcast("DESTINATION_ARRIVED"));
        alert(10022).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        // The notification id is the destination id, 10022.
        waitFor("the notification", () -> shadowOf(notifications).getNotification(10022) != null);
        assertEquals(ARRIVED, shadowOf(notifications).getNotification(10022).extras.getString(Notification.EXTRA_TEXT));
        waitFor("the arrived dialog", () -> arrivedDialogs() == 1);

        // entering again is not announced again
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        alert(10022).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one more broadcast intent, the alert's own send, and no arrival announcement
        // after it.
        assertEquals(broadcasts + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(1, arrivedDialogs());
    }

    /** The proximity alert the app handed to the location provider for this destination, for this app only. */
    private PendingIntent alert(int destinationId) {
        // Matches on action, package and request code. It only looks the intent up and never
        // creates one.
        return PendingIntent.getBroadcast(app, destinationId, new Intent(ALERT).setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE);
    }

    private static int arrivedDialogs() {
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Counts every dialog with the arrived message, whether or not it is still showing.
            if (message != null && ARRIVED.contentEquals(message.getText())) shown++;
        }
        return shown;
    }
}
