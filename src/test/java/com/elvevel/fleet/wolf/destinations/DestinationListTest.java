/*
 * Drives a job's destination list against the test server. Stops are added by purpose (meal, sales
 * call, office) through the add-location dialogs and the place search, and open stops are
 * cancelled. The tests check which rows open for each stop and job state. Submissions made while
 * the server is gone are kept in the preferences under destination_ keys and resent from the row's
 * sync buttons once serverBackOn restores it. A refresh must drop a stored copy once the server
 * already shows that step. The private helpers wrap the dialog, place-search and preference steps
 * the tests repeat.
 */
package com.elvevel.fleet.wolf.destinations;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.elvevel.fleet.wolf.constants.WolfConstants.MESSAGES.CHANGE_LOCATION_REQUEST;
import static com.elvevel.fleet.wolf.constants.WolfConstants.MESSAGES.PENDING_ARRIVED_DESTINATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import com.elvevel.fleet.wolf.FragmentActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.VPNAccounts;
import com.elvevel.fleet.wolf.parser.JobsParser;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;
import java.util.TreeSet;

/** Adding and cancelling stops, which rows open, resending what a 503 stored. */
public class DestinationListTest extends DestinationTestCase {

    /**
     * Socket returned by serverBackOn in the resend tests; it is closed after each test and stays
     * null in the others.
     */
    private ServerSocket relay;
    /**
     * Port that serverGone returns; it is handed back to serverBackOn when the server comes back.
     */
    private int relayPort;

    @Test
    public void mealStopTypedInThePlaceSearchJoinsTheList() throws Exception {
        open("JOB-1002");
        purpose("Meals");
        // A latitude that is not a number is refused with a toast before anything is sent, so the
        // purpose is picked again for the valid entry.
        place("Jollibee", "Ayala Ave, Makati City", "north", "121.0244");
        assertEquals("Invalid coordinates", toast());

        purpose("Meals");
        place("Jollibee", "Ayala Ave, Makati City", "14.5547", "121.0244");
        answer(BUTTON_POSITIVE);
        waitForToast("Meal destination successfully added.");
        settle();
        assertTrue(row("Ayala Ave, Makati City").isShown());
        // The new meal stop is expected on the server as destination 10024, with the latitude
        // typed into the place search.
        JSONObject added = serverDestination(10024);
        assertEquals(8, added.getInt("request_type"));
        assertEquals(14.5547, added.getDouble("drop_off_lat"), 1e-9);
    }

    @Test
    public void salesCallTakesTheAccountFoundWhileTyping() throws Exception {
        open("JOB-1002");
        purpose("Sales Call");
        Dialog search = dialog();
        ((SearchView) search.findViewById(R.id.search_vpn)).setQuery("Mary", false);
        ListView accounts = search.findViewById(R.id.listview_vpn);
        // The account list fills as the query is typed, so the test polls for the two matches of
        // Mary before picking one by name.
        waitFor("the accounts", () -> accounts.getCount() == 2);
        for (int i = 0; i < accounts.getCount(); i++) {
            if (((VPNAccounts) accounts.getItemAtPosition(i)).getAccountName().equals("St. Mary's Academy")) accounts.performItemClick(null, i, i);
        }
        // The place name is left empty; the request that is sent must carry the chosen account's
        // name and code instead.
        place("", "Katipunan Ave, Quezon City", "14.6390", "121.0770");
        answer(BUTTON_POSITIVE);
        waitForToast(CHANGE_LOCATION_REQUEST);
        JSONObject asked = lastRequest();
        assertEquals("St. Mary's Academy", asked.getString("name"));
        assertEquals("VPN-0002", asked.getString("account_code"));
        assertEquals(3, asked.getInt("request_type"));
    }

