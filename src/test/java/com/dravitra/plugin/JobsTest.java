/*
 * Starts the whole plugin through TestSupport with a chosen card view, then checks the pane rows,
 * map items, outgoing CoT datagrams and saved records against a local Traccar server fed from a
 * JSON data file. Helpers lay out the pane's RecyclerView to read its rows, search the map root
 * group by uid or uid prefix, and rewrite the data file to move or drop trackers. Most checks poll
 * with waitFor, because rows, markers and saves appear some time after startPlugin or a settings
 * change.
 */
package com.dravitra.plugin;

import static com.dravitra.plugin.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.am;
import com.atakmap.android.maps.ar;
import com.dravitra.plugin.util.AddressFormatter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.TraccarServer;

/** One short test a job, through the plugin as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    @Test
    public void paneOpensWithTrackersSavedLastTimeInTheirOrder() throws Exception {
        // T1 is saved with order 1 and T2 with order 0, so the pane must list Bravo first by
        // stored order. The address text is empty.
        DBHandler.getInstance().saveTrackers(List.of(saved("T1", "Alpha", 1), saved("T2", "Bravo", 0)));
        startPlugin("ALTERNATE");
        assertEquals(List.of("Bravo | ", "Alpha | "), rows());
    }

    @Test
    public void traccarTrackersAreListedWithAddressMappedBroadcastAndSaved() throws Exception {
        // The socket is bound to loopback on a free port, and that port goes into
        // host.cot.sendPort before the plugin starts, so outgoing CoT arrives here. The 10 s
        // timeout bounds each receive.
        try (DatagramSocket net = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            net.setSoTimeout(10000);
            System.setProperty("host.cot.sendPort", String.valueOf(net.getLocalPort()));
            startServers(false);
            startPlugin("ALTERNATE");
            waitFor("two rows", () -> rows().size() == 2);

            List<String> places = Files.readAllLines(Paths.get("example/places.txt"));
            assertEquals(List.of("Alpha | " + AddressFormatter.formatAddress(places.get(0).split(",", 3)[2]),
                    "Bravo | " + AddressFormatter.formatAddress(places.get(1).split(",", 3)[2])), rows());
            // Alpha's marker uses the uid 100001.cot and Bravo's uses 100002.virtual. Exactly two
            // map items exist.
            assertEquals("a-f-G-U-C-I", item("100001.cot").getType());
            assertEquals(30.2672, lat("100001.cot"), 1e-6);
            assertEquals(30.2849, lat("100002.virtual"), 1e-6);
            assertEquals(2, MapView.getMapView().getRootGroup().getItems().size());

            String xml = "";
            // Datagrams for other uids are skipped until Alpha's arrives. A receive with nothing
            // to read throws SocketTimeoutException after 10 s.
            while (!xml.contains("uid=\"100001.cot\"")) {
                DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
                net.receive(p);
                xml = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            }
            assertTrue(xml, xml.contains("type=\"a-f-G-U-C-I\"") && xml.contains("lat=\"30.2672\""));

            Set<String> ids = new HashSet<>();
            // Saved records carry the bare device ids, without the ".cot" or ".virtual" suffix.
            for (TrackerRecord r : DBHandler.getInstance().getLatestTrackerRecords(true)) {
                ids.add(r.getTrackerId());
            }
            assertEquals(Set.of("100001", "100002"), ids);
        }
    }

    @Test
    public void newRefreshIntervalTakesEffectAtOnce() throws Exception {
        startServers(false);
        // A 3600 s interval means no second refresh comes by itself during the test, so the first
        // move can only show if the new interval applies at once.
        settings(Preferences.PREF_REFRESH_INTERVAL, "3600");
        startPlugin("ALTERNATE");
        waitFor("Alpha's marker", () -> item("100001.cot") != null);

        moveAlpha(30.30);
        // Setting 1 must cause an immediate refresh, and the second move must then show within the
        // new interval.
        plugin.getPreferences().setRefreshInterval("1");
        waitFor("Alpha moved at once", () -> lat("100001.cot") == 30.30);
        moveAlpha(30.31);
        waitFor("Alpha moved within the new interval", () -> lat("100001.cot") == 30.31);
    }

    @Test
    public void trackerGoneFromServerLosesItsMarker() throws Exception {
        startServers(false);
        startPlugin("ALTERNATE");
        waitFor("two markers", () -> MapView.getMapView().getRootGroup().getItems().size() == 2);

        // The stand-in reloads only positions, so a server without Bravo is a new one.
        JsonObject data = readData();
        // Index 1 in both arrays is taken to be Bravo; it is removed from devices and from
        // positions.
        data.getAsJsonArray("devices").remove(1);
        data.getAsJsonArray("positions").remove(1);
        Files.writeString(traccarData.toPath(), data.toString());
        traccar.stop();
        // The new server starts on a free port. The URL setting, followed by the
        // CREDENTIALS_UPDATED broadcast, makes the plugin refresh against it.
        TestSupport.traccar = new TraccarServer(traccarData, TOKEN, null, null);
        settings(Preferences.PREF_TRACCAR_URL, "http://127.0.0.1:" + traccar.start(0));
        AtakBroadcast.getInstance().sendBroadcast(new Intent("com.dravitra.plugin.CREDENTIALS_UPDATED"));

        // Only Bravo's marker may go; Alpha's stays, and the pane drops to one row.
        waitFor("Bravo's marker gone", () -> item("100002.virtual") == null);
        assertNotNull(item("100001.cot"));
        waitFor("one row", () -> rows().size() == 1);
    }

    @Test
    public void networkTrackerCotIsListedAndUpdated() throws Exception {
        startServers(false);
        settings(Preferences.PREF_REFRESH_INTERVAL, "3600");
        startPlugin("ALTERNATE");
        waitFor("the one refresh shown", () -> rows().size() == 2);
        long now = System.currentTimeMillis();
        // The first report is a minute old and the second is current. The row takes its name from
        // the contact callsign and, lacking an address, shows coordinates to six decimals.
        sendCot(now - 60000, 30.27, -97.74);
        waitFor("network row", () -> rows().size() == 3);
        assertEquals("Rover | 30.270000, -97.740000", rows().get(2));
        sendCot(now, 30.28, -97.75);
        waitFor("updated row", () -> rows().get(2).equals("Rover | 30.280000, -97.750000"));
        // The newer report updates the existing row instead of adding a fourth.
        assertEquals(3, rows().size());
    }

    @Test
    public void movedTrackerSendsAlertWhenAlertOnLocationChangeIsOn() throws Exception {
        startServers(false);
        // settings takes alternating keys and values; a 1 s interval lets the move be seen
        // quickly.
        settings(Preferences.PREF_ALERT_ON_LOCATION_CHANGE, "true", Preferences.PREF_REFRESH_INTERVAL, "1");
        startPlugin("ALTERNATE");
        waitFor("Alpha's marker", () -> item("100001.cot") != null);

        moveAlpha(30.30);
        // The trailing dash in "alert-100001-" stops the prefix from matching a longer id that
        // starts with the same digits.
        waitFor("alert", () -> alert("alert-100001-") != null);
        am alert = alert("alert-100001-");
        assertEquals("b-a-o-tbl", alert.getType());
        assertEquals(30.30, ((ar) alert).getPoint().getLatitude(), 1e-6);
        // Only Alpha moved, so Bravo has no alert.
        assertNull(alert("alert-100002-"));
    }

    /**
     * A record with fixed coordinates, the current time and a given display order.
     */
    private static TrackerRecord saved(String id, String name, int order) {
        TrackerRecord r = new TrackerRecord();
        r.setTrackerId(id);
        r.setName(name);
        r.setLatitude(30.27);
        r.setLongitude(-97.74);
        r.setTimestamp(new Date());
        r.setDisplayOrder(order);
        return r;
    }

    /** The pane's rows as "name | address", laid out at phone size. */
    private static List<String> rows() {
        // The explicit measure and layout at 1080 by 1920 make the RecyclerView create its row
        // views; without them getChildCount would stay 0. Only rows laid out in that area are
        // read.
        RecyclerView list = plugin.getPaneView().findViewById(R.id.pane_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.address)).getText());
        }
        return rows;
    }

    /**
     * Linear scan of the root group; returns the first exact uid match, or null.
     */
    private static am item(String uid) {
        for (am item : MapView.getMapView().getRootGroup().getItems()) {
            if (item.getUID().equals(uid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same scan, but it returns the first uid that starts with the prefix.
     */
    private static am alert(String uidPrefix) {
        for (am item : MapView.getMapView().getRootGroup().getItems()) {
            if (item.getUID().startsWith(uidPrefix)) {
                return item;
            }
        }
        return null;
    }

    private static double lat(String uid) {
        // item returns null for an absent uid, so this call then throws NullPointerException.
        return ((ar) item(uid)).getPoint().getLatitude();
    }

    private static JsonObject readData() throws Exception {
        return JsonParser.parseString(Files.readString(traccarData.toPath())).getAsJsonObject();
    }

    /** Rewrites Alpha's position in the Traccar data file, with a later modification time. */
    private static void moveAlpha(double lat) throws Exception {
        JsonObject data = readData();
        data.getAsJsonArray("positions").get(0).getAsJsonObject().addProperty("latitude", lat);
        // The old time is read before writing and then set one second later, so the file's time
        // advances even when the write lands within the same clock tick.
        long modified = traccarData.lastModified();
        Files.writeString(traccarData.toPath(), data.toString());
        traccarData.setLastModified(modified + 1000);
    }

    /** Sends a tracker device's CoT (an IMEI uid) to the host's CoT port. */
    private static void sendCot(long time, double lat, double lon) throws Exception {
        // ISO-8601 instant used for time and start; stale is 600 s later.
        String t = Instant.ofEpochMilli(time).toString();
        String xml = "<event version=\"2.0\" uid=\"356938035643809\" type=\"a-f-G-U-C\" how=\"m-g\" time=\"" + t
                + "\" start=\"" + t + "\" stale=\"" + Instant.ofEpochMilli(time).plusSeconds(600)
                + "\"><point lat=\"" + lat + "\" lon=\"" + lon + "\" hae=\"0\" ce=\"10\" le=\"10\"/>"
                + "<detail><contact callsign=\"Rover\"/></detail></event>";
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            // One datagram to TestSupport's COT_PORT on loopback; the socket closes right after
            // sending.
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), COT_PORT));
        }
    }
}
