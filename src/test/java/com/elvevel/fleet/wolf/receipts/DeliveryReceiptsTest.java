/*
 * Exercises the delivery-receipt screen of one destination against the test server. Each screen
 * test starts the job and arrives the destination over HTTP, opens the job, taps the first route
 * and then the DR button. It then chooses Accepted or Refused per row, types remarks and submits
 * through the receiver-name dialog. Results are read from the list rows and buttons, from the
 * destination as the server returns it, and from the submissions WolfHelper stores as failed. The
 * last two tests drive DRListAdapter directly with hand-built receipts.
 */
package com.elvevel.fleet.wolf.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.adapters.DRListAdapter;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Destinations.DeliveryReciepts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The delivery receipts of destination 10011 (DR-50001, DR-50002) of JOB-1001, reached
 * from the destination screen's DR button once the job is started and the destination arrived.
 */
public class DeliveryReceiptsTest extends DeviceTestCase {

    /**
     * Set by `openReceipts`; `receiptsList`, `clickSubmit` and `submitWithReceiver` read it, so
     * they need `openReceipts` to have run first in the same test.
     */
    private FragmentActivity activity;

    @Test
    public void acceptedAndRefusedReceiptsAreSentWithTheReceiverAndShownProcessed() throws Exception {
        ListView list = openReceipts();
        // Rows are chosen by position below: row 0 is DR-50001 with quantity 70, and row 1 is the
        // second receipt.
        assertEquals("DR-50001", text(list.getChildAt(0), R.id.dr_item_tracking_no));
        assertEquals("70", text(list.getChildAt(0), R.id.dr_item_quantity));
        choose(list, 0, R.id.rdoBtn_dr_accepted);
        choose(list, 1, R.id.rdoBtn_dr_refused);
        remarks(list, 1, "Torn covers");

        submitWithReceiver("Maria Santos");
        // The list changes only after the send completes, so `waitFor` polls until row 1 reads
        // Refused.
        waitFor("the receipts processed on the list", () -> "Refused".equals(text(receiptsList().getChildAt(1), R.id.dr_item_status)));

        JSONObject destination = serverDestination();
        assertEquals("Maria Santos", destination.getString("receiver_name"));
        JSONObject accepted = destination.getJSONArray("deliveryReciepts").getJSONObject(0);
        JSONObject refused = destination.getJSONArray("deliveryReciepts").getJSONObject(1);
        // On the server, 1 means accepted and 2 means refused; the next test shows that unsent
        // receipts stay at 0.
        assertEquals(1, accepted.getInt("delivery_status"));
        assertEquals(2, refused.getInt("delivery_status"));
        assertEquals("Torn covers", refused.getString("remarks"));
        list = receiptsList();
        assertEquals("Accepted", text(list.getChildAt(0), R.id.dr_item_status));
        assertEquals("Torn covers", text(list.getChildAt(1), R.id.dr_item_remarks));
        // Processed rows lose their radio group and the submit button is hidden, so nothing can be
        // submitted twice.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rdoGroup_DR).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_submit_dr).getVisibility());
    }

    @Test
    public void incompleteChoicesAndAnEmptyReceiverShowTheirToastsAndSendNothing() throws Exception {
        ListView list = openReceipts();
        choose(list, 0, R.id.rdoBtn_dr_accepted);
        // With only row 0 chosen, the unselected check fires before any remarks or receiver check.
        clickSubmit();
        assertEquals("Some DR(s) not selected.", ShadowToast.getTextOfLatestToast());

        choose(list, 1, R.id.rdoBtn_dr_refused);
        clickSubmit();
        assertEquals("All Refused DR(s) must have a remarks.", ShadowToast.getTextOfLatestToast());
        // Remarks of spaces only count as missing and give the same toast as empty remarks.
        remarks(list, 1, "   ");
        clickSubmit();
        assertEquals("All Refused DR(s) must have a remarks.", ShadowToast.getTextOfLatestToast());

        remarks(list, 1, "Wrong school");
        // A receiver name of spaces only is rejected like an empty one.
        submitWithReceiver("  ");
        assertEquals("Receiver name is required!", ShadowToast.getTextOfLatestToast());

        // Both receipts still at 0, no receiver name and nothing stored for resending: each
        // rejected attempt sent and kept nothing.
        for (int i = 0; i < 2; i++) {
            JSONObject dr = serverDestination().getJSONArray("deliveryReciepts").getJSONObject(i);
            assertEquals(0, dr.getInt("delivery_status"));
        }
        assertTrue(serverDestination().isNull("receiver_name"));
        assertEquals(0, new WolfHelper().getFailedDRs(app, destination()).length());
    }

