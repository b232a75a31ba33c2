/*
 * Checks the storage layer against replies from the test server. A find-by-code reply goes through
 * JobsParser.setJob into the job store, and DB_Jobs.getJob must rebuild the same job with its
 * destinations, receipts and files. A pending details entry in the preferences must be laid over
 * the stored job when it is read. A route-path row must stay in the unsynced history until its
 * local_id is marked synced.
 */
package com.elvevel.fleet.wolf.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.parser.JobsParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DataLayerTest extends DeviceTestCase {

    @Test
    public void findByCodeReplyIsStoredAndReadBackByCode() throws Exception {
        // The raw reply is kept so the stored job can be compared field by field with what the
        // server sent.
        String reply = http("GET", "/api/jobs/find-by-code?code=JOB-1001", null);
        JSONObject job = new JSONObject(reply).getJSONObject("data");

        assertTrue(new JobsParser().setJob(app, reply));
        // The read uses the lowercase code while the later reads use JOB-1001, so the lookup is
        // expected to match codes whatever their case.
        Jobs stored = new DB_Jobs(app).getJob("job-1001");

        assertEquals(job.getInt("id"), stored.getId());
        assertEquals(job.getInt("status"), stored.getStatus());
        JSONArray destinations = job.getJSONArray("destinations");
        assertEquals(destinations.length(), stored.getDestinations().size());
        Destinations first = stored.getDestinations().get(0);
        assertEquals(destinations.getJSONObject(0).getString("name"), first.getName());
        assertEquals(destinations.getJSONObject(0).getJSONArray("deliveryReciepts").length(), first.getDeliveryReceipts().size());
        // Files are summed over every destination on both sides, because each stop carries its own
        // list.
        int files = 0;
        for (Destinations d : stored.getDestinations()) files += d.getFiles().size();
        int sentFiles = 0;
        for (int i = 0; i < destinations.length(); i++) sentFiles += destinations.getJSONObject(i).getJSONArray("files").length();
        assertEquals(sentFiles, files);

        // Deleting another stored job leaves this job's receipts.
        assertTrue(new JobsParser().setJob(app, http("GET", "/api/jobs/find-by-code?code=JOB-1002", null)));
        // deleteJob takes an id as a string; afterwards the first stop of JOB-1001 must still have
        // the receipt count read before the delete.
        new DB_Jobs(app).deleteJob("1002");
        assertEquals(first.getDeliveryReceipts().size(), new DB_Jobs(app).getJob("JOB-1001").getDestinations().get(0).getDeliveryReceipts().size());

        new DB_Jobs(app).deleteJob(String.valueOf(stored.getId()));
        assertNull(new DB_Jobs(app).getJob("JOB-1001"));
    }

    @Test
    public void pendingDetailsWithAFractionalOdometerAreLaidOverTheStoredJob() throws Exception {
        assertTrue(new JobsParser().setJob(app, http("GET", "/api/jobs/find-by-code?code=JOB-1002", null)));
        // The key joins the details prefix with destination id 10021, a stop of JOB-1002. commit
        // writes at once, so the read below sees the entry.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).edit().putString("destination_details_10021",
                new JSONObject().put("odometer", "12500.5").put("remarks", "Gate 2").toString()).commit();

        Jobs job = new DB_Jobs(app).getJob("JOB-1002");
        // The fraction is kept on the job but not on the stop: 12500.5 stays 12500.5 as the job's
        // current odometer, while the stop's integer odometer holds 12500.
        assertEquals(12500.5, job.getCurrent_odometer(), 0);
        assertEquals(12500, job.getDestinations().get(0).getOdometer());
        assertEquals("Gate 2", job.getDestinations().get(0).getRemarks());
    }

    @Test
    public void routePathRowIsUnsyncedUntilMarkedSynced() throws Exception {
        DB_RoutePath routePath = new DB_RoutePath(app);
        JSONObject row = routePath.setJobLocationHistory(1001, "JOB-1001", 21, "Juan", 1, "Luzon", "14.6", "121.0", "90",
                "gps", false, true, false, false, true, 10, 5, 3, 7, "Foreground", 80, 0, 1, 1, "WIFI");

        JSONArray unsynced = routePath.getLogHistory("JOB-1001");
        assertEquals(1, unsynced.length());
        // The local_id of the returned row is the handle that the sync update below takes.
        assertEquals(row.getString("local_id"), unsynced.getJSONObject(0).getString("local_id"));

        routePath.updateLogSyncStatus(row.getString("local_id"));
        assertEquals(0, routePath.getLogHistory("JOB-1001").length());
    }
}
