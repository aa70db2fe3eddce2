/*
 * Feeds hand-built CoT events into a NetworkDiscoveryManager made with the test activity and
 * Preferences, and records the listener's discovered, updated and removed callbacks in three
 * lists. feed hands each event with source "udp" to the manager, then idles the main looper so
 * work posted there has run before the assertions. The tests cover which uids and details count as
 * tracker devices, repeated messages, fields taken from remarks and detail elements, when newer,
 * older or position-less messages update a record, the discovery preference, and stopping.
 */
package com.dravitra.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Network trackers found in the CoT the host receives. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiscoveryManagerTest {
    private static final String T0 = "2024-05-01T10:00:00.000Z";
    /**
     * A takv detail whose device text the tests expect to be treated as a tracker.
     */
    private static final String TAKV = "<takv device=\"GoTAK Tracker\"/>";
    private final List<TrackerRecord> found = new ArrayList<>();
    private final List<TrackerRecord> updated = new ArrayList<>();
    private final List<TrackerRecord> removed = new ArrayList<>();
    private Preferences prefs;
    private NetworkDiscoveryManager ndm;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        prefs = Preferences.getInstance(TestSupport.activity);
        ndm = new NetworkDiscoveryManager(TestSupport.activity, null, prefs);
        ndm.setNetworkDiscoveryListener(new NetworkDiscoveryManager.NetworkDiscoveryListener() {
            public void onNetworkTrackerDiscovered(TrackerRecord t) { found.add(t); }
            public void onNetworkTrackerUpdated(TrackerRecord t) { updated.add(t); }
            public void onNetworkTrackerRemoved(TrackerRecord t) { removed.add(t); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The manager is disposed before the shared environment is torn down.
        ndm.dispose();
        TestSupport.tearDown();
    }

    /**
     * Default position is 48.1, 11.5 with hae 500. A null detail leaves out the detail element
     * entirely.
     */
    private static CotEvent ev(String uid, String time, String detail) {
        return ev(uid, time, detail, "48.1", "11.5", "500");
    }

    private static CotEvent ev(String uid, String time, String detail, String lat, String lon, String hae) {
        return CotEvent.parse("<event version=\"2.0\" uid=\"" + uid + "\" type=\"a-f-G-U-C\" time=\"" + time
                + "\" start=\"" + time + "\" stale=\"2030-01-01T00:00:00.000Z\" how=\"m-g\">"
                + "<point lat=\"" + lat + "\" lon=\"" + lon + "\" hae=\"" + hae + "\" ce=\"10\" le=\"10\"/>"
                + (detail == null ? "" : "<detail>" + detail + "</detail>") + "</event>");
    }

    private void feed(CotEvent... events) {
        for (CotEvent e : events) {
            ndm.a(e, e.getUID(), "udp");
        }
        // Without idling, callbacks posted to the main looper might not have run, and the lists
        // could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> ids(List<TrackerRecord> records) {
        List<String> ids = new ArrayList<>();
        records.forEach(r -> ids.add(r.getTrackerId()));
        return ids;
    }

    @Test
    public void onlyTrackerDevicesAreDiscoveredAndSameSignatureOnlyOnce() {
        // Not discovered: the host's own uid, an ANDROID- uid, a UUID-shaped uid, a phone takv, a
        // plain contact with remarks, and a 15-digit uid with no detail. Discovered: a tracker
        // takv, a 15-digit uid with a contact, a LocationType remark, and the
        // Serial/Type/Battery/Timestamp remarks. The repeated trk-1 event adds nothing.
        feed(ev(MapView.getDeviceUid(), T0, TAKV),
                ev("ANDROID-77", T0, TAKV),
                ev("0a1b2c3d-0000-4000-8000-00000000abcd", T0, TAKV),
                ev("phone-1", T0, "<takv device=\"Samsung S21\"/>"),
                ev("plain-1", T0, "<contact callsign=\"x\"/><remarks>hello</remarks>"),
                ev("987654321098765", T0, null),
                ev("trk-1", T0, TAKV),
                ev("123456789012345", T0, "<contact callsign=\"imei\"/>"),
                ev("lb-1", T0, "<remarks>LocationType: GPS</remarks>"),
                ev("gt-1", T0, "<remarks>Serial: 1\nType: X\nBattery: 50\nTimestamp: 1</remarks>"),
                ev("trk-1", T0, TAKV));
        assertEquals(List.of("trk-1", "123456789012345", "lb-1", "gt-1"), ids(found));
        assertTrue(updated.isEmpty());

        // Same uid and same time, but a new "Batt: 40" remark, which counts as an update.
        feed(ev("trk-1", T0, TAKV + "<remarks>Batt: 40</remarks>"));
        // The updated list holds the very object from found, so the record is changed in place.
        assertEquals(List.of(found.get(0)), updated);
        assertEquals(40, found.get(0).getBattery());
    }

    @Test
    public void disabledDiscoveryDropsEventsWithoutMarkingThemSeen() {
        // While discovery is off, the event is neither reported nor stored. After re-enabling, the
        // same event is reported, so it was not remembered as seen.
        prefs.setNetworkDiscoveryEnabled(false);
        feed(ev("trk-2", T0, TAKV));
        assertTrue(found.isEmpty() && ndm.getNetworkTrackers().isEmpty());
        prefs.setNetworkDiscoveryEnabled(true);
        feed(ev("trk-2", T0, TAKV));
        assertEquals(List.of("trk-2"), ids(found));
    }

    @Test
    public void newRecordTakesFieldsFromRemarksAndDetailElements() {
        // Battery comes from the status element (77). Temperature has its °C unit removed,
        // LocationType is upper-cased, and the Timestamp remark in milliseconds replaces the event
        // time. The group name goes to the colour tag and the role to the role tag.
        feed(ev("trk-3", T0, "<takv device=\"GoTAK Tracker\" platform=\"P\"/><contact callsign=\"Bravo\"/>"
                + "<status battery=\"77\"/><__group name=\"Red\" role=\"Medic\"/><track speed=\"10\" course=\"90\"/>"
                + "<remarks>Serial: S9\nModel: XL\nTemperature: 23.5\u00b0C\nLocationType: gps\nAGL: 12.5\n"
                + "Timestamp: 1714557600123\nFirmware: 3.1\nBattery: 5</remarks>"));
        TrackerRecord r = found.get(0);
        assertEquals("trk-3", r.getTrackerId());
        assertEquals("Bravo", r.getName());
        assertEquals("Bravo", r.getNameTag());
        assertEquals(48.1, r.getLatitude(), 1e-9);
        assertEquals(11.5, r.getLongitude(), 1e-9);
        assertEquals(500.0, r.getAltitude(), 1e-9);
        assertEquals(77, r.getBattery());
        assertEquals(23.5, r.getTemperature(), 1e-9);
        assertEquals(12.5, r.getAgl(), 1e-9);
        // Track speed 10 times 3.6 gives 36.0, the m/s to km/h factor.
        assertEquals(36.0, r.getSpeed(), 1e-9);
        assertEquals(90.0, r.getCourse(), 1e-9);
        assertEquals("S9", r.getSerial());
        assertEquals("XL", r.getModelTag());
        assertEquals("Medic", r.getRoleTag());
        assertEquals("Red", r.getColorTag());
        assertEquals("GPS", r.getLocationType());
        assertEquals(1714557600123L, r.getTimestamp().getTime());
        // Remark keys with no record field stay as attributes. That includes "Battery: 5", while
        // getBattery keeps the status value 77.
        assertEquals(Map.of("Firmware", "3.1", "Battery", "5"), r.getAdditionalAttributes());
        assertEquals("network", r.getRecordSource());

        // Case with no callsign, a colour element, a group holding only a name, and hae 9999999.
        feed(ev("trk-4", T0, "<takv device=\"my lightbug v2\"/><color argb=\"-65536\"/><__group name=\"Blue\"/>",
                "48.1", "11.5", "9999999"));
        r = found.get(1);
        assertEquals(0.0, r.getAltitude(), 0); // an unknown CoT height is no altitude
        // With no callsign, the name falls back to the uid, and the takv device text becomes the
        // model tag.
        assertEquals("trk-4", r.getName());
        assertEquals("my lightbug v2", r.getModelTag());
        assertEquals("-65536", r.getColorTag());
        // The raw argb string becomes the colour tag, and the group name goes to the role tag here
        // instead of the colour tag.
        assertEquals("Blue", r.getRoleTag());
        assertEquals(Instant.parse(T0).toEpochMilli(), r.getTimestamp().getTime());
        // With no battery the value is -1, and with no temperature it is null. The event time is
        // used because no Timestamp remark is present.
        assertEquals(-1, r.getBattery());
        assertNull(r.getTemperature());
    }

    @Test
    public void updateTakesNewerOrAglChangedDataKeepsPositionWithoutPointAndConvertsTrackSpeed() {
        String t1 = "2024-05-01T10:01:00.000Z";
        String old = "2024-05-01T09:59:00.000Z";
        feed(ev("trk-5", T0, TAKV + "<track speed=\"10\"/>"));
        TrackerRecord r = found.get(0);
        // A newer time with track speed 5 gives 5 × 3.6 = 18.0 and takes the battery and time.
        feed(ev("trk-5", t1, TAKV + "<track speed=\"5\"/><status battery=\"60\"/>"));
        assertEquals(List.of(r), updated);
        assertEquals(18.0, r.getSpeed(), 1e-9);
        assertEquals(60, r.getBattery());
        assertEquals(Instant.parse(t1).toEpochMilli(), r.getTimestamp().getTime());

        // An older message that only changes battery is ignored: no update, and battery stays 60.
        feed(ev("trk-5", old, TAKV + "<status battery=\"10\"/>"));
        assertEquals(1, updated.size());
        assertEquals(60, r.getBattery());

        // An older message is still taken when AGL changes, and the record's time then moves back
        // to the older value.
        feed(ev("trk-5", old, TAKV + "<remarks>AGL: 30</remarks>"));
        assertEquals(2, updated.size());
        assertEquals(30.0, r.getAgl(), 1e-9);
        assertEquals(Instant.parse(old).toEpochMilli(), r.getTimestamp().getTime());

        feed(ev("trk-5", "2024-05-01T10:02:00.000Z", TAKV + "<status battery=\"55\"/>", "9999999", "9999999", "9999999"));
        assertEquals(55, r.getBattery());
        assertEquals(48.1, r.getLatitude(), 1e-9); // a message without a position keeps the stored one
        assertEquals(11.5, r.getLongitude(), 1e-9);
        // Still one discovery and one tracker, so the position-less message counted as an update
        // of trk-5.
        assertEquals(1, found.size());
        assertEquals(1, ndm.getNetworkTrackers().size());
    }

    @Test
    public void stoppingDiscoveryRemovesItsTrackers() {
        // Stopping reports every found tracker as removed, the same objects, and empties the
        // tracker list; the idle lets the posted removals run.
        ndm.startNetworkDiscovery();
        assertTrue(ndm.isNetworkDiscoveryActive());
        feed(ev("trk-6", T0, TAKV));
        ndm.stopNetworkDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ndm.isNetworkDiscoveryActive());
        assertEquals(found, removed);
        assertEquals(1, removed.size());
        assertTrue(ndm.getNetworkTrackers().isEmpty());
    }
}