    @Test
    public void submissionToAnUnreachableServerIsStoredAndTheSyncButtonResendsIt() throws Exception {
        ListView list = openReceipts();
        choose(list, 0, R.id.rdoBtn_dr_accepted);
        choose(list, 1, R.id.rdoBtn_dr_accepted);
        // The port is kept so that `serverBackOn` can reopen the server where the app posts.
        int port = serverGone();

        submitWithReceiver("Jose Cruz");
        View sync = activity.findViewById(R.id.btn_dr_sync);
        waitFor("the sync button", () -> sync.getVisibility() == View.VISIBLE);
        // A failed send stores one submission for 10011, shows the sync button, marks a row
        // unsynced and leaves the server unchanged.
        assertEquals(1, new WolfHelper().getFailedDRs(app, destination()).length());
        assertEquals(View.VISIBLE, receiptsList().getChildAt(1).findViewById(R.id.dr_item_sync_status).getVisibility());
        assertEquals(0, serverDestination().getJSONArray("deliveryReciepts").getJSONObject(0).getInt("delivery_status"));
        // Submitted once more while the server is still gone: two stored, each resent with its own dialog.
        choose(receiptsList(), 0, R.id.rdoBtn_dr_accepted);
        choose(receiptsList(), 1, R.id.rdoBtn_dr_accepted);
        submitWithReceiver("Jose Cruz");
        // A second failed submission is stored next to the first rather than replacing it, so the
        // count becomes 2.
        waitFor("the second submission stored", () -> new WolfHelper().getFailedDRs(app, destination()).length() == 2);

        // Try-with-resources closes the reopened server once the resend has been checked.
        try (ServerSocket server = serverBackOn(port)) {
            sync.performClick();
            // A single sync tap must empty the store of both submissions; the test then waits
            // until row 0's unsynced mark is hidden.
            waitFor("the stored submissions sent", () -> new WolfHelper().getFailedDRs(app, destination()).length() == 0);
            waitFor("the refreshed list", () -> receiptsList().getChildAt(0).findViewById(R.id.dr_item_sync_status).getVisibility() == View.GONE);
        }
        // Every dialog shown during the test, including any opened by the resend, must be closed
        // by the end.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        assertEquals(View.GONE, sync.getVisibility());
        JSONObject destination = serverDestination();
        assertEquals("Jose Cruz", destination.getString("receiver_name"));
        // Row 1 at status 1 shows that the resent data reached the server.
        assertEquals(1, destination.getJSONArray("deliveryReciepts").getJSONObject(1).getInt("delivery_status"));
    }

    @Test
    public void submissionFailingAfterTheDriverLeftTheListIsStillStored() throws Exception {
        ListView list = openReceipts();
        choose(list, 0, R.id.rdoBtn_dr_accepted);
        choose(list, 1, R.id.rdoBtn_dr_accepted);
        serverGone();
        clickSubmit();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("Jose Cruz");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is pressed right after Ok, before the looper is idled, so the failure happens after
        // the screen is left; it must still be stored.
        activity.onBackPressed();
        waitFor("the submission stored", () -> new WolfHelper().getFailedDRs(app, destination()).length() == 1);
    }

