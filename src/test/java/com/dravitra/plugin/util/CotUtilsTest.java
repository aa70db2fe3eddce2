/*
 * Checks CotUtils' marker, alert, removal, SOS and AGL helpers by reading the host map's root
 * group and the CoT events the external dispatcher sends out. listen() binds a loopback socket on
 * a free port and points host.cot.sendPort at it, so each later event arrives there as one UDP
 * datagram. sent() blocks for up to ten seconds for the next datagram and parses it back into a
 * CotEvent. A test must call listen() before the action it expects a datagram from. Events sent
 * before that go to some other port or nowhere.
 */
package com.dravitra.plugin.util;

import static com.dravitra.plugin.TestSupport.activity;
import static org.junit.Assert.*;

import com.atakmap.android.maps.MapGroup;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.ar;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.dravitra.plugin.Preferences;
import com.dravitra.plugin.TestSupport;
import com.dravitra.plugin.TrackerRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Marker, alert, removal and SOS events, seen on the host's map and on its send port. */
@RunWith(RobolectricTestRunner.class)
public class CotUtilsTest {
    private Preferences prefs;
    private MapGroup map;
    private DatagramSocket sink;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        prefs = Preferences.getInstance(activity);
        map = MapView.getMapView().getRootGroup();
    }

    @After
    public void tearDown() throws Exception {
        // sink stays null in tests that never call listen().
        if (sink != null) {
            sink.close();
        }
        TestSupport.tearDown();
    }

    private void listen() throws Exception {
        // Port 0 lets the system pick a free port, so events sent before this call cannot reach
        // the new socket.
        sink = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        sink.setSoTimeout(10000);
        System.setProperty("host.cot.sendPort", String.valueOf(sink.getLocalPort()));
    }

    private CotEvent sent() throws Exception {
        // A 65536-byte buffer is larger than any UDP datagram, so a long event with many remarks
        // is not cut off.
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        sink.receive(p);
        // Only getLength() bytes are decoded; the rest of the buffer is unused zeros.
        return CotEvent.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
    }

    /**
     * The coordinates 48.1/11.5 are non-zero and in range, so markers pass the check that
     * markerRefusedForZeroOrOutOfRangeCoordinates exercises. The name id + " unit" reappears as
     * "Model: T1 unit" and in the alert text.
     */
    private static TrackerRecord rec(String id, String markerType) {
        TrackerRecord r = new TrackerRecord();
        r.setTrackerId(id);
        r.setName(id + " unit");
        r.setLatitude(48.1);
        r.setLongitude(11.5);
        r.setMarkerType(markerType);
        return r;
    }

    private static CotDetail child(CotEvent e, String name) {
        return e.getDetail().getFirstChildByName(0, name);
    }

    /**
     * Integer division truncates: a 15-minute timeout gives 900000 ms / 60000 = 15.
     */
    private static long staleMinutes(CotEvent e) {
        return (e.getStale().getMilliseconds() - e.getTime().getMilliseconds()) / 60000;
    }

    @Test
    public void cotMarkerUsesIconTypeTimeoutAndRemarks() throws Exception {
        listen();
        TrackerRecord r = rec("T1", "cot");
        r.setCotIconType("a-f-G-E-V-A");
        r.setNameTag("Alpha");
        r.setRoleTag("medic");
        r.setSerial("S1");
        r.setBattery(80);
        r.setSpeed(36);
        r.setCourse(90);
        r.setTimestamp(1714557600000L);
        r.getAdditionalAttributes().put("zeta", "1");
        r.getAdditionalAttributes().put("Alive", "true");
        prefs.setMarkerTimeoutMinutes(15);
        assertTrue(CotUtils.createTrackerMarker(activity, r, prefs));
        // The display uid is the tracker id, a dot, then the marker type.
        assertEquals("T1.cot", r.getCurrentDisplayUid());
        ar m = (ar) map.b("T1.cot");
        assertEquals("a-f-G-E-V-A", m.getType());
        assertEquals("Alpha", m.getMetaString("callsign", null));
        assertEquals(48.1, m.getPoint().getLatitude(), 1e-9);
        // The map point carries altitude 9,999,999 even though the remarks report "Altitude: 0.0
        // m".
        assertEquals(9_999_999.0, m.getPoint().getAltitude(), 1e-9);

        CotEvent e = sent();
        // The 15-minute timeout appears twice: as the event's stale time and as "Stale: 900s" (15
        // × 60) in the remarks.
        assertEquals(15, staleMinutes(e));
        assertEquals("ffff0000", child(e, "color").getInnerText());
        String remarks = child(e, "remarks").getInnerText();
        // The remarks open in a fixed order: serial, name as Model, role, battery, speed, course,
        // altitude.
        assertTrue(remarks, remarks.startsWith("Serial: S1\nModel: T1 unit\nRole: medic\nBatt: 80%\n"
                + "Speed: 36.0 km/h\nCourse: 90.0\u00b0\nAltitude: 0.0 m\n"));
        // Extra attributes follow the fixed lines; "zeta" is kept and "Alive" is left out.
        assertTrue(remarks, remarks.endsWith("CoT Type: a-f-G-E-V-A\nStale: 900s\nTimestamp: 1714557600000\nzeta: 1\n"));
        assertFalse(remarks.contains("Alive"));
    }

    @Test
    public void virtualMarkerTypeComesFromIconOrRole() throws Exception {
        listen();
        TrackerRecord r = rec("T2", "virtual");
        r.setCotIconType("a-f-G-U-C");
        r.setRoleTag(" Sniper ");
        r.setSpeed(36);
        assertTrue(CotUtils.createTrackerMarker(activity, r, prefs));
        // With the generic icon type a-f-G-U-C, the trimmed role " Sniper " decides the type. The
        // group role still keeps the spaces.
        assertEquals("a-f-G-E-V-S", map.b("T2.virtual").getType());
        assertEquals(9_999_999.0, ((ar) map.b("T2.virtual")).getPoint().getAltitude(), 1e-9);
        CotEvent e = sent();
        assertEquals("GoTAK Tracker", child(e, "takv").getAttribute("device"));
        // 36 km/h is sent as metres per second with two decimals: 36 / 3.6 = 10.00.
        assertEquals("10.00", child(e, "track").getAttribute("speed"));
        assertEquals("Cyan", child(e, "__group").getAttribute("name"));
        assertEquals(" Sniper ", child(e, "__group").getAttribute("role"));
        assertTrue(child(e, "remarks").getInnerText().contains("Speed: 36.0 km/h\nSpeedStatus: Moving\n"));

        // A null marker type gives a ".virtual" uid. The specific icon type a-f-P-S-L wins over
        // the role medic.
        TrackerRecord explicit = rec("T3", null);
        explicit.setCotIconType("a-f-P-S-L");
        explicit.setRoleTag("medic");
        assertTrue(CotUtils.createTrackerMarker(activity, explicit, prefs));
        assertEquals("a-f-P-S-L", map.b("T3.virtual").getType());
        // An unknown marker type keeps its own name in the uid and falls back to a-f-G-U-C.
        assertTrue(CotUtils.createTrackerMarker(activity, rec("T4", "other"), prefs));
        assertEquals("a-f-G-U-C", map.b("T4.other").getType());
    }

    @Test
    public void markerIsBroadcastOnlyWhenEnabledAndPortSet() throws Exception {
        listen();
        prefs.setBroadcastEnabled(false);
        // A is not broadcast, so the first datagram read is B's.
        assertTrue(CotUtils.createTrackerMarker(activity, rec("A", "cot"), prefs));
        prefs.setBroadcastEnabled(true);
        assertTrue(CotUtils.createTrackerMarker(activity, rec("B", "cot"), prefs));
        assertEquals("B.cot", sent().getUID());
        // With the property cleared, CotMapComponent.h() returns null. The marker is still created
        // and the call still returns true.
        System.clearProperty("host.cot.sendPort");
        assertTrue(CotUtils.createTrackerMarker(activity, rec("C", "cot"), prefs));
        assertNotNull(map.b("A.cot"));
        assertNotNull(map.b("C.cot"));
    }

    @Test
    public void markerRefusedForZeroOrOutOfRangeCoordinates() {
        TrackerRecord zero = rec("Z", "cot");
        zero.setLongitude(0);
        TrackerRecord far = rec("Y", "cot");
        far.setLatitude(95);
        assertFalse(CotUtils.createTrackerMarker(activity, zero, prefs));
        assertFalse(CotUtils.createTrackerMarker(activity, far, prefs));
        assertTrue(map.getItems().isEmpty());
    }

    @Test
    public void alertLinksToSelfAndStalesInFiveMinutes() throws Exception {
        listen();
        assertTrue(CotUtils.createTrackerAlert(activity, rec("T5", "virtual"), prefs));
        CotEvent e = sent();
        // The uid is "alert-" plus the tracker id plus a suffix, so only the prefix is checked.
        // The stale time is five minutes whatever the marker timeout is.
        assertTrue(e.getUID().startsWith("alert-T5-"));
        assertEquals("b-a-o-tbl", e.getType());
        assertEquals(5, staleMinutes(e));
        assertEquals(MapView.getDeviceUid(), child(e, "link").getAttribute("uid"));
        assertEquals(MapView.getMapView().getSelfMarker().getType(), child(e, "link").getAttribute("type"));
        assertEquals("Tracker T5 unit (T5) updated", child(e, "emergency").getInnerText());
        assertEquals(MapView.getMapView().getDeviceCallsign() + "-Tracker-Alert",
                map.b(e.getUID()).getMetaString("callsign", null));
    }

    @Test
    public void removalSendsStaleEventWithTheMarkersType() throws Exception {
        // The marker is created before listen(), so its creation event cannot be the datagram read
        // below.
        TrackerRecord r = rec("T6", "cot");
        r.setCotIconType("a-f-G-E-V-M");
        assertTrue(CotUtils.createTrackerMarker(activity, r, prefs));
        listen();
        // The type "a-x" passed in is ignored because the marker on the map has its own type. The
        // stale time lies before the event time, which makes the map dispatcher remove the marker.
        assertTrue(CotUtils.removeTrackerMarker("T6.cot", "a-x", prefs));
        assertNull(map.b("T6.cot"));
        CotEvent e = sent();
        assertEquals("a-f-G-E-V-M", e.getType());
        assertTrue(e.getStale().getMilliseconds() < e.getTime().getMilliseconds());

        // Removing a uid that is not on the map still sends an event, with type a-f-G-U-C and a
        // point at latitude 0.
        assertTrue(CotUtils.removeTrackerMarker("T7.cot", "", prefs));
        e = sent();
        assertEquals("a-f-G-U-C", e.getType());
        assertEquals(0.0, e.getCotPoint().getLat(), 0);
        // An empty uid is refused, and no datagram is read after it.
        assertFalse(CotUtils.removeTrackerMarker("", "a-x", prefs));
    }

    @Test
    public void sosEventIsRedAndLinksToTheMarker() throws Exception {
        TrackerRecord r = rec("T8", "cot");
        r.setCotIconType("a-f-G-E-V-M");
        r.setNameTag("Doc");
        TrackerRecord v = rec("T9", "virtual");
        assertTrue(CotUtils.createTrackerMarker(activity, r, prefs));
        assertTrue(CotUtils.createTrackerMarker(activity, v, prefs));
        listen();
        CotUtils.dispatchSosCotEvent(activity, r, prefs);
        CotEvent e = sent();
        assertTrue(e.getUID().startsWith("sos-T8-"));
        assertEquals("a-f-G-e-s-o-s", e.getType());
        // An SOS event goes stale after the marker timeout and links to the marker's display uid
        // and type.
        assertEquals(prefs.getMarkerTimeoutMinutes(), staleMinutes(e));
        assertEquals("T8.cot", child(e, "link").getAttribute("uid"));
        assertEquals("a-f-G-E-V-M", child(e, "link").getAttribute("type"));
        ar m = (ar) map.b(e.getUID());
        // On the map, the SOS item gets the icon colour ffF44336 and the callsign "SOS - " plus
        // the name tag.
        assertEquals(0xffF44336, m.getIconColor());
        assertEquals("SOS - Doc", m.getMetaString("callsign", null));

        CotUtils.dispatchSosCotEvent(activity, v, prefs);
        e = sent();
        assertEquals("T9.virtual", child(e, "link").getAttribute("uid"));
        assertEquals("a-f-G-U-C", child(e, "link").getAttribute("type"));
        v.setMarkerType(null); // no marker type links as a virtual marker does
        CotUtils.dispatchSosCotEvent(activity, v, prefs);
        assertEquals("a-f-G-U-C", child(sent(), "link").getAttribute("type"));
    }

    @Test
    public void aglIsNaNWithoutCachedElevation() {
        TrackerRecord r = rec("T10", "cot");
        r.setLatitude(-45.67);
        r.setAltitude(120);
        assertTrue(Double.isNaN(CotUtils.calculateAGL(r)));
        assertTrue(Double.isNaN(CotUtils.calculateAGL(null)));
        r.setAltitude(-1);
        double[] got = {0};
        // got[0] starts at 0, not NaN, so the check below fails unless the callback has already
        // run when calculateAGLAsync returns.
        CotUtils.calculateAGLAsync(r, (rec, agl) -> got[0] = agl);
        assertTrue(Double.isNaN(got[0]));
    }
}
