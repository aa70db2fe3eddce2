/*
 * Drives the started plugin's pane through the test activity: the list and table adapters, the
 * filter box, sorting by spinner and by header clicks, drag reordering saved to the database, row
 * clicks that pan the map, and the Traccar and table dialogs, whose edits reach the server or the
 * database and the map. Helpers poll for a RecyclerView child count, type filter text, join ids,
 * compare the map focus point with a record, and take the newest AlertDialog from Robolectric.
 * Tests wait for the row count again before using view holders after a sort or drag.
 */
package com.dravitra.plugin;

import static com.dravitra.plugin.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.ipc.AtakBroadcast;
import com.dravitra.plugin.TertiaryTrackerAdapter.SortCriteria;
import com.dravitra.plugin.api.TraccarApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 5 to 7: the pane's list views and the two details dialogs, through the started plugin. */
@RunWith(RobolectricTestRunner.class)
public class PaneJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    /**
     * Polls until the view holds exactly that many children, then returns it.
     */
    private RecyclerView shown(int id, int rows) throws InterruptedException {
        RecyclerView rv = activity.findViewById(id);
        waitFor(rows + " rows", () -> rv.getChildCount() == rows);
        return rv;
    }

    /**
     * The assertions that follow read the adapter right away, with no waiting.
     */
    private static void filter(String text) {
        ((EditText) activity.findViewById(R.id.pane_filter)).setText(text);
    }

    private static String ids(List<TrackerRecord> records) {
        return records.stream().map(TrackerRecord::getTrackerId).collect(Collectors.joining(","));
    }

    /**
     * Panning counts only if the map focus equals the record's coordinates within 1e-9.
     */
    private static void assertPannedTo(TrackerRecord r) {
        assertEquals(r.getLatitude(), mapView.getFocusPoint().getLatitude(), 1e-9);
        assertEquals(r.getLongitude(), mapView.getFocusPoint().getLongitude(), 1e-9);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tertiaryListFiltersSortsDragsIntoDatabaseAndPans() throws Exception {
        startServers(false);
        startPlugin("TERTIARY");
        RecyclerView rv = shown(R.id.pane_list, 2);
        TertiaryTrackerAdapter a = (TertiaryTrackerAdapter) rv.getAdapter();
        // A callback on the same adapter, so moves and their end can be driven directly instead of
        // by touch.
        ItemMoveCallback drag = new ItemMoveCallback(a);
        assertEquals("100001,100002", ids(a.getTrackers()));

        // "medic" leaves only 100002.
        filter("medic");
        assertEquals("100002", ids(a.getTrackers()));
        filter("");

        // The two-argument form: Robolectric's one-argument setSelection also calls the listener itself.
        Spinner sort = activity.findViewById(R.id.pane_sort);
        // A speed sort puts 100002 ahead of 100001.
        sort.setSelection(SortCriteria.SPEED.ordinal(), false);
        waitFor("speed sort", () -> ids(a.getTrackers()).equals("100002,100001"));
        sort.setSelection(SortCriteria.DEFAULT.ordinal(), false);
        // Long-press drag is allowed again only once the default sort is back.
        waitFor("drag allowed", drag::isLongPressDragEnabled);

        shown(R.id.pane_list, 2);
        // After the move, clearView is called; the database then lists 100001 before 100002, with
        // the second at order 1.
        drag.onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        drag.clearView(rv, rv.findViewHolderForAdapterPosition(1));
        List<TrackerRecord> saved = DBHandler.getInstance().getLatestTrackerRecords(true);
        assertEquals("100001,100002", ids(saved));
        assertEquals(1, saved.get(1).getDisplayOrder()); // the dragged order is read back from the database

        shown(R.id.pane_list, 2);
        // Clicking the second row's view must pan the map to that tracker.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertPannedTo(a.getTrackers().get(1));
    }

    @Test
    public void alternateTableFiltersSortsByHeadersAndPans() throws Exception {
        startServers(false);
        startPlugin("ALTERNATE");
        RecyclerView rv = shown(R.id.pane_list, 2);
        AlternateTrackerAdapter a = (AlternateTrackerAdapter) rv.getAdapter();

        filter("bravo");
        assertEquals("100002", ids(a.getTrackers()));
        filter("");
        // After two clicks on the name header, 100002 comes before 100001.
        activity.findViewById(R.id.header_name).performClick();
        activity.findViewById(R.id.header_name).performClick();
        assertEquals("100002,100001", ids(a.getTrackers()));
        // In the table, clicking the name cell inside the row is what pans.
        shown(R.id.pane_list, 2).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name).performClick();
        assertPannedTo(a.getTrackers().get(1));
    }

    @Test
    public void traccarDialogSavesNameModelAndAttributeToServer() throws Exception {
        startServers(false);
        startPlugin("TERTIARY");
        // The first row's settings button opens the Traccar dialog. Its fields sit in the first
        // child of the dialog view, and the edits at indexes 1, 3 and 5 set name, model and role.
        shown(R.id.pane_list, 2).getChildAt(0).findViewById(R.id.settings_button).performClick();
        ViewGroup fields = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText("Alpha-2");
        ((EditText) fields.getChildAt(3)).setText("X1");
        ((EditText) fields.getChildAt(5)).setText("Scout");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A separate client with the same URL and TOKEN reads the devices back. The unit attribute
        // "North", not typed here, must still be on the device after the save.
        TraccarApiClient client = new TraccarApiClient();
        client.setCredentials(Preferences.getInstance(activity).getTraccarUrl(), TOKEN, null, false);
        waitFor("the server's device changed", () -> client.getDevices(new HashMap<>()).stream().anyMatch(r ->
                "Alpha-2".equals(r.getName()) && "X1".equals(r.getModelTag()) && "Scout".equals(r.getRoleTag())
                        && "North".equals(r.getAdditionalAttributes().get("unit"))));
    }

    /** The table row whose name reads the given text. */
    private static View row(RecyclerView rv, String name) {
        // Matches the name text of each laid-out row; a missing name fails with AssertionError.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void tableRowsOpenTheirDialogsAndTagsSaveToDatabaseAndRedrawMarker() throws Exception {
        startServers(false);
        // "medium" puts a DetectionTableFragment in the table container and hides the filter box.
        startPlugin("medium");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.pane_table_container)
                instanceof DetectionTableFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.pane_filter).getVisibility());
        // A device CoT with a 15-digit uid, sent to COT_PORT, adds a third row.
        byte[] cot = ("<event version='2.0' uid='356938035643809' type='a-f-G' how='m-g'"
                + " time='2024-05-01T10:00:00Z' start='2024-05-01T10:00:00Z' stale='2099-01-01T00:00:00Z'>"
                + "<point lat='30.27' lon='-97.74' hae='0' ce='9' le='9'/>"
                + "<detail><contact callsign='Charlie'/></detail></event>").getBytes();
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(cot, cot.length, InetAddress.getLoopbackAddress(), COT_PORT));
        }
        shown(R.id.recycler_view, 3);
        // New credentials start a refresh, which saves and draws the network tracker too.
        AtakBroadcast.getInstance().sendBroadcast(new Intent("com.dravitra.plugin.CREDENTIALS_UPDATED"));
        // Waits until the root group's c lookup for callsign Charlie is non-null and the database
        // holds three trackers.
        waitFor("the refresh saved and drew it", () -> mapView.getRootGroup().c("callsign", "Charlie") != null
                && DBHandler.getInstance().getLatestTrackerRecords(true).size() == 3);
        RecyclerView rv = shown(R.id.recycler_view, 3);

        // A Traccar row's dialog is titled with its name; the network tracker's dialog uses
        // "Tracker " plus its id.
        row(rv, "Alpha").performClick();
        assertEquals("Alpha", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();

        row(rv, "Charlie").performClick();
        assertEquals("Tracker 356938035643809", shadowOf(dialog()).getTitle().toString());
        // Here the dialog view itself holds the fields: name tag at 1, role tag at 3 and the
        // colour spinner at 5.
        ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) fields.getChildAt(1)).setText("Delta");
        ((EditText) fields.getChildAt(3)).setText("Medic");
        Spinner colour = (Spinner) fields.getChildAt(5);
        assertTrue(colour.getAdapter() instanceof ColorSwatchSpinnerAdapter);
        // Position 1's swatch is Color.GREEN, and choosing it stores the tag "Green".
        View swatch = ((ViewGroup) colour.getAdapter().getDropDownView(1, null, colour)).getChildAt(0);
        assertEquals(Color.GREEN, ((ColorDrawable) swatch.getBackground()).getColor());
        colour.setSelection(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button before the database and map are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        TrackerRecord saved = DBHandler.getInstance().getLatestTrackerRecords(true).stream()
                .filter(r -> "356938035643809".equals(r.getTrackerId())).findFirst().get();
        assertEquals("Delta/Medic/Green", saved.getNameTag() + "/" + saved.getRoleTag() + "/" + saved.getColorTag());
        // The map then has an item under callsign Delta, so the marker is redrawn with the new
        // name tag.
        assertNotNull(mapView.getRootGroup().c("callsign", "Delta"));
    }
}
