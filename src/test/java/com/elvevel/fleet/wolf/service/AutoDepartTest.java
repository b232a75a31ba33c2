/*
 * Checks automatic departure from arrived destinations on a tracked job. A fix at a larger third
 * argument starts AutoDepartService, which the test runs itself before polling the server and the
 * stored job. One test leaves the job before the departure runs and checks that the in-progress
 * mark still clears. Another shows that an unprocessed receipt raises a single DR warning with a
 * vibration and blocks departure.
 */
package com.elvevel.fleet.wolf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.WolfHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Leaving an arrived destination. */
public class AutoDepartTest extends TrackingDevice {

    @Test
    public void aFixBeyondTheDepartRadiusCompletesTheDestination() throws Exception {
        // JOB-1002: 10021 Greenbelt Bookstore, arrived, a sales call without receipts
        openTrackedJob("JOB-1002");
        satellites(9, 5);
        // At 175 no departure starts for this stop; at 260 one does.
        fix(14.5526, 121.0216, 175, 0f, false);
        assertTrue(startedServices(AutoDepartService.class).isEmpty());

        fix(14.5526, 121.0216, 260, 0f, false);
        List<Intent> depart = startedServices(AutoDepartService.class);
        assertEquals(1, depart.size());
        assertEquals(SERVER + "/api/jobs/1002/destination/10021/auto-complete", depart.get(0).getStringExtra("upload_url"));
        // Runs the captured departure intent, which posts to the auto-complete URL.
        run(AutoDepartService.class, depart.get(0));

        // The server change is awaited by polling; the destination should end at status 1 with
        // is_auto_depart set.
        waitFor("the departure on the server", () -> serverDestination(1002, 10021).getInt("status") == 1);
        assertEquals(1, serverDestination(1002, 10021).getInt("is_auto_depart"));
        waitFor("the toast", () -> WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        waitFor("the refreshed job", () -> storedDestination("JOB-1002", 10021).getStatus() == 1);
    }

    @Test
    public void leavingTheJobBeforeTheDepartureIsSentStillClearsItsInProgressMark() throws Exception {
        openTrackedJob("JOB-1002");
        satellites(9, 5);
        fix(14.5526, 121.0216, 260, 0f, false);
        Intent depart = startedServices(AutoDepartService.class).get(0);
        // the driver leaves the job, so the job refresh after the departure fails
        screen.get().getSupportActionBar().getCustomView().findViewById(R.id.img_wolf_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(AutoDepartService.class, depart);
        waitFor("the departure on the server", () -> serverDestination(1002, 10021).getInt("status") == 1);
        // Even with the refresh failing, isDestinationAutoDepartSaving must become false for this
        // destination.
        waitFor("the mark cleared", () -> !WolfHelper.isDestinationAutoDepartSaving(app, depart.getParcelableExtra("destination")));
    }

    @Test
    public void unprocessedReceiptsWarnOnceAndHoldTheDeparture() throws Exception {
        // JOB-1001 started and 10012 St. Mary's Academy arrived, its receipt DR-50003 not processed
        http("POST", "/api/jobs/1001/set-starting-odometer", "{}");
        http("POST", "/api/jobs/1001/destination/10012/auto-arrive", "{}");
        openTrackedJob("JOB-1001");
        satellites(9, 5);
        // The warning can only be raised once isDRNotifSent is false, so the test waits for that
        // first.
        waitFor("the DR alert to be armed", () -> !service.isDRNotifSent);

        // At 175 the warning appears, a value at which a stop without receipts neither departs nor
        // warns.
        fix(14.676, 121.0437, 175, 0f, false);
        waitFor("the DR warning", () -> drWarnings().size() == 1);
        TextView message = drWarnings().get(0).findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Check DR: (DR-50003) Client signature is missing in St. Mary's Academy."));
        // The warning also vibrates for 800 ms.
        assertEquals(800, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        fix(14.676, 121.0437, 260, 0f, false);
        // At 260, a value that departs a stop without pending receipts, nothing starts here and no
        // second warning opens.
        assertTrue(startedServices(AutoDepartService.class).isEmpty());
        assertEquals(1, drWarnings().size());
    }

    /**
     * Collects dialogs still showing whose title matches the DR warning; dismissed ones are left
     * out.
     */
    private static List<Dialog> drWarnings() {
        List<Dialog> warnings = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && title != null && "WOLF - DR Warning!!!".contentEquals(title.getText())) warnings.add(d);
        }
        return warnings;
    }
}