    @Test
    public void processedReceiptsNeitherBlockNorJoinASubmission() throws Exception {
        // Receipts at status 1 or 2 count as already processed; those at 0 are still open.
        DeliveryReciepts delivered = receipt("DR-1", 1), refusedBefore = receipt("DR-4", 2);
        DeliveryReciepts pending = receipt("DR-2", 0), refused = receipt("DR-3", 0);
        ArrayList<DeliveryReciepts> drs = new ArrayList<>(Arrays.asList(delivered, refusedBefore, pending, refused));
        DRListAdapter adapter = new DRListAdapter(app, () -> { });
        adapter.updateDRList(drs);
        // Only the two open receipts are chosen: acceptance status 1 accepts and 2 refuses.
        pending.setSelected(true);
        pending.setAcceptance_status(1);
        refused.setSelected(true);
        refused.setAcceptance_status(2);
        refused.setRemarks("Closed");

        JSONObject items = adapter.getDRitems();
        // is_selectedall is true even though the processed receipts were never selected, so the
        // selection check skips them.
        assertTrue(items.getBoolean("is_selectedall"));
        assertTrue(items.getBoolean("is_remarks_completed"));
        JSONObject sent = items.getJSONObject("dr_items");
        // Only DR-2 appears in dr_items. Refused open receipts go to refused_dr_items with their
        // remarks, and processed receipts join neither list.
        assertEquals(new JSONArray().put("DR-2").toString(), sent.getJSONArray("dr_items").toString());
        assertEquals(1, sent.getJSONArray("refused_dr_items").length());
        assertEquals("Closed", sent.getJSONArray("refused_dr_items").getJSONObject(0).getString("remarks"));

        pending.setSelected(false);
        assertFalse(adapter.getDRitems().getBoolean("is_selectedall"));
        // isAllDRsProcessed is false while any receipt is at status 0, and true for a list of only
        // the status 1 and 2 receipts.
        assertFalse(WolfHelper.isAllDRsProcessed(drs));
        assertTrue(WolfHelper.isAllDRsProcessed(new ArrayList<>(Arrays.asList(delivered, refusedBefore))));
    }

    @Test
    public void recycledRowShowsAndTakesTheRemarksOfItsOwnReceipt() {
        DeliveryReciepts first = receipt("DR-1", 0), second = receipt("DR-2", 0);
        first.setRemarks("");
        second.setAcceptance_status(2);
        second.setRemarks("Closed");
        DRListAdapter adapter = new DRListAdapter(app, () -> { });
        adapter.updateDRList(new ArrayList<>(Arrays.asList(first, second)));
        // The row built for position 0 is passed back as the convertView for position 1, as
        // ListView does when it reuses rows.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        EditText box = row.findViewById(R.id.dr_refused_remarks);
        assertEquals("Closed", box.getText().toString());

        // Typing must update only the receipt now bound to the reused row; the first receipt keeps
        // its empty remarks.
        box.setText("Wrong school");
        assertEquals("", first.getRemarks());
        assertEquals("Wrong school", second.getRemarks());
    }

    private static DeliveryReciepts receipt(String trackingNo, int deliveryStatus) {
        DeliveryReciepts dr = new DeliveryReciepts();
        dr.setTracking_no(trackingNo);
        dr.setDelivery_status(deliveryStatus);
        return dr;
    }

    /** The job started and destination 10011 arrived on the server; its DR list opened from the job screen. */
    private ListView openReceipts() throws Exception {
        // Server state is set before the screen opens, so the job loads already started with the
        // destination arrived.
        http("POST", "/api/jobs/1001/set-starting-odometer", "{}");
        http("POST", "/api/jobs/1001/destination/10011/auto-arrive", "{}");
        activity = openJob("JOB-1001");
        ListView routes = activity.findViewById(R.id.job_detail_route_list);
        routes.performItemClick(routes.getChildAt(0), 0, routes.getAdapter().getItemId(0));
        // Idling runs the work posted by the row tap, so the DR button is there to be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_drs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return receiptsList();
    }

    private ListView receiptsList() {
        return activity.findViewById(R.id.listview_drs);
    }

    private static void choose(ListView list, int position, int radioId) {
        list.getChildAt(position).findViewById(radioId).performClick();
        // Lets the work posted by the click run before the next row is touched or read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void remarks(ListView list, int position, String text) {
        ((EditText) list.getChildAt(position).findViewById(R.id.dr_refused_remarks)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickSubmit() {
        activity.findViewById(R.id.btn_submit_dr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submit, the receiver's name typed into the dialog, Ok. */
    private void submitWithReceiver(String name) {
        clickSubmit();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The name box is found by searching the dialog's views for the first EditText.
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Destination 10011 as the app keys its stored submissions. */
    private static Destinations destination() {
        Destinations destination = new Destinations();
        // Only the id is filled in.
        destination.setId(10011);
        return destination;
    }

    private static JSONObject serverDestination() throws Exception {
        // Fetches the job by code and takes its first destination, which these tests read as
        // 10011.
        return new JSONObject(http("GET", "/api/jobs/find-by-code?code=JOB-1001", null)).getJSONObject("data").getJSONArray("destinations").getJSONObject(0);
    }
}
