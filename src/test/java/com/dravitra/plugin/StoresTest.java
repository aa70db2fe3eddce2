/*
 * Checks the plugin's in-memory stores and its list paging: SOS event de-duplication, tracker and
 * point storage in InMemoryTrackerStore, ten-per-page paging in DetectionDataManager and in the
 * table fragment's buttons, and Gson mapping of DeviceConfig JSON. Each test runs between
 * TestSupport.setUp and tearDown, so the singletons start empty. The paging tests build records
 * with records(n) and use the ids t0 upward to tell which record opens a page.
 */
package com.dravitra.plugin;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravitra.plugin.data.DeviceConfig;
import com.dravitra.plugin.data.ReasonsToWake;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    /**
     * Ids run from t0 to t(n-1), so a page's first id reveals its offset; for example, t20 opens
     * the third page of ten.
     */
    private static List<TrackerRecord> records(int n) {
        List<TrackerRecord> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new TrackerRecord());
            list.get(i).setTrackerId("t" + i);
        }
        return list;
    }

    @Test
    public void sosEventIsNewOnlyWhenTheTimestampChanges() {
        InMemoryTrackerStore s = InMemoryTrackerStore.getInstance();
        // The first timestamp seen for a tracker is only remembered, not reported as a new event.
        assertFalse(s.isNewSosEvent("a", "t1"));
        assertFalse(s.isNewSosEvent("a", "t1"));
        // A changed timestamp counts as new, and repeating it does not.
        assertTrue(s.isNewSosEvent("a", "t2"));
        assertFalse(s.isNewSosEvent("a", "t2"));
        // Empty and null timestamps are never new and do not replace the remembered t2, as the
        // next t2 check shows.
        assertFalse(s.isNewSosEvent("a", ""));
        assertFalse(s.isNewSosEvent("a", null));
        assertFalse(s.isNewSosEvent("a", "t2"));
        // Each tracker id keeps its own remembered timestamp, so b's first sighting is not new
        // either.
        assertFalse(s.isNewSosEvent("b", "t3"));
        InMemoryTrackerStore.releaseInstance();
        // A fresh instance after release has forgotten a, so t3 is again only a first sighting.
        assertFalse(InMemoryTrackerStore.getInstance().isNewSosEvent("a", "t3"));
    }

    @Test
    public void storeReplacesTrackersAndDropsPointsWithTheirTracker() throws Exception {
        InMemoryTrackerStore s = InMemoryTrackerStore.getInstance();
        List<TrackerRecord> list = records(2);
        // A record without an id is left out, so three inputs give a count of 2.
        list.add(new TrackerRecord());
        s.saveTrackers(list);
        assertEquals(2, s.getTrackersCount());
        // Null leaves the stored trackers untouched, while the empty list further down clears
        // them.
        s.saveTrackers(null);
        assertEquals(2, s.getTrackersCount());
        s.saveTrackerPoints("t0", new JSONArray("[{\"n\":1},{\"n\":2}]"));
        // The latest point is taken from the saved array's first element, n=1.
        assertEquals(1, s.getLatestTrackerPoint("t0").getInt("n"));
        // Saving a latest point replaces the whole point list with that one point: the length
        // becomes 1 and n becomes 3.
        s.saveLatestTrackerPoint("t0", new JSONObject("{\"n\":3}"));
        assertEquals(1, s.getTrackerPoints("t0").length());
        assertEquals(3, s.getLatestTrackerPoint("t0").getInt("n"));
        // Deleting a tracker removes its points too.
        s.deleteTracker("t0");
        assertNull(s.getTracker("t0"));
        assertNull(s.getTrackerPoints("t0"));
        s.saveTrackers(Collections.emptyList());
        assertEquals(0, s.getTrackersCount());
    }

    @Test
    public void dataManagerPagesByTenWithinBounds() {
        DetectionDataManager m = new DetectionDataManager(TestSupport.activity);
        TextView indicator = new TextView(TestSupport.activity);
        m.updatePageIndicator(indicator);
        // Even with no data the manager reports one page.
        assertEquals("Page 1/1", indicator.getText().toString());
        // 23 records make pages of 10, 10 and 3.
        for (TrackerRecord r : records(23)) m.addDetection(r);
        assertEquals(10, m.getCurrentPageData().size());
        // Each move returns whether the page changed: there is no page before the first, and a
        // third next from page one finds no fourth page.
        assertFalse(m.previousPage());
        assertTrue(m.nextPage());
        assertTrue(m.nextPage());
        assertFalse(m.nextPage());
        assertEquals("t20", m.getCurrentPageData().get(0).getTrackerId());
        assertEquals(3, m.getCurrentPageData().size());
        m.updatePageIndicator(indicator);
        assertEquals("Page 3/3", indicator.getText().toString());
        // Pages are zero-based; 3 is out of range, and the current page stays at the last index,
        // 2.
        m.setCurrentPage(3);
        assertEquals(2, m.getCurrentPage());
        assertTrue(m.previousPage());
        assertEquals("t10", m.getCurrentPageData().get(0).getTrackerId());
        m.clearDetections();
        // Clearing resets the page index to 0.
        assertEquals(0, m.getCurrentPage());
        assertTrue(m.getCurrentPageData().isEmpty());
    }

    @Test
    public void tableFragmentButtonsPageWithinBounds() {
        DetectionTableFragment f = new DetectionTableFragment();
        TestSupport.activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, f).commitNow();
        TextView indicator = f.getView().findViewById(R.id.page_indicator);
        Button prev = f.getView().findViewById(R.id.prev_page_button);
        Button next = f.getView().findViewById(R.id.next_page_button);
        RecyclerView list = f.getView().findViewById(R.id.recycler_view);
        // Clicking next before any list is set must not throw.
        next.performClick(); // before any list is set
        f.setTrackers(new ArrayList<>());
        // An empty list shows 0/0, unlike the data manager's 1/1, and both buttons are disabled.
        assertEquals("Page 0/0", indicator.getText().toString());
        assertFalse(prev.isEnabled() || next.isEnabled());
        // 21 records make three pages of 10, 10 and 1.
        f.setTrackers(records(21));
        assertEquals("Page 1/3", indicator.getText().toString());
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());
        assertEquals(10, list.getAdapter().getItemCount());
        // Three clicks from page one stop at page three; the extra click changes nothing.
        for (int i = 0; i < 3; i++) next.performClick();
        assertEquals("Page 3/3", indicator.getText().toString());
        assertFalse(next.isEnabled());
        assertEquals(1, list.getAdapter().getItemCount());
        // Back clicks likewise stop at page one.
        for (int i = 0; i < 3; i++) prev.performClick();
        assertEquals("Page 1/3", indicator.getText().toString());
    }

    @Test
    public void deviceConfigMapsJsonBySerializedNames() {
        // Both currentFW and currentFirmware are present; the current-firmware getter returns 1.2,
        // the currentFW value, and the OTA firmware stays null.
        DeviceConfig c = new Gson().fromJson("{\"currentFW\":\"1.2\",\"currentFirmware\":\"x\",\"id\":7,"
                + "\"deviceId\":9,\"interval\":60,\"reset\":1,\"updateAvailibility\":2,\"forceFw\":true,"
                + "\"timed\":[5],\"reasonsToWake\":[{\"move\":true,\"geofence\":false},{\"move\":false}]}",
                DeviceConfig.class);
        // id and deviceId come back as Long, and the timed entry 5 comes back as the Double 5.0.
        assertEquals(Arrays.asList("1.2", 7L, 9L, 60, 1, 2, true, Arrays.asList(5.0), null),
                Arrays.asList(c.getCurrentFirmware(), c.getConfigId(), c.getDeviceId(), c.getUpdateIntervalSeconds(),
                        c.getResetValue(), c.getUpdateAvailibility(), c.getForceFw(), c.getTimedActions(),
                        c.getOtaFirmware()));
        assertEquals(2, c.getReasonsToWake().size());
        ReasonsToWake w0 = c.getReasonsToWake().get(0), w1 = c.getReasonsToWake().get(1);
        // A wake reason without a geofence key leaves geofence null rather than false.
        assertEquals(Arrays.asList(true, false, false, null),
                Arrays.asList(w0.getMove(), w0.getGeofence(), w1.getMove(), w1.getGeofence()));
    }
}
