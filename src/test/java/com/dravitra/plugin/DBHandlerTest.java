/*
 * Exercises the DBHandler singleton against a Robolectric SQLite database: saving and reading
 * tracker rows, display order, tag updates, per-tracker point history, settings and their
 * defaults, CSV export, clearing and wiping, and opening a hand-built version 2 schema. Each test
 * runs TestSupport.setUp before taking the shared instance. The ids helper reduces the current
 * list to tracker id plus display order, so one string checks both the sequence and the stored
 * order numbers. Tests that replace or delete the database file release or wipe the instance
 * first, so the next getInstance opens the file anew.
 */
package com.dravitra.plugin;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.opencsv.CSVReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {
    /**
     * Fixed base time in milliseconds; rec adds whole seconds to it, so an expected timestamp can
     * be written as T0 plus an offset.
     */
    private static final long T0 = 1714557600000L;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        db = DBHandler.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    /**
     * Builds a record with fixed field values and a time sec seconds after T0. For example,
     * rec("a", 10) gives id "a", name "Na" and time T0 + 10000. The 1000L keeps the multiplication
     * in long arithmetic.
     */
    private static TrackerRecord rec(String id, int sec) {
        TrackerRecord r = new TrackerRecord();
        r.setTrackerId(id);
        r.setName("N" + id);
        r.setLatitude(1.5);
        r.setLongitude(2.5);
        r.setAltitude(3.5);
        r.setSpeed(4.5);
        r.setHeading(90);
        r.setBattery(77);
        r.setTimestamp(new Date(T0 + sec * 1000L));
        return r;
    }

    /**
     * Joins id and display order for each record in the order getLatestTrackerRecords(true)
     * returns them. For example, "c0b0a0" means c, b, a, each with order 0; an empty table gives
     * "".
     */
    private String ids() {
        StringBuilder s = new StringBuilder();
        for (TrackerRecord r : db.getLatestTrackerRecords(true)) s.append(r.getTrackerId()).append(r.getDisplayOrder());
        return s.toString();
    }

    @Test
    public void savedTrackersReadBackNewestFirstAndMissingTemperatureAsNull() {
        TrackerRecord a = rec("a", 10);
        a.setTemperature(21.5);
        a.setNameTag("tag");
        a.setColorTag("Red");
        db.saveTrackers(Arrays.asList(a, rec("b", 20)));
        // b is newer (T0 + 20 s), so it is listed ahead of a, and saving assigns no order numbers,
        // so both stay 0.
        assertEquals("b0a0", ids());
        List<TrackerRecord> read = db.getLatestTrackerRecords();
        // Index 1 is a, the older record, so the plain read is also newest first.
        TrackerRecord r = read.get(1);
        // The marker type reads back as "virtual" although rec never sets one. Temperature, name
        // tag and colour tag survive the round trip.
        assertEquals(Arrays.asList("Na", 1.5, 2.5, 3.5, 4.5, 90.0, 77, T0 + 10000, "tag", "Red", "virtual", 21.5),
                Arrays.asList(r.getName(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getSpeed(),
                        r.getHeading(), r.getBattery(), r.getTimestamp().getTime(), r.getNameTag(),
                        r.getColorTag(), r.getMarkerType(), r.getTemperature()));
        // b never had a temperature, and it reads back as null rather than 0.0, unlike the
        // upgraded rows in the version 2 test.
        assertNull(read.get(0).getTemperature());

        // Saving a again with a null timestamp must neither add a row nor move a ahead of b.
        a.setTimestamp((Date) null);
        db.saveTrackers(Arrays.asList(a));
        assertEquals("b0a0", ids());
    }

    @Test
    public void orderIsStoredReadBackAndSurvivesALaterSave() {
        db.saveTrackers(Arrays.asList(rec("a", 10), rec("b", 20), rec("c", 30)));
        assertEquals("c0b0a0", ids());
        // Only the position in this list matters: its index becomes the display order, and the
        // timestamps (sec 0) are ignored. This gives a0, c1, b2.
        db.updateTrackerOrder(Arrays.asList(rec("a", 0), rec("c", 0), rec("b", 0)));
        assertEquals("a0c1b2", ids());
        // Saving the read-back records must keep the stored order rather than fall back to
        // timestamp order.
        db.saveTrackers(db.getLatestTrackerRecords(true));
        assertEquals("a0c1b2", ids());
    }

    @Test
    public void tagUpdateChangesOnlyTagOrderAndTemperatureOfKnownIds() {
        db.saveTrackers(Arrays.asList(rec("a", 10)));
        // A sparse record carrying tags, marker fields, order, temperature and a latitude of 9,
        // with no timestamp.
        TrackerRecord t = new TrackerRecord();
        t.setTrackerId("a");
        t.setNameTag("Alpha");
        t.setRoleTag("Lead");
        t.setColorTag("Blue");
        t.setMarkerType("cot");
        t.setCotIconType("a-f-G");
        t.setDisplayOrder(4);
        t.setTemperature(30.0);
        t.setLatitude(9);
        db.updateTrackerTags(t);
        // The same record under an unknown id must not create a row; ids stays "a4".
        t.setTrackerId("zz");
        db.updateTrackerTags(t);
        assertEquals("a4", ids());
        TrackerRecord r = db.getLatestTrackerRecords().get(0);
        assertEquals(Arrays.asList("Alpha", "Lead", "Blue", "cot", "a-f-G"),
                Arrays.asList(r.getNameTag(), r.getRoleTag(), r.getColorTag(), r.getMarkerType(), r.getCotIconType()));
        // Latitude stays 1.5 and the time stays T0 + 10000, so a tag update leaves position and
        // time alone even when the record carries other values.
        assertEquals(Arrays.asList(4, 30.0, 1.5, T0 + 10000), Arrays.asList(r.getDisplayOrder(),
                r.getTemperature(), r.getLatitude(), r.getTimestamp().getTime()));
    }

    @Test
    public void pointsReplaceATrackersHistoryNewestFirst() throws Exception {
        // The points are saved in ascending recordedAt order. On reading, the later one (n = 2)
        // comes first, and getLatestTrackerPoint returns that one too.
        assertTrue(db.saveTrackerPoints("a", new JSONArray("[{\"n\":1,\"recordedAt\":\"2024-01-01 10:00:00\"},"
                + "{\"n\":2,\"recordedAt\":\"2024-01-01 12:00:00\"}]")));
        // b's points have no recordedAt; they are kept to show that replacing and deleting a's
        // history leaves b's alone.
        db.saveTrackerPoints("b", new JSONArray("[{\"n\":3}]"));
        JSONArray a = db.getTrackerPoints("a");
        assertEquals(2, a.length());
        assertEquals(2, a.getJSONObject(0).getInt("n"));
        assertEquals(2, db.getLatestTrackerPoint("a").getInt("n"));
        // A new save replaces a's whole history, so the length is 1, not 3.
        db.saveTrackerPoints("a", new JSONArray("[{\"n\":4}]"));
        assertEquals(4, db.getTrackerPoints("a").getJSONObject(0).getInt("n"));
        assertEquals(1, db.getTrackerPoints("a").length());
        db.deleteTrackerPoints("a");
        assertEquals(0, db.getTrackerPoints("a").length());
        // Once a has no points, the latest point is null, not an empty object.
        assertNull(db.getLatestTrackerPoint("a"));
        assertEquals(1, db.getTrackerPoints("b").length());
    }

    @Test
    public void settingsKeepTheLastValueOrTheirDefaults() {
        // Defaults before any save: no refresh interval, stale time 0, broadcast and network
        // discovery on, card view "TERTIARY", SOS timeout 5 and SOS off.
        assertEquals(Arrays.asList(null, 0, true, true, "TERTIARY", 5, false), settings());
        // The loop runs with v = 30 and then v = 45, so each key is written twice, and the reads
        // must return the last write ("45", 45, "S45", 46).
        for (int v = 30; v <= 45; v += 15) {
            db.saveRefreshInterval("" + v);
            db.saveMarkerStaleTime(v);
            db.saveCardViewSize("S" + v);
            db.saveSosTimeoutMinutes(v + 1);
        }
        db.saveBroadcastEnabled(false);
        db.saveSosEnabled(true);
        // Network discovery was never saved and keeps its default of true.
        assertEquals(Arrays.asList("45", 45, false, true, "S45", 46, true), settings());
    }

    /**
     * Getter values in the same fixed order as the expected lists above.
     */
    private List<Object> settings() {
        return Arrays.asList(db.getRefreshInterval(), db.getMarkerStaleTime(), db.getBroadcastEnabled(),
                db.getNetworkDiscoveryEnabled(), db.getCardViewSize(), db.getSosTimeoutMinutes(), db.getSosEnabled());
    }

    @Test
    public void csvExportWritesHeaderAndOneRowPerTracker() throws Exception {
        db.saveTrackers(Arrays.asList(rec("a", 10)));
        // Only the parent folder is created here, so the drone_spices folder exists after the
        // export only if exportCsv makes it; otherwise listFiles returns null and the length check
        // fails.
        File dir = new File(Environment.getExternalStorageDirectory(), "atak/drone_spices");
        dir.getParentFile().mkdirs();
        assertTrue(db.exportCsv());
        File[] files = dir.listFiles((d, n) -> n.startsWith("drone_spices_") && n.endsWith(".csv"));
        assertEquals(1, files.length);
        List<String[]> rows;
        try (CSVReader in = new CSVReader(new FileReader(files[0]))) {
            rows = in.readAll();
        } finally {
            // Deleting in finally removes the export even when reading it fails, so later runs
            // still find exactly one file.
            files[0].delete();
        }
        assertEquals(2, rows.size());
        assertEquals("tracker_id,name,latitude,longitude,altitude,speed,heading,timestamp,battery",
                String.join(",", rows.get(0)));
        // Seconds-precision time in the default time zone, the same form the CSV timestamp column
        // holds. Heading shows as "90.0" because it is a double.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(T0 + 10000));
        assertEquals("a,Na,1.5,2.5,3.5,4.5,90.0," + time + ",77", String.join(",", rows.get(1)));
        // Exporting leaves the tracker table unchanged.
        assertEquals("a0", ids());
    }

    @Test
    public void clearKeepsPointsAndWipeDeletesTheDatabase() throws Exception {
        db.saveTrackers(Arrays.asList(rec("a", 10)));
        db.saveTrackerPoints("a", new JSONArray("[{\"n\":1}]"));
        db.saveBroadcastEnabled(false);
        // Clearing trackers keeps the point history; clearAllTrackerPoints removes that
        // separately.
        db.clearAllTrackers();
        assertEquals("", ids());
        assertEquals(1, db.getTrackerPoints("a").length());
        db.clearAllTrackerPoints();
        assertEquals(0, db.getTrackerPoints("a").length());
        // The path is taken before the wipe, because the wipe deletes the file.
        File file = TestSupport.mapView.getContext().getDatabasePath("trackers_db");
        assertTrue(db.wipeDatabase());
        assertFalse(file.exists());
        // After a wipe, getInstance returns a new handler, and wiping that one again still reports
        // success.
        DBHandler fresh = DBHandler.getInstance();
        assertNotSame(db, fresh);
        assertTrue(fresh.wipeDatabase());
        // Broadcast reads true again even though false was saved before the wipe, because settings
        // went with the file.
        db = DBHandler.getInstance();
        assertTrue(db.getBroadcastEnabled());
    }

    /**
     * Releases the singleton, hand-builds the version 2 tables with iconColumn appended to
     * trackers, inserts three trackers and one credentials row, marks the file as version 2,
     * closes it, and reopens it through getInstance so the handler upgrades it. An empty
     * iconColumn leaves out cot_icon_type, which the failure test relies on.
     */
    private void version2(String iconColumn) {
        DBHandler.releaseInstance();
        File f = TestSupport.mapView.getContext().getDatabasePath("trackers_db");
        f.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        old.execSQL("CREATE TABLE trackers(id INTEGER PRIMARY KEY,tracker_id TEXT,name TEXT,latitude REAL,"
                + "longitude REAL,altitude REAL,speed REAL,heading REAL,timestamp TEXT,battery INTEGER,"
                + "name_tag TEXT,role_tag TEXT,color_tag TEXT,marker_type TEXT" + iconColumn + ")");
        old.execSQL("CREATE TABLE tracker_points(id INTEGER PRIMARY KEY,tracker_id TEXT,point_data TEXT,timestamp TEXT)");
        old.execSQL("CREATE TABLE credentials(id INTEGER PRIMARY KEY,username TEXT,password TEXT)");
        old.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT)");
        // The times are out of order: t1 is newest, then t2, then t0.
        String[] times = {"2024-05-01 10:00:00", "2024-05-01 12:00:00", "2024-05-01 11:00:00"};
        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            v.put("tracker_id", "t" + i);
            v.put("timestamp", times[i]);
            old.insert("trackers", null, v);
        }
        old.execSQL("INSERT INTO credentials(username,password) VALUES('u','p')");
        old.setVersion(2);
        // The file is closed before getInstance, so the handler opens it on its own.
        old.close();
        db = DBHandler.getInstance();
    }

    @Test
    public void upgradeFromVersion2OrdersNewestFirstAndKeepsData() {
        version2(",cot_icon_type TEXT");
        // The upgrade numbers rows newest first: t1 (12:00) gets 0, t2 (11:00) gets 1 and t0
        // (10:00) gets 2, giving "t10t21t02".
        assertEquals("t10t21t02", ids());
        // Upgraded rows read back a temperature of 0.0, not null.
        assertEquals(0.0, db.getLatestTrackerRecords(true).get(0).getTemperature(), 0);
        // The credentials row survives the upgrade.
        assertEquals("u", db.getApiUsername());
    }

    @Test
    public void failedUpgradeRecreatesAnEmptySchema() {
        // Without cot_icon_type, the handler ends with empty tables: no trackers, an empty
        // username, and saving still works afterward.
        version2("");
        assertEquals("", ids());
        assertEquals("", db.getApiUsername());
        db.saveTrackers(Arrays.asList(rec("a", 10)));
        assertEquals("a0", ids());
    }
}