    @Test
    public void officeComesFromTheServerListAndEveryChoiceIsRequired() throws Exception {
        open("JOB-1002");
        // OK with no purpose chosen is refused first.
        click(R.id.btn_add_location);
        answer(BUTTON_POSITIVE);
        assertEquals("No Selected Request Type", toast());
        purpose("Office");
        // Adding with no office chosen is refused before any request is sent.
        offices().findViewById(R.id.office_btn_add).performClick();
        assertEquals("No Selected Office", toast());

        purpose("Office");
        // The office dialog is opened again and awaited through offices(), since its list comes
        // from the server.
        ViewGroup group = offices().findViewById(R.id.office_rdo_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals("Acme Makati Branch")) group.getChildAt(i).performClick();
        }
        dialog().findViewById(R.id.office_btn_add).performClick();
        waitForToast(CHANGE_LOCATION_REQUEST);
        JSONObject asked = lastRequest();
        assertEquals("Acme Makati Branch", asked.getString("name"));
        assertEquals(7, asked.getInt("request_type"));
        // The latitude comes from the chosen office in the server list; nothing is typed.
        assertEquals(14.549, asked.getDouble("drop_off_lat"), 1e-9);
    }

    @Test
    public void openStopIsCancelledFromItsRow() throws Exception {
        open("JOB-1002");
        // Greenbelt Bookstore's row has no cancel button while Poblacion Learning Center's row has
        // one, so only the latter can be cancelled.
        assertFalse(shows(row("Greenbelt Bookstore"), R.id.cancel_destination));
        row("Poblacion Learning Center").findViewById(R.id.cancel_destination).performClick();
        // Runs the main looper so the confirmation dialog is showing before it is answered.
        idle();
        answer(BUTTON_POSITIVE);
        waitForToast("Please wait while your request to cancel Poblacion Learning Center is being processed.");
        settle();
        // The row is gone once the list settles, and the server marks the stop as deleted.
        assertNull(row("Poblacion Learning Center"));
        assertEquals(1, serverDestination(10022).getInt("is_deleted"));
    }

    @Test
    public void whileAStopIsArrivedOnlyItAndSettledOnesOpen() throws Exception {
        open("JOB-1002");
        // Tapping a stop other than the arrived one shows the pending-arrival message and keeps
        // the list on screen.
        tap("Poblacion Learning Center");
        assertEquals(PENDING_ARRIVED_DESTINATION, toast());
        assertTrue(list().isShown());
        // A stop that is already settled still opens its screen.
        tap("Breakfast stop");
        assertEquals("Breakfast stop", text(R.id.destination_name));
    }

    @Test
    public void jobNotStartedOffersNoAddCancelOrOpen() throws Exception {
        open("JOB-1001");
        // For a job that has not started there is no add button and no cancel button, and tapping
        // a row leaves the list showing.
        assertFalse(view(R.id.btn_add_location).isShown());
        assertFalse(shows(row("St. Mary's Academy"), R.id.cancel_destination));
        tap("St. Mary's Academy");
        assertTrue(list().isShown());
    }

    @Test
    public void detailsAndPhotoKeptWhileTheServerIsGoneAreResentFromTheRow() throws Exception {
        // The server is gone from the start, so the details and photo saves below are kept in the
        // preferences instead of being sent.
        relayPort = serverGone();
        open("JOB-1002");
        tap("Greenbelt Bookstore");
        click(R.id.btn_set_destination_details);
        Dialog details = dialog();
        ((EditText) details.findViewById(R.id.destination_odometer)).setText("20430");
        ((EditText) details.findViewById(R.id.completion_remarks)).setText("Met the buyer");
        details.findViewById(R.id.btn_take_photo).performClick();
        camera();
        // The thumbnail appears only after the camera step, so its count is polled rather than
        // read once.
        waitFor("the photo", () -> thumbnails(details) == 1);
        details.findViewById(R.id.btn_bottom_save).performClick();
        waitForStored("destination_details_10021");
        click(R.id.btn_destination_addphoto);
        Dialog add = dialog();
        add.findViewById(R.id.btn_add_photo).performClick();
        camera();
        waitFor("the photo", () -> thumbnails(add) == 1);
        add.findViewById(R.id.btn_bottom_save).performClick();
        waitForStored("destination_addphoto_10021");
        // Going back to the list shows the row's sync buttons for the stored copies.
        activity.onBackPressed();
        settle();

        relay = serverBackOn(relayPort);
        resend("Greenbelt Bookstore", R.id.btn_sync_destination_details);
        assertEquals("Met the buyer", serverDestination(10021).getString("remarks"));
        resend("Greenbelt Bookstore", R.id.btn_sync_destination_photo);
        // The server holds two files: the photo sent with the details and the one added on its
        // own.
        assertEquals(2, serverDestination(10021).getJSONArray("files").length());
        // Every destination_ key is gone once both resends are done.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void departAndArriveKeptWhileTheServerIsGoneAreResentFromTheRow() throws Exception {
        // With details already on the server, Greenbelt Bookstore can be departed. A weak fix of
        // two satellites brings up the depart and arrive buttons.
        serverHasDetails();
        relayPort = serverGone();
        open("JOB-1002");
        tap("Greenbelt Bookstore");
        satellites(2);
        click(R.id.btn_complete_destination);
        answer(BUTTON_POSITIVE);
        waitForStored("destination_auto_depart_10021");
        // The button is disabled at once, even though the departure is only stored.
        assertFalse(view(R.id.btn_complete_destination).isEnabled());
        activity.onBackPressed();
        settle();
        tap("Poblacion Learning Center");
        satellites(2);
        click(R.id.btn_arrive);
        answer(BUTTON_POSITIVE);
        waitForStored("destination_auto_arrive_10022");
        assertFalse(view(R.id.btn_arrive).isEnabled());
        activity.onBackPressed();
        settle();

        relay = serverBackOn(relayPort);
        resend("Greenbelt Bookstore", R.id.btn_sync_destination_depart);
        // Status 1 after the depart and 6 after the arrival, the same values the online screen
        // tests expect.
        assertEquals(1, serverDestination(10021).getInt("status"));
        resend("Poblacion Learning Center", R.id.btn_sync_destination_arrive);
        assertEquals(6, serverDestination(10022).getInt("status"));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void storedCopiesAreDroppedOnceTheServerHasCaughtUp() throws Exception {
        SharedPreferences.Editor kept = prefs().edit();
        // One stored copy of each kind is written for destination 10021, each a bare {} value,
        // plus image sets for details and add-photo.
        for (String key : new String[]{"auto_arrive_", "auto_depart_", "details_", "addphoto_"}) kept.putString("destination_" + key + "10021", "{}");
        Set<String> photo = Set.of("content://com.elvevel.fleet.wolf.fileprovider/my_images/a.jpg");
        kept.putStringSet("destination_images_details10021", photo).putStringSet("destination_images_addphoto10021", photo).commit();

        // With the server as first seeded, the first refresh drops only the arrival copy. The
        // departure, details and add-photo copies and both image sets remain.
        refresh();
        assertEquals(Set.of("destination_auto_depart_10021", "destination_details_10021", "destination_images_details10021",
                "destination_addphoto_10021", "destination_images_addphoto10021"), stored());
        serverHasDetails();
        // Once the server has the details, the details copy and its image set go.
        refresh();
        assertEquals(Set.of("destination_auto_depart_10021", "destination_addphoto_10021", "destination_images_addphoto10021"), stored());
        serverHasDeparture();
        refresh();
        // Once the departure is on the server, the departure and add-photo copies and the
        // add-photo image set are all dropped.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void closedJobScreenLeavesNoLocationReceiverBehind() throws Exception {
        open("JOB-1002");
        long receivers = locationReceivers();
        // A second job screen runs through its whole lifecycle. Its location receiver must be
        // unregistered by destroy, so the count returns to the one taken before.
        Robolectric.buildActivity(FragmentActivity.class).setup().pause().stop().destroy();
        idle();
        assertEquals(receivers, locationReceivers());
    }

    /**
     * Counts the receivers registered on the application whose filter takes the LOCATION_CHANGED
     * broadcast.
     */
    private long locationReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED")).count();
    }

    /** The job as the server has it, read in as a refresh does. */
    private void refresh() throws Exception {
        // The setJob result is not checked here; callers look at the stored preference keys
        // afterwards.
        new JobsParser().setJob(app, http("GET", "/api/jobs/find-by-code?code=JOB-1002", null));
    }

    /** Add Location, then the purpose with this label, then OK. */
    private void purpose(String label) {
        click(R.id.btn_add_location);
        ListView purposes = ((AlertDialog) dialog()).getListView();
        // Each item whose text equals the label is clicked. With no match, OK is pressed with no
        // purpose chosen.
        for (int i = 0; i < purposes.getCount(); i++) {
            if (label.equals(purposes.getItemAtPosition(i).toString())) purposes.performItemClick(null, i, i);
        }
        answer(BUTTON_POSITIVE);
    }

    /** The driver types the place in the place search the screen opened and taps OK. */
    private void place(String... nameAddressLatLng) {
        // The place search is the last activity the screen started for a result. Its intent both
        // builds the search and routes the result back.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, search.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        // The first four children of the form are the name, address, latitude and longitude
        // fields, filled in that order, so at least four strings must be passed. The fifth child
        // is the OK button.
        for (int i = 0; i < 4; i++) ((EditText) form.getChildAt(i)).setText(nameAddressLatLng[i]);
        form.getChildAt(4).performClick();
        // The search's result code and intent are delivered to the screen as if the search had
        // finished; idle then runs the screen's handling.
        shadowOf(activity).receiveResult(search.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();
    }

    private Dialog offices() throws Exception {
        // The office list comes from the server, so this polls until the dialog is showing with
        // the radio group.
        waitFor("the offices", () -> dialog().isShowing() && dialog().findViewById(R.id.office_rdo_group) != null);
        return dialog();
    }

    /** The destination of the last change request the server got. */
    private static JSONObject lastRequest() throws Exception {
        JSONArray requests = new JSONObject(http("GET", "/__state", null)).getJSONArray("destinationRequests");
        // An empty request list makes this index -1, and the call throws.
        return requests.getJSONObject(requests.length() - 1).getJSONObject("destination");
    }

    /** The row shows its sync button; tapping it resends, and the button goes once the copy is cleared. */
    private void resend(String name, int button) throws Exception {
        assertTrue(shows(row(name), button));
        // Toasts shown earlier are cleared, so only toasts from this resend remain for the wait.
        ShadowToast.reset();
        row(name).findViewById(button).performClick();
        waitForSynced();
        assertFalse(shows(row(name), button));
    }

    private void waitForStored(String key) throws Exception {
        // Waits for the copy to be written, then settles the screen before the next step.
        waitFor(key, () -> prefs().contains(key));
        settle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
    }

    /** The stored copies of destination submissions. */
    private Set<String> stored() {
        // Sorted for readable output; comparing with Set.of ignores order.
        Set<String> keys = new TreeSet<>();
        // The prefix also covers the image sets, because their keys start with
        // destination_images_.
        for (String key : prefs().getAll().keySet()) if (key.startsWith("destination_")) keys.add(key);
        return keys;
    }

    @After
    public void stopRelay() throws IOException {
        if (relay != null) relay.close();
    }
}
