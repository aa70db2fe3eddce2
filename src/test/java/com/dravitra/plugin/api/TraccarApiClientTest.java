/*
 * Exercises TraccarApiClient over HTTP against a local Traccar server and geocoder started on the
 * example data by TestSupport.startServers. Clients are built from the Traccar URL in the saved
 * settings, or restart replaces the server with one running on edited data to cover disabled
 * devices, a zero coordinate and a missing position. The tests check how device and position JSON
 * become TrackerRecords, how the map passed in collects each geocoded position by device id, how
 * token and basic-auth failures show up, and that device and computed-attribute updates reach the
 * server.
 */
package com.dravitra.plugin.api;

import static com.dravitra.plugin.TestSupport.*;
import static org.junit.Assert.*;

import com.dravitra.plugin.FileStorage;
import com.dravitra.plugin.Preferences;
import com.dravitra.plugin.TestSupport;
import com.dravitra.plugin.TrackerRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.TraccarServer;

/** The Traccar client against the Traccar and geocoder stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TraccarApiClientTest {
    /**
     * The address the geocoder gives for the first device's position.
     */
    private static final String CONGRESS = "Congress Avenue, Downtown, Austin, Texas, 78701, USA";

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    private static TraccarApiClient client(String user, String password, boolean legacy) {
        TraccarApiClient c = new TraccarApiClient();
        // The URL is read from the settings file that startServers writes, so this must be called
        // after it.
        c.setCredentials(new FileStorage(null).loadSetting(Preferences.PREF_TRACCAR_URL, ""), user, password, legacy);
        return c;
    }

    private static JSONObject data() throws Exception {
        // The server's working copy of the example data, which tests edit and pass to restart.
        return new JSONObject(new String(Files.readAllBytes(traccarData.toPath())));
    }

    /** Restarts the token-mode Traccar stand-in on changed data (it reads devices only at start). */
    private static TraccarApiClient restart(JSONObject root) throws Exception {
        // The replacement server listens on a new port, so the old client's URL is stale; callers
        // use the client returned here.
        traccar.stop();
        Files.write(traccarData.toPath(), root.toString().getBytes());
        traccar = new TraccarServer(traccarData, TOKEN, null, null);
        TraccarApiClient c = new TraccarApiClient();
        c.setCredentials("http://127.0.0.1:" + traccar.start(0), TOKEN, null, false);
        return c;
    }

    private static Date at(String utc) {
        return Date.from(Instant.parse(utc));
    }

    @Test
    public void getDevicesBuildsRecordsFromDevicesAndPositions() throws Exception {
        startServers(false);
        TraccarApiClient c = client(TOKEN, null, false);
        // Devices are listed by their unique ids, while the numeric Traccar id 1 is kept
        // separately.
        assertEquals(Arrays.asList("100001", "100002"), c.getDeviceIds());
        Map<String, String> seen = new HashMap<>();
        List<TrackerRecord> list = c.getDevices(seen);
        assertEquals(2, list.size());
        TrackerRecord a = list.get(0);
        assertEquals("100001", a.getTrackerId());
        assertEquals("1", a.getNumericId());
        assertEquals("Alpha", a.getName());
        assertEquals("Alpha", a.getNameTag());
        assertEquals("TK-103", a.getModelTag());
        assertEquals("traccar", a.getRecordSource());
        assertEquals("Team Lead", a.getRoleTag());
        assertEquals("Red", a.getColorTag());
        assertEquals("cot", a.getMarkerType());
        assertEquals("a-f-G-U-C-I", a.getCotIconType());
        // Attributes not mapped to a tag are kept as additional attributes.
        assertEquals(Map.of("unit", "North"), a.getAdditionalAttributes());
        assertEquals(at("2024-05-01T10:00:00Z"), a.getTimestamp());
        assertEquals(-97.7431, a.getLongitude(), 0);
        assertEquals(30.2672, a.getLatitude(), 0);
        assertEquals(80, a.getBattery());
        assertEquals(CONGRESS, a.getAddress());
        assertEquals(30, list.get(1).getBattery());
        // The map records each geocoded device as id to latitude,longitude.
        assertEquals("30.2672,-97.7431", seen.get("100001"));
        // a position already in the map is still looked up: each record starts without an address
        assertEquals(CONGRESS, c.getDevices(seen).get(0).getAddress());
    }

    @Test
    public void processIndividualDeviceBuildsOneRecordOrNull() throws Exception {
        startServers(false);
        TraccarApiClient c = client(TOKEN, null, false);
        Map<String, String> seen = new HashMap<>();
        TrackerRecord b = c.processIndividualDevice("100002", seen);
        assertEquals("Bravo", b.getName());
        assertEquals("GT06", b.getModelTag());
        assertEquals("Medic", b.getRoleTag());
        assertEquals(3.5, b.getSpeed(), 0);
        assertEquals(30, b.getBattery());
        assertEquals(at("2024-05-01T10:01:00Z"), b.getTimestamp());
        String address = "Speedway, University of Texas at Austin, Austin, Texas, 78712, USA";
        assertEquals(address, b.getAddress());
        assertEquals("30.2849,-97.7341", seen.get("100002"));
        // Passing the same map again still yields the address.
        assertEquals(address, c.processIndividualDevice("100002", seen).getAddress());
        // An unknown id gives null instead of throwing.
        assertNull(c.processIndividualDevice("999999", seen));
    }

    @Test
    public void zeroCoordinateIsNotGeocodedAndLastUpdateStaysWithoutUsableFixTime() throws Exception {
        startServers(false);
        JSONObject root = data();
        JSONArray positions = root.getJSONArray("positions");
        // Gives the first position latitude 0 and a later fixTime, and removes the second position
        // so device 100002 has none.
        positions.getJSONObject(0).put("latitude", 0.0).put("fixTime", "2024-05-01T11:00:00+00:00");
        positions.remove(1);
        TraccarApiClient c = restart(root);
        Map<String, String> seen = new HashMap<>();
        // The list lookup and the single lookup must agree on each case.
        for (TrackerRecord a : Arrays.asList(c.getDevices(seen).get(0), c.processIndividualDevice("100001", seen))) {
            assertNull(a.getAddress());
            // The record keeps 10:00 rather than the edited position's 11:00 fixTime.
            assertEquals(at("2024-05-01T10:00:00Z"), a.getTimestamp());
            assertEquals(80, a.getBattery());
        }
        // No position was geocoded, so nothing was added to the map.
        assertTrue(seen.isEmpty());
        for (TrackerRecord b : Arrays.asList(c.getDevices(seen).get(1), c.processIndividualDevice("100002", seen))) {
            assertEquals(at("2024-05-01T10:01:00Z"), b.getTimestamp());
            // With no position, the battery is -1 and there is no address, while the timestamp
            // stays at 10:01.
            assertEquals(-1, b.getBattery());
            assertNull(b.getAddress());
        }
    }

    @Test
    public void disabledDevicesAreLeftOut() throws Exception {
        startServers(false);
        JSONObject root = data();
        // Marks the second device disabled on the server.
        root.getJSONArray("devices").getJSONObject(1).put("disabled", true);
        TraccarApiClient c = restart(root);
        assertEquals(Arrays.asList("100001"), c.getDeviceIds());
        List<TrackerRecord> list = c.getDevices(new HashMap<>());
        assertEquals(1, list.size());
        assertEquals("Alpha", list.get(0).getName());
        // Even a direct lookup of the disabled device gives null.
        assertNull(c.processIndividualDevice("100002", new HashMap<>()));
    }

    @Test
    public void legacyBasicAuthWorksAndWrongPasswordGivesEmptyResults() throws Exception {
        startServers(true);
        TraccarApiClient c = client("user", "secret", true);
        assertEquals(Arrays.asList("100001", "100002"), c.getDeviceIds());
        assertEquals(2, c.getDevices(new HashMap<>()).size());
        TraccarApiClient wrong = client("user", "wrong", true);
        // A wrong password gives empty results rather than an exception.
        assertTrue(wrong.getDeviceIds().isEmpty());
        assertTrue(wrong.getDevices(new HashMap<>()).isEmpty());
        assertNull(wrong.processIndividualDevice("100001", new HashMap<>()));
    }

    @Test
    public void wrongTokenGivesEmptyListsButComputedAttributesThrow() throws Exception {
        startServers(false);
        TraccarApiClient wrong = client("bad-token", null, false);
        assertTrue(wrong.getDeviceIds().isEmpty());
        assertTrue(wrong.getDevices(new HashMap<>()).isEmpty());
        assertNull(wrong.processIndividualDevice("100001", new HashMap<>()));
        // Computed attributes are the exception: a rejected token makes this throw.
        assertThrows(Exception.class, wrong::getComputedAttributes);
    }

    @Test
    public void updateDeviceReplacesNameModelAndAllAttributes() throws Exception {
        startServers(false);
        TraccarApiClient c = client(TOKEN, null, false);
        JSONObject attrs = new JSONObject().put("NAME", "Lead").put("MarkerType", "cot")
                .put("alive", "yes").put("count", 3);
        // The model is passed as the string null, and afterwards the record has no model tag.
        assertTrue(c.updateDevice(2, "Bravo2", "null", attrs));
        for (TrackerRecord b : Arrays.asList(c.getDevices(new HashMap<>()).get(1),
                c.processIndividualDevice("100002", new HashMap<>()))) {
            assertEquals("Bravo2", b.getName());
            assertEquals("Lead", b.getNameTag());
            assertNull(b.getModelTag());
            assertEquals("cot", b.getMarkerType());
            // The role tag is gone because the new attributes replace all the old ones.
            assertNull(b.getRoleTag());
            // Of the leftover attributes only count remains, with its number stored as the string
            // 3.
            assertEquals(Map.of("count", "3"), b.getAdditionalAttributes());
        }
        // An unknown device id throws, whereas updateComputedAttribute returns false.
        assertThrows(Exception.class, () -> c.updateDevice(99, "x", "y", attrs));
    }

    @Test
    public void computedAttributesAreReadAndOverwritten() throws Exception {
        startServers(false);
        TraccarApiClient c = client(TOKEN, null, false);
        JSONArray list = c.getComputedAttributes();
        assertEquals(1, list.length());
        // Edits the one computed attribute's expression and writes it back under id 1.
        JSONObject attr = list.getJSONObject(0).put("expression", "battery < 3.5");
        assertTrue(c.updateComputedAttribute(1, attr));
        assertEquals("battery < 3.5", c.getComputedAttributes().getJSONObject(0).getString("expression"));
        // An unknown attribute id returns false instead of throwing.
        assertFalse(c.updateComputedAttribute(99, attr));
    }
}
