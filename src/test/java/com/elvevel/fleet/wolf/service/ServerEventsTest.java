/*
 * Drives the test server's dispatcher endpoints and checks how the job screen responds over
 * socket.io. A cancel for another job is ignored, and an approval toasts once and refreshes the
 * route list to four rows. This job's cancel finishes the screen, opens search, stops the location
 * service and clears the stored job. The second test destroys a service while the server is down,
 * reopens the server on the same port, and expects one cancel broadcast.
 */
package com.elvevel.fleet.wolf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.SearchActivity;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.github.nkzawa.socketio.client.IO;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The dispatcher's actions (an approved request, a cancelled job) reach the job screen over socket.io. */
public class ServerEventsTest extends TrackingDevice {

    @Test
    public void theDispatcherApprovesARequestAndCancelsTheJob() throws Exception {
        FragmentActivity activity = openJob("JOB-1002");
        // the job screen's socket.io connection is up before Android gets to the service
        waitFor("the job screen's connection", () -> IO.socket(SERVER).connected());
        startLocationService();

        // another job's cancel comes first and is not this screen's
        http("POST", "/dispatcher/cancel-job", "{\"job_id\":1001}");
        // The request must exist before it is approved. Job 1002's three destinations plus this
        // one give the four rows awaited below.
        requestDestination(1002, "Ayala Museum", 14.5537, 121.0237, 3);
        int toasts = ShadowToast.shownToastCount();
        http("POST", "/dispatcher/approve-destination", "{\"job_id\":1002}");
        waitFor("the approval", () -> WolfConstants.MESSAGES.APPROVED_DESTINATION_REQUEST.equals(ShadowToast.getTextOfLatestToast()));
        ListView rows = activity.findViewById(R.id.job_detail_route_list);
        waitFor("the refreshed job", () -> rows.getAdapter().getCount() == 4);
        // Exactly one new toast, so the earlier cancel for job 1001 produced none.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        http("POST", "/dispatcher/cancel-job", "{\"job_id\":1002}");
        waitFor("the cancel", () -> activity.isFinishing());
        assertEquals("Your Job was canceled!", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // getNextStartedActivity consumes the queue. The null after it shows search was the only
        // activity started.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(WolfLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The cancelled job is gone from the database and no searched job remains.
        assertNull(new DB_Jobs(app).getJob("JOB-1002"));
        assertNull(WolfHelper.hasCurrentSearchedJob(app));
    }

    @Test
    public void aServiceStoppedWhileTheServerWasDownLeavesNoListenersBehind() throws Exception {
        // Keeps the port the server had, so serverBackOn can reopen it at the same address.
        int port = serverGone();
        // This service lives and dies while the server is unreachable. A listener it left behind
        // would duplicate the broadcast counted below.
        Robolectric.buildService(WolfLocationService.class).create().destroy();
        try (ServerSocket relay = serverBackOn(port)) {
            // Stored in the field so the @After hook destroys it.
            serviceController = Robolectric.buildService(WolfLocationService.class).create();
            waitFor("the connection", () -> IO.socket(WolfConstants.BaseUrl(app)).connected());
            http("POST", "/dispatcher/cancel-job", "{\"job_id\":1001}");
            waitFor("the cancel", () -> lastBroadcast("CANCEL_JOB") != null);
            // Exactly one CANCEL_JOB broadcast; a leftover listener would make it two.
            assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith("CANCEL_JOB")).count());
        }
    }
}
