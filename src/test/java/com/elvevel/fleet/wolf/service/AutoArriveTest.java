/*
 * Checks automatic arrival on a tracked job. Each test opens a job with tracking running, reports
 * satellite counts and location fixes, and collects any AutoArriveService start intents. When
 * exactly one is started, the test runs it itself, then polls the server, toasts, notifications
 * and the stored job for the outcome. The conditions covered are the second satellite value, the
 * third fix argument, and for office stops the job type and whether the job is started.
 */
package com.elvevel.fleet.wolf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.Destinations;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A fix inside the arrive radius of an open destination arrives it on the server. */
public class AutoArriveTest extends TrackingDevice {

    // JOB-1002 (started, type 2): 10022 Poblacion Learning Center (open, a collection)
    static final double LAT_10022 = 14.5656, LNG_10022 = 121.03;

    @Test
    public void aFixInsideTheArriveRadiusArrivesTheDestination() throws Exception {
        openTrackedJob("JOB-1002");
        satellites(9, 5);
        fix(LAT_10022, LNG_10022, 40, 0f, false);

        // The fix only starts the service; the test runs the one captured intent itself.
        List<Intent> arrive = startedServices(AutoArriveService.class);
        assertEquals(1, arrive.size());
        run(AutoArriveService.class, arrive.get(0));

        // The upload completes asynchronously, so the server state is polled rather than checked
        // once.
        waitFor("the arrival on the server", () -> serverDestination(1002, 10022).getInt("status") == 6);
        assertEquals(1, serverDestination(1002, 10022).getInt("is_auto"));
        waitFor("the toast", () -> WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must appear, with the upload text.
        waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("File Successfully uploaded.", notification.extras.getString(Notification.EXTRA_TEXT));
        waitFor("the refreshed job", () -> storedDestination("JOB-1002", 10022).getStatus() == 6);
    }

    @Test
    public void arrivingNeedsEnoughSatellitesAndTheRadius() throws Exception {
        openTrackedJob("JOB-1002");
        satellites(9, 3);
        // With a second satellite value of 3, even a fix at 0 starts nothing, so too few
        // satellites alone block arrival.
        fix(LAT_10022, LNG_10022, 0, 0f, false);
        assertTrue(startedServices(AutoArriveService.class).isEmpty());

        satellites(9, 4);
        // With 4 satellites, 130 starts nothing while 90 starts one arrival.
        fix(LAT_10022, LNG_10022, 130, 0f, false);
        assertTrue(startedServices(AutoArriveService.class).isEmpty());

        fix(LAT_10022, LNG_10022, 90, 0f, false);
        List<Intent> arrive = startedServices(AutoArriveService.class);
        assertEquals(1, arrive.size());
        Intent intent = arrive.get(0);
        assertEquals(10022, ((Destinations) intent.getParcelableExtra("destination")).getId());
        // The intent carries the destination, the auto-arrive URL on the test server, and is_auto
        // as the string 1.
        assertEquals(SERVER + "/api/jobs/1002/destination/10022/auto-arrive", intent.getStringExtra("upload_url"));
        assertEquals("1", intent.getStringExtra("is_auto"));
    }

    @Test
    public void officeStopsArriveOnlyOnLogisticsJobsAndOnlyOnceTheJobIsStarted() throws Exception {
        // JOB-1002 (type 2) with an office stop the dispatcher approved
        requestDestination(1002, "Makati Office", 14.5586, 121.0244, 7);
        http("POST", "/dispatcher/approve-destination", "{\"job_id\":1002}");
        openTrackedJob("JOB-1002");
        satellites(9, 5);
        fix(14.5586, 121.0244, 0, 0f, false);
        // An approved office stop on a type 2 job gets no arrival, even with a fix at its exact
        // position.
        assertTrue(startedServices(AutoArriveService.class).isEmpty());
        screen.pause().stop().destroy();
        // Screen and service are torn down so that the next job opens with a fresh pair.
        serviceController.destroy();

        // JOB-1001 (type 1, not started yet): 10014 Acme Main Office
        openTrackedJob("JOB-1001");
        satellites(9, 5);
        fix(14.6235, 121.0103, 0, 0f, false);
        // JOB-1001's office stop starts nothing while the job is not yet started.
        assertTrue(startedServices(AutoArriveService.class).isEmpty());
        http("POST", "/api/jobs/1001/set-starting-odometer", "{}");
        screen.get().onJobDetailsRequestUpdate(); // the driver pulls the job screen to refresh
        // The refresh reaches the service asynchronously, so the test waits for its job to report
        // status 6.
        waitFor("the started job", () -> service.mJob.getStatus() == 6);
        fix(14.6235, 121.0103, 0, 0f, false);
        List<Intent> arrive = startedServices(AutoArriveService.class);
        assertEquals(1, arrive.size());
        assertEquals(10014, ((Destinations) arrive.get(0).getParcelableExtra("destination")).getId());
        // positions go to the server only once the job is started
        waitFor("the position", () -> positionsOf(1001) > 0);
        // Exactly one position was sent for 1001, from the fix after the start; the fix while the
        // job was unstarted sent none.
        assertEquals(1, positionsOf(1001));
    }

    static int positionsOf(int jobId) throws Exception {
        int sent = 0;
        // Counts received job_update_destination_android payloads whose job_id matches.
        for (JSONObject p : received("job_update_destination_android")) if (p.getInt("job_id") == jobId) sent++;
        return sent;
    }

}
