/*
 * Persists tracker records, per-tracker point histories, one stored username/password pair and
 * key/value settings in one SQLite database, reached through a lazily created shared instance.
 * Nearly every public method wraps its SQL in a lambda passed to executeReadOperation or
 * executeWriteOperation. Those wrappers get the database through overridden getters that serialize
 * opening on one lock and fall back to an in-memory database when the file cannot be opened.
 * Tracker reads go through an in-memory list that is reloaded from the trackers table when forced,
 * when empty or when older than a minute. Settings are stored as text values and parsed back into
 * booleans and integers with per-key defaults. wipeDatabase and releaseInstance clear the shared
 * instance, so the next getInstance call builds a fresh helper.
 */
package com.dravitra.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.io.IOProviderFactory;
import com.atakmap.coremap.log.Log;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending SQLiteOpenHelper means the framework runs onCreate for a file with no schema and
 * onUpgrade when the stored version is below DATABASE_VERSION. Both run on the first open, not at
 * construction.
 */
public class DBHandler extends SQLiteOpenHelper {
    private static final String TAG = "DBHandler";
    /**
     * Raising this makes the helper call onUpgrade with the stored value on the next open.
     * onUpgrade only acts when the old version is below 3, so any later version needs its own
     * branch there to change the schema.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "trackers_db";
    /**
     * Special SQLite name that opens a private database held in memory. Each open with it creates
     * a separate, empty database that is gone once closed.
     */
    private static final String MEMORY_DB_URI = ":memory:";

    // Date format for stored timestamps, one per thread since SimpleDateFormat is not thread-safe
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

    private static final String TABLE_TRACKERS = "trackers";
    private static final String TABLE_CREDENTIALS = "credentials";
    private static final String TABLE_POINTS = "tracker_points";

    private static final String KEY_ID = "id";
    private static final String KEY_TRACKER_ID = "tracker_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_HEADING = "heading";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_BATTERY = "battery";
    private static final String KEY_NAME_TAG = "name_tag";
    private static final String KEY_ROLE_TAG = "role_tag";
    private static final String KEY_COLOR_TAG = "color_tag";
    private static final String KEY_MARKER_TYPE = "marker_type";
    private static final String KEY_COT_ICON_TYPE = "cot_icon_type";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    /**
     * Same column name as KEY_ID and KEY_POINT_ID: each table has its own integer primary key
     * called id.
     */
    private static final String KEY_CREDENTIAL_ID = "id";
    private static final String KEY_DISPLAY_ORDER = "display_order"; // Column for ordering
    private static final String KEY_TEMPERATURE = "temperature"; // Column for temperature


    private static final String KEY_POINT_ID = "id";
    /**
     * Same column name as KEY_TRACKER_ID; a point row is tied to a tracker only by matching this
     * text, with no foreign key constraint.
     */
    private static final String KEY_POINT_TRACKER_ID = "tracker_id";
    /**
     * Holds each point's whole JSON object as text. Apart from the timestamp, the table has no
     * columns for point fields, and getTrackerPoints parses this text back.
     */
    private static final String KEY_POINT_DATA = "point_data";
    private static final String KEY_POINT_TIMESTAMP = "timestamp";

    /**
     * Created by getInstance and set back to null by releaseInstance and wipeDatabase.
     */
    private static DBHandler instance;
    /**
     * Taken by both database getters, closeDatabase and wipeDatabase, so opening, closing and
     * deleting the file never interleave. The cache uses its own lock, the list object itself.
     */
    private final Object dbLock = new Object();

    /**
     * Snapshot of the trackers table in display order, guarded by synchronizing on this list.
     * Callers only ever receive copies of it.
     */
    private List<TrackerRecord> trackerCache = new ArrayList<>();
    /**
     * Wall-clock milliseconds of the last reload. Because it starts at 0, the first age check
     * always exceeds the interval.
     */
    private long lastCacheUpdate = 0;
    private static final long CACHE_UPDATE_INTERVAL = 60000; // 1 minute

    /**
     * Private, so instances come only from getInstance. Constructing does not open the database:
     * the helper opens it on the first getter call, and onCreate or onUpgrade runs then.
     * MapView.getMapView() must already return a view here.
     */
    private DBHandler() {
        // Use the MapView context.
        super(MapView.getMapView().getContext(),
                DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "Database initialized with MapView context");
        try {
            // Resolves the path the helper will open and creates its parent directory if missing.
            // A failure is only logged; the later open then fails and takes the in-memory
            // fallback.
            File dbDir = MapView.getMapView().getContext().getDatabasePath(DATABASE_NAME).getParentFile();
            if (dbDir != null && !dbDir.exists()) {
                boolean created = dbDir.mkdirs();
                Log.d(TAG, "Database directory created: " + created);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating database directory", e);
        }
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers on the same file.
     */
    public static synchronized DBHandler getInstance() {
        if (instance == null) {
            instance = new DBHandler();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. tracker_id has
        // no uniqueness constraint, so inserting the same tracker twice yields two rows. This
        // column order is what exportCsv's positional reads rely on.
        String CREATE_TRACKERS_TABLE = "CREATE TABLE " + TABLE_TRACKERS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TRACKER_ID + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_LATITUDE + " REAL,"
                + KEY_LONGITUDE + " REAL,"
                + KEY_ALTITUDE + " REAL,"
                + KEY_SPEED + " REAL,"
                + KEY_HEADING + " REAL,"
                + KEY_TIMESTAMP + " TEXT,"
                + KEY_BATTERY + " INTEGER,"
                + KEY_NAME_TAG + " TEXT,"
                + KEY_ROLE_TAG + " TEXT,"
                + KEY_COLOR_TAG + " TEXT,"
                + KEY_MARKER_TYPE + " TEXT,"
                + KEY_COT_ICON_TYPE + " TEXT,"
                + KEY_DISPLAY_ORDER + " INTEGER,"
                + KEY_TEMPERATURE + " REAL" + ")";
        db.execSQL(CREATE_TRACKERS_TABLE);

        // Point rows sort by the timestamp text column. Text order matches time order only when
        // every value shares one fixed-width layout such as the class's date pattern.
        String CREATE_POINTS_TABLE = "CREATE TABLE " + TABLE_POINTS + "("
                + KEY_POINT_ID + " INTEGER PRIMARY KEY,"
                + KEY_POINT_TRACKER_ID + " TEXT,"
                + KEY_POINT_DATA + " TEXT,"
                + KEY_POINT_TIMESTAMP + " TEXT" + ")";
        db.execSQL(CREATE_POINTS_TABLE);

        String CREATE_CREDENTIALS_TABLE = "CREATE TABLE " + TABLE_CREDENTIALS + "("
                + KEY_CREDENTIAL_ID + " INTEGER PRIMARY KEY,"
                + KEY_USERNAME + " TEXT,"
                + KEY_PASSWORD + " TEXT" + ")";
        db.execSQL(CREATE_CREDENTIALS_TABLE);

        // key is the primary key, which lets saveSetting's replace call overwrite an existing key
        // instead of adding a second row for it.
        String CREATE_SETTINGS_TABLE = "CREATE TABLE settings " +
                "(key TEXT PRIMARY KEY," +
                "value TEXT)";
        db.execSQL(CREATE_SETTINGS_TABLE);

        Log.d(TAG, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases older than version 3 change. The two new columns are appended, then every
        // row is rewritten so display_order reflects timestamp order.
        if (oldVersion < 3) {
            try {
                // Add new columns
                db.execSQL("ALTER TABLE " + TABLE_TRACKERS + " ADD COLUMN " + KEY_DISPLAY_ORDER + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_TRACKERS + " ADD COLUMN " + KEY_TEMPERATURE + " REAL DEFAULT 0.0");
                Log.i(TAG, "Upgraded database to version 3: Added display_order and temperature columns.");

                // Populate initial order based on timestamp
                db.execSQL("CREATE TABLE " + TABLE_TRACKERS + "_temp AS SELECT * FROM " + TABLE_TRACKERS + " ORDER BY " + KEY_TIMESTAMP + " DESC");
                db.execSQL("DELETE FROM " + TABLE_TRACKERS);
                // Refills the emptied table, setting display_order to the temporary rowid minus
                // one and temperature to 0.0. Example: rows stamped 10:00, 09:00 and 08:00 get
                // rowids 1, 2 and 3 and display_order 0, 1 and 2, so the newest is listed first.
                db.execSQL("INSERT INTO " + TABLE_TRACKERS + " (" + KEY_ID + ", " + KEY_TRACKER_ID + ", " + KEY_NAME + ", " + KEY_LATITUDE + ", " + KEY_LONGITUDE + ", " +
                        KEY_ALTITUDE + ", " + KEY_SPEED + ", " + KEY_HEADING + ", " + KEY_TIMESTAMP + ", " + KEY_BATTERY + ", " + KEY_NAME_TAG + ", " + KEY_ROLE_TAG + ", " +
                        KEY_COLOR_TAG + ", " + KEY_MARKER_TYPE + ", " + KEY_COT_ICON_TYPE + ", " + KEY_DISPLAY_ORDER + ", " + KEY_TEMPERATURE + ") " +
                        "SELECT " + KEY_ID + ", " + KEY_TRACKER_ID + ", " + KEY_NAME + ", " + KEY_LATITUDE + ", " + KEY_LONGITUDE + ", " + KEY_ALTITUDE + ", " +
                        KEY_SPEED + ", " + KEY_HEADING + ", " + KEY_TIMESTAMP + ", " + KEY_BATTERY + ", " + KEY_NAME_TAG + ", " + KEY_ROLE_TAG + ", " +
                        KEY_COLOR_TAG + ", " + KEY_MARKER_TYPE + ", " + KEY_COT_ICON_TYPE + ", " + "rowid - 1" + ", " + "0.0" + " FROM " + TABLE_TRACKERS + "_temp");
                db.execSQL("DROP TABLE " + TABLE_TRACKERS + "_temp");
                Log.i(TAG, "Populated initial display_order and temperature.");

            } catch (Exception e) {
                // Any failure above, even after the columns were already added, drops all four
                // tables and rebuilds an empty schema. Stored trackers, points, credentials and
                // settings are then lost rather than left half-migrated.
                Log.e(TAG, "Failed to upgrade database to version 3. Wiping and recreating.", e);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKERS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CREDENTIALS);
                db.execSQL("DROP TABLE IF EXISTS settings");
                onCreate(db);
            }
        }
    }

    /**
     * Callback run by executeReadOperation with an open database; its return value passes straight
     * back to the caller. WriteOperation has the same shape and differs only in which getter
     * supplies the database.
     */
    public interface ReadOperation<T> {
        T execute(SQLiteDatabase db);
    }

    public interface WriteOperation<T> {
        T execute(SQLiteDatabase db);
    }

    /**
     * Serialized on dbLock. If opening the file throws, this returns a new in-memory database.
     * Unlike the writable getter, it does not run onCreate on that database, so the database has
     * no tables, queries on it throw inside the operation, and the operation returns its own
     * fallback value.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized(dbLock) {
            try {
                SQLiteDatabase db = super.getReadableDatabase();
                Log.d(TAG, "Got readable database");
                return db;
            } catch (Exception e) {
                Log.e(TAG, "Error opening readable database", e);
                try {
                    Log.d(TAG, "Falling back to in-memory database");
                    return SQLiteDatabase.openDatabase(
                            MEMORY_DB_URI, null, SQLiteDatabase.CREATE_IF_NECESSARY);
                } catch (Exception ex) {
                    Log.e(TAG, "Error creating in-memory database", ex);
                    // Null only when even the in-memory database cannot be opened; both execute
                    // wrappers check for it.
                    return null;
                }
            }
        }
    }

    /**
     * Writable counterpart. Here the in-memory fallback gets onCreate, so writes succeed against a
     * fresh schema. That data is not kept in the file, and each fallback call yields a different
     * empty database.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized(dbLock) {
            try {
                SQLiteDatabase db = super.getWritableDatabase();
                Log.d(TAG, "Got writable database");
                return db;
            } catch (Exception e) {
                Log.e(TAG, "Error opening writable database", e);
                try {
                    Log.d(TAG, "Falling back to in-memory database");
                    SQLiteDatabase memDb = SQLiteDatabase.openDatabase(
                            MEMORY_DB_URI, null, SQLiteDatabase.CREATE_IF_NECESSARY);
                    onCreate(memDb);
                    return memDb;
                } catch (Exception ex) {
                    Log.e(TAG, "Error creating in-memory database", ex);
                    return null;
                }
            }
        }
    }

    /**
     * Returns the operation's result, or null when no database could be obtained or the operation
     * threw. Callers that unbox the result must allow for null, as hasApiCredentials and
     * getMarkerStaleTime do.
     */
    public <T> T executeReadOperation(ReadOperation<T> operation) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                Log.e(TAG, "Could not get readable database");
                return null;
            }
            return operation.execute(db);
        } catch (Exception e) {
            Log.e(TAG, "Error executing read operation", e);
            return null;
        }
    }

    /**
     * Same contract for writes: null on a missing database or an escaped exception, otherwise
     * whatever the lambda returns. A lambda that returns false is therefore told apart from a
     * failed open only by false versus null.
     */
    public <T> T executeWriteOperation(WriteOperation<T> operation) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                Log.e(TAG, "Could not get writable database");
                return null;
            }
            return operation.execute(db);
        } catch (Exception e) {
            Log.e(TAG, "Error executing write operation", e);
            return null;
        }
    }

    /**
     * Reloads when forced, when the cache is empty or when it is older than CACHE_UPDATE_INTERVAL.
     * Example: after a reload at 1,000 ms, a call at 61,000 is exactly 60,000 old and is served
     * from the cache, while one at 61,001 reloads. An empty trackers table keeps the cache empty,
     * so every call then queries again.
     */
    public List<TrackerRecord> getLatestTrackerRecords(boolean forceRefresh) {
        long now = System.currentTimeMillis();
        if (forceRefresh || trackerCache.isEmpty() || (now - lastCacheUpdate) > CACHE_UPDATE_INTERVAL) {
            List<TrackerRecord> freshRecords = executeReadOperation(db -> {
                List<TrackerRecord> records = new ArrayList<>();
                try {
                    // Rows come back by display_order ascending, with the newest timestamp first
                    // among equal orders. This order is kept in the cache and in every copy
                    // returned.
                    String query = "SELECT * FROM " + TABLE_TRACKERS + " ORDER BY " + KEY_DISPLAY_ORDER + " ASC, " + KEY_TIMESTAMP + " DESC";
                    Cursor cursor = db.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        do {
                            TrackerRecord record = new TrackerRecord();
                            // Columns are looked up by name here, so this read does not depend on
                            // column position, unlike exportCsv.
                            record.setTrackerId(cursor.getString(cursor.getColumnIndex(KEY_TRACKER_ID)));
                            record.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
                            record.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_LATITUDE)));
                            record.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_LONGITUDE)));
                            record.setAltitude(cursor.getDouble(cursor.getColumnIndex(KEY_ALTITUDE)));
                            record.setSpeed(cursor.getDouble(cursor.getColumnIndex(KEY_SPEED)));
                            record.setHeading(cursor.getDouble(cursor.getColumnIndex(KEY_HEADING)));
                            record.setNameTag(cursor.getString(cursor.getColumnIndex(KEY_NAME_TAG)));
                            record.setRoleTag(cursor.getString(cursor.getColumnIndex(KEY_ROLE_TAG)));
                            record.setColorTag(cursor.getString(cursor.getColumnIndex(KEY_COLOR_TAG)));
                            record.setMarkerType(cursor.getString(cursor.getColumnIndex(KEY_MARKER_TYPE)));
                            record.setCotIconType(cursor.getString(cursor.getColumnIndex(KEY_COT_ICON_TYPE)));
                            int temperatureIndex = cursor.getColumnIndex(KEY_TEMPERATURE); // NULL stays null: no reading
                            record.setTemperature(cursor.isNull(temperatureIndex) ? null : cursor.getDouble(temperatureIndex));
                            record.setDisplayOrder(cursor.getInt(cursor.getColumnIndex(KEY_DISPLAY_ORDER)));

                            String timestampStr = cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP));
                            try {
                                // Parses with the calling thread's formatter. A null or malformed
                                // stored timestamp is logged and replaced with the current time,
                                // so that record looks freshly reported.
                                Date timestamp = DATE_FORMAT.get().parse(timestampStr);
                                record.setTimestamp(timestamp);
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing timestamp: " + timestampStr, e);
                                record.setTimestamp(new Date());
                            }
                            record.setBattery(cursor.getInt(cursor.getColumnIndex(KEY_BATTERY)));
                            records.add(record);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    return records;
                } catch (Exception e) {
                    Log.e(TAG, "Error updating cache from database", e);
                    return new ArrayList<>();
                }
            });
            // The cache is swapped and stamped under the list lock so a concurrent reader never
            // sees a half-filled list. lastCacheUpdate takes the time measured before the query,
            // not after it.
            synchronized(trackerCache) {
                // Refilled in place, so every thread keeps locking the same list
                trackerCache.clear();
                trackerCache.addAll(freshRecords);
                lastCacheUpdate = now;
            }
        }
        synchronized(trackerCache) {
            // The copy lets callers sort or edit the list without holding the lock or changing the
            // cache. The TrackerRecord objects inside are the same ones the cache holds.
            return new ArrayList<>(trackerCache);
        }
    }

    public List<TrackerRecord> getLatestTrackerRecords() {
        return getLatestTrackerRecords(false);
    }

    /**
     * The record is appended to the cache first, at the end whatever its display order, and stays
     * there even if the insert fails. The next reload reorders the cache from the database. The
     * cache holds the caller's own object, so later changes to it show there too.
     */
    public void addTracker(TrackerRecord record) {
        synchronized(trackerCache) {
            trackerCache.add(record);
        }
        executeWriteOperation(db -> {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_TRACKER_ID, record.getTrackerId());
                values.put(KEY_NAME, record.getName());
                values.put(KEY_LATITUDE, record.getLatitude());
                values.put(KEY_LONGITUDE, record.getLongitude());
                values.put(KEY_ALTITUDE, record.getAltitude());
                values.put(KEY_SPEED, record.getSpeed());
                values.put(KEY_HEADING, record.getHeading());
                // Stored in the same text pattern that getLatestTrackerRecords parses back, which
                // also keeps text sorting on this column chronological.
                values.put(KEY_TIMESTAMP, DATE_FORMAT.get().format(record.getTimestamp()));
                values.put(KEY_BATTERY, record.getBattery());
                values.put(KEY_NAME_TAG, record.getNameTag());
                values.put(KEY_ROLE_TAG, record.getRoleTag());
                values.put(KEY_COLOR_TAG, record.getColorTag());
                values.put(KEY_MARKER_TYPE, record.getMarkerType());
                values.put(KEY_COT_ICON_TYPE, record.getCotIconType());
                values.put(KEY_DISPLAY_ORDER, record.getDisplayOrder());
                values.put(KEY_TEMPERATURE, record.getTemperature()); // Write temperature

                // The row id returned by insert is not read. A failed insert reports -1 rather
                // than throwing, so true here means only that no exception escaped.
                db.insert(TABLE_TRACKERS, null, values);
                Log.d(TAG, "Added tracker to database: " + record.getTrackerId());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error adding tracker to database", e);
                return false;
            }
        });
    }

    /**
     * The cache is emptied before the table. Because the cache is then empty, the next
     * getLatestTrackerRecords call queries the database regardless of age.
     */
    public void clearAllTrackers() {
        synchronized(trackerCache) {
            trackerCache.clear();
        }
        executeWriteOperation(db -> {
            try {
                db.delete(TABLE_TRACKERS, null, null);
                Log.d(TAG, "Cleared all trackers from database");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error clearing trackers from database", e);
                return false;
            }
        });
    }

    /**
     * Writes every trackers row to a new CSV file under atak/drone_spices in external storage,
     * after a header of nine column names. The file name carries the current milliseconds, so
     * repeated exports do not overwrite each other. Any exception is logged and yields false.
     */
    public boolean exportCsv() {
        final String outputDir = Environment.getExternalStorageDirectory().getPath() + "/atak/drone_spices";
        File dir = new File(outputDir);
        // The directory check and creation go through IOProviderFactory, while the file itself is
        // written with a plain FileWriter.
        if (!IOProviderFactory.exists(dir))
            IOProviderFactory.mkdir(dir);
        final String outputFileName = dir.getPath() + "/drone_spices_" + System.currentTimeMillis() + ".csv";
        try {
            CSVWriter writer = new CSVWriter(new FileWriter(outputFileName));
            String[] headerRecord = {KEY_TRACKER_ID, KEY_NAME, KEY_LATITUDE, KEY_LONGITUDE,
                    KEY_ALTITUDE, KEY_SPEED, KEY_HEADING, KEY_TIMESTAMP, KEY_BATTERY};
            writer.writeNext(headerRecord);
            SQLiteDatabase db = getWritableDatabase();
            String query = "SELECT * FROM " + TABLE_TRACKERS;
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // Reads by position using onCreate's column order: index 0 is id, 1 is
                    // tracker_id, and so on through 9, battery. Tags, display_order and
                    // temperature are not exported.
                    String trackerId = cursor.getString(1);
                    String name = cursor.getString(2);
                    Double latitude = cursor.getDouble(3);
                    Double longitude = cursor.getDouble(4);
                    Double altitude = cursor.getDouble(5);
                    Double speed = cursor.getDouble(6);
                    Double heading = cursor.getDouble(7);
                    String timestamp = cursor.getString(8);
                    Integer battery = cursor.getInt(9);
                    // Numbers are written in Java's default text form, so latitude 51.5 becomes
                    // "51.5" and battery 80 becomes "80". The timestamp is copied as the stored
                    // text.
                    String record[] = {trackerId, name, String.valueOf(latitude), String.valueOf(longitude),
                            String.valueOf(altitude), String.valueOf(speed), String.valueOf(heading),
                            timestamp, String.valueOf(battery)};
                    writer.writeNext(record);
                } while (cursor.moveToNext());
            }
            writer.close();
            cursor.close();
            // Closes the helper's shared database; the next getter call opens it again.
            db.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to export CSV", e);
            return false;
        }
    }

    private Context getContext() {
        return MapView.getMapView().getContext();
    }

    /**
     * Deletes every stored row, then inserts one, so the table holds at most one pair afterwards;
     * the two steps are not in a transaction. saveApiCredentials writes the same table and
     * columns, so either method replaces what the other stored.
     */
    public void saveCredentials(String username, String password) {
        executeWriteOperation(db -> {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_USERNAME, username);
                values.put(KEY_PASSWORD, password);

                // Clear existing credentials
                db.delete(TABLE_CREDENTIALS, null, null);

                // Insert new credentials
                db.insert(TABLE_CREDENTIALS, null, values);
                Log.d(TAG, "Saved credentials");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving credentials", e);
                return false;
            }
        });
    }

    /**
     * Returns a two-slot array with the username first and the password second, filled from the
     * first row. Both slots stay null when the table is empty or the read fails, because the
     * lambda's return value is ignored.
     */
    public String[] getCredentials() {
        final String[] credentials = new String[2];
        executeReadOperation(db -> {
            try {
                Cursor cursor = db.query(
                        TABLE_CREDENTIALS,
                        new String[]{KEY_USERNAME, KEY_PASSWORD},
                        null, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    credentials[0] = cursor.getString(0);
                    credentials[1] = cursor.getString(1);
                }
                if (cursor != null) cursor.close();
                return 1;
            } catch (Exception e) {
                Log.e(TAG, "Error getting credentials", e);
                return 0;
            }
        });
        return credentials;
    }

    /**
     * Counts at most one row. Returns true only when a row exists and the read succeeded, so a
     * stored pair of empty strings still counts.
     */
    public boolean hasApiCredentials() {
        Integer result = executeReadOperation(db -> {
            try {
                // Check if we have any credentials stored
                Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CREDENTIALS + " LIMIT 1", null);
                int count = cursor.getCount();
                cursor.close();
                return count;
            } catch (Exception e) {
                Log.e(TAG, "Error checking API credentials", e);
                return 0;
            }
        });

        return result != null && result > 0;
    }

    /**
     * Same effect as saveCredentials; only the order of building the values and deleting differs.
     */
    public void saveApiCredentials(String username, String password) {
        executeWriteOperation(db -> {
            try {
                // Clear existing credentials
                db.delete(TABLE_CREDENTIALS, null, null);

                // Insert new credentials
                ContentValues values = new ContentValues();
                values.put(KEY_USERNAME, username);
                values.put(KEY_PASSWORD, password);

                db.insert(TABLE_CREDENTIALS, null, values);
                Log.d(TAG, "Saved API credentials");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving API credentials", e);
                return false;
            }
        });
    }

    /**
     * Returns an empty string when no row exists or the query throws. The method returns null only
     * when no database could be obtained.
     */
    public String getApiUsername() {
        return executeReadOperation(db -> {
            try {
                Cursor cursor = db.rawQuery("SELECT " + KEY_USERNAME +
                        " FROM " + TABLE_CREDENTIALS + " LIMIT 1", null);
                String username = "";
                if (cursor.moveToFirst()) {
                    username = cursor.getString(0);
                }
                cursor.close();
                return username;
            } catch (Exception e) {
                Log.e(TAG, "Error getting API username", e);
                return "";
            }
        });
    }

    /**
     * Same rules as getApiUsername, applied to the password column.
     */
    public String getApiPassword() {
        return executeReadOperation(db -> {
            try {
                Cursor cursor = db.rawQuery("SELECT " + KEY_PASSWORD +
                        " FROM " + TABLE_CREDENTIALS + " LIMIT 1", null);
                String password = "";
                if (cursor.moveToFirst()) {
                    password = cursor.getString(0);
                }
                cursor.close();
                return password;
            } catch (Exception e) {
                Log.e(TAG, "Error getting API password", e);
                return "";
            }
        });
    }

    /**
     * Looks for the refresh_interval row, then updates or inserts. The key is added to the values
     * only on the insert path, because the update already matches by key. saveSetting reaches the
     * same result with one replace call.
     */
    public void saveRefreshInterval(String interval) {
        executeWriteOperation(db -> {
            try {
                ContentValues values = new ContentValues();
                values.put("value", interval);

                // Check if entry exists
                Cursor cursor = db.query(
                        "settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"refresh_interval"},
                        null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    // Update existing entry
                    db.update("settings", values, "key=?", new String[]{"refresh_interval"});
                } else {
                    // Insert new entry
                    values.put("key", "refresh_interval");
                    db.insert("settings", null, values);
                }

                if (cursor != null) {
                    cursor.close();
                }

                Log.d(TAG, "Saved refresh interval: " + interval);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving refresh interval", e);
                return false;
            }
        });
    }

    /**
     * Returns the stored text unparsed, or null when unset or unreadable; turning it into a number
     * is left to the caller.
     */
    public String getRefreshInterval() {
        return executeReadOperation(db -> {
            try {
                String interval = null;
                Cursor cursor = db.query(
                        "settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"refresh_interval"},
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    interval = cursor.getString(0);
                }

                if (cursor != null) {
                    cursor.close();
                }

                Log.d(TAG, "Retrieved refresh interval: " + interval);
                return interval;
            } catch (Exception e) {
                Log.e(TAG, "Error getting refresh interval", e);
                return null;
            }
        });
    }

    /**
     * Stores the minutes as decimal text, so 15 becomes "15", using the same check-then-write
     * steps as saveRefreshInterval.
     */
    public void saveMarkerStaleTime(int minutes) {
        executeWriteOperation(db -> {
            try {
                ContentValues values = new ContentValues();
                values.put("value", String.valueOf(minutes));

                Cursor cursor = db.query(
                        "settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"marker_stale_time"},
                        null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    db.update("settings", values, "key=?", new String[]{"marker_stale_time"});
                } else {
                    values.put("key", "marker_stale_time");
                    db.insert("settings", null, values);
                }

                if (cursor != null) {
                    cursor.close();
                }

                Log.d(TAG, "Saved marker stale time: " + minutes + " minutes");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving marker stale time", e);
                return false;
            }
        });
    }

    /**
     * Yields 0 when no row exists, the text is not an integer, the query fails or no database is
     * available. Example: "15" gives 15, while "15m" logs a parse error and gives 0.
     */
    public int getMarkerStaleTime() {
        Integer result = executeReadOperation(db -> {
            try {
                int minutes = 0;
                Cursor cursor = db.query(
                        "settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"marker_stale_time"},
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    try {
                        minutes = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing marker stale time", e);
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                Log.d(TAG, "Retrieved marker stale time: " + minutes + " minutes");
                return minutes;
            } catch (Exception e) {
                Log.e(TAG, "Error getting marker stale time", e);
                return 0; // Default to 0 on error
            }
        });
        return result != null ? result : 0;
    }

    /**
     * Upserts through replace: since key is the primary key, an existing row for the key is
     * removed and the new one inserted. ensureSettingsTable runs first as its own write operation,
     * so a database lacking the table still accepts the write.
     */
    private void saveSetting(String key, String value) {
        executeWriteOperation(db -> {
            try {
                ensureSettingsTable();
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                db.replace("settings", null, values);
                Log.d(TAG, "Saved setting: " + key);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving setting: " + key, e);
                return false;
            }
        });
    }

    /**
     * Returns the stored text, or null when the key is missing, the query fails or no database is
     * available. Each getter below turns null into its own default: true for broadcast and network
     * discovery, false for the other flags.
     */
    private String getSetting(String key) {
        return executeReadOperation(db -> {
            Cursor cursor = null;
            try {
                ensureSettingsTable();
                cursor = db.query("settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting setting: " + key, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        });
    }

    public void saveLegacyApiEnabled(boolean enabled) { saveSetting("legacy_api_enabled", String.valueOf(enabled)); }
    /**
     * Boolean.parseBoolean(null) is false, so an unset key reads as disabled. Only "true", in any
     * letter case, reads as enabled.
     */
    public boolean getLegacyApiEnabled() { return Boolean.parseBoolean(getSetting("legacy_api_enabled")); }
    public void saveCardViewSize(String size) { saveSetting("card_view_size", size); }
    public String getCardViewSize() {
        String size = getSetting("card_view_size");
        return size != null ? size : "TERTIARY"; // Default to tertiary
    }
    public void saveLegacyApiToken(String token) { saveSetting("legacy_api_token", token); }
    public String getLegacyApiToken() { return getSetting("legacy_api_token"); }
    public String getLegacyApiUrl() { return "https://legacy-api.example"; /* Hardcoded URL */ }
    public void saveBroadcastEnabled(boolean enabled) { saveSetting("broadcast_enabled", String.valueOf(enabled)); }
    /**
     * Unset reads as true. Any stored text other than "true" in some letter case, such as "yes",
     * reads as false.
     */
    public boolean getBroadcastEnabled() {
        String saved = getSetting("broadcast_enabled");
        return saved == null ? true : Boolean.parseBoolean(saved);
    }
    public void saveNetworkDiscoveryEnabled(boolean enabled) {
        Log.d(TAG, "\uD83D\uDCBE Database saveNetworkDiscoveryEnabled() saving: " + enabled);
        saveSetting("network_discovery_enabled", String.valueOf(enabled));
    }
    public boolean getNetworkDiscoveryEnabled() {
        String saved = getSetting("network_discovery_enabled");
        // Same rule as getBroadcastEnabled: an absent value means enabled.
        boolean result = (saved != null) ? Boolean.parseBoolean(saved) : true;
        Log.d(TAG, "\uD83D\uDD0D Database getNetworkDiscoveryEnabled() returning: " + result + " (raw value: " + saved + ")");
        return result;
    }
    public void saveChatNotificationsEnabled(boolean enabled) { saveSetting("chat_notifications_enabled", String.valueOf(enabled)); }
    public boolean getChatNotificationsEnabled() { return Boolean.parseBoolean(getSetting("chat_notifications_enabled")); }
    public void saveSosEnabled(boolean enabled) { saveSetting("sos_button_enabled", String.valueOf(enabled)); }
    /**
     * The explicit null check gives the same result as parseBoolean alone: unset reads as false.
     */
    public boolean getSosEnabled() { String saved = getSetting("sos_button_enabled"); return saved != null && Boolean.parseBoolean(saved); }
    public void saveSosTimeoutMinutes(int minutes) {
        Log.d(TAG, "Saving sos_timeout_minutes to DB: " + minutes);
        saveSetting("sos_timeout_minutes", String.valueOf(minutes));
    }
    /**
     * Returns 5 when the value is unset, empty or not an integer. Example: "10" gives 10 and "ten"
     * gives 5. "-3" parses and is returned as -3.
     */
    public int getSosTimeoutMinutes() {
        String timeoutStr = getSetting("sos_timeout_minutes");
        if (timeoutStr != null && !timeoutStr.isEmpty()) {
            try { return Integer.parseInt(timeoutStr); }
            catch (NumberFormatException e) { Log.e(TAG, "Invalid format for SOS timeout, using default.", e); return 5; }
        }
        return 5; // Default to 5 minutes
    }

    /**
     * Looks up the settings table in sqlite_master and creates it, with the same definition as
     * onCreate, when a database file lacks it. The outcome is only logged, not returned.
     */
    public void ensureSettingsTable() {
        executeWriteOperation(db -> {
            try {
                Cursor cursor = db.rawQuery(
                        "SELECT name FROM sqlite_master WHERE type='table' AND name='settings'",
                        null);
                boolean tableExists = cursor.getCount() > 0;
                cursor.close();
                if (!tableExists) {
                    Log.d(TAG, "Creating settings table");
                    db.execSQL("CREATE TABLE settings " +
                            "(key TEXT PRIMARY KEY," +
                            "value TEXT)");
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error ensuring settings table exists", e);
                return false;
            }
        });
    }

    /**
     * Same check-and-create pattern for tracker_points, using onCreate's column definition. Each
     * point read and write calls it first.
     */
    public void ensureTrackerPointsTable() {
        executeWriteOperation(db -> {
            try {
                Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_POINTS + "'",
                        null);
                boolean tableExists = cursor.getCount() > 0;
                cursor.close();

                if (!tableExists) {
                    Log.d(TAG, "Creating tracker_points table");
                    String CREATE_POINTS_TABLE = "CREATE TABLE " + TABLE_POINTS + "("
                            + KEY_POINT_ID + " INTEGER PRIMARY KEY,"
                            + KEY_POINT_TRACKER_ID + " TEXT,"
                            + KEY_POINT_DATA + " TEXT,"
                            + KEY_POINT_TIMESTAMP + " TEXT" + ")";
                    db.execSQL(CREATE_POINTS_TABLE);
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error ensuring tracker_points table exists", e);
                return false;
            }
        });
    }

    /**
     * Replaces the whole trackers table with the given list inside one transaction. If any insert
     * throws, the rollback keeps the old rows; an empty list leaves the table empty. The cache is
     * not touched, so callers see the new rows only after a forced or expired reload.
     */
    public void saveTrackers(List<TrackerRecord> trackers) {
        executeWriteOperation(db -> {
            try {
                db.beginTransaction();
                try {
                    db.delete(TABLE_TRACKERS, null, null);
                    for (TrackerRecord tracker : trackers) {
                        ContentValues values = new ContentValues();
                        values.put(KEY_TRACKER_ID, tracker.getTrackerId());
                        values.put(KEY_NAME, tracker.getName());
                        values.put(KEY_LATITUDE, tracker.getLatitude());
                        values.put(KEY_LONGITUDE, tracker.getLongitude());
                        values.put(KEY_ALTITUDE, tracker.getAltitude());
                        values.put(KEY_SPEED, tracker.getSpeed());
                        values.put(KEY_HEADING, tracker.getHeading());
                        values.put(KEY_TIMESTAMP, DATE_FORMAT.get().format(tracker.getTimestamp()));
                        values.put(KEY_BATTERY, tracker.getBattery());
                        values.put(KEY_NAME_TAG, tracker.getNameTag());
                        values.put(KEY_ROLE_TAG, tracker.getRoleTag());
                        values.put(KEY_COLOR_TAG, tracker.getColorTag());
                        values.put(KEY_MARKER_TYPE, tracker.getMarkerType());
                        values.put(KEY_COT_ICON_TYPE, tracker.getCotIconType());
                        values.put(KEY_DISPLAY_ORDER, tracker.getDisplayOrder());
                        values.put(KEY_TEMPERATURE, tracker.getTemperature());
                        db.insert(TABLE_TRACKERS, null, values);
                    }
                    // Marked only after every row is inserted. endTransaction in finally then
                    // commits, or rolls back if an exception skipped this line.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Log.d(TAG, "Saved " + trackers.size() + " trackers to database");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving trackers to database", e);
                return false;
            }
        });
    }

    /**
     * Replaces one tracker's points atomically by deleting its rows and inserting one row per JSON
     * object. Returns true on commit. Returns false if the table check, a getJSONObject call or an
     * insert throws, and the rollback then keeps the previous points.
     */
    public boolean saveTrackerPoints(String trackerId, JSONArray points) {
        return executeWriteOperation(db -> {
            try {
                ensureTrackerPointsTable();
                db.beginTransaction();
                try {
                    db.delete(TABLE_POINTS, KEY_POINT_TRACKER_ID + " = ?", new String[]{trackerId});
                    for (int i = 0; i < points.length(); i++) {
                        JSONObject point = points.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put(KEY_POINT_TRACKER_ID, trackerId);
                        values.put(KEY_POINT_DATA, point.toString());
                        // Uses the point's recordedAt text as given, or the current time in the
                        // class pattern when that text is missing or empty. The two forms sort
                        // correctly against each other only when recordedAt uses the same layout.
                        String recordedAt = point.optString("recordedAt", "");
                        if (recordedAt.isEmpty()) {
                            recordedAt = DATE_FORMAT.get().format(new Date());
                        }
                        values.put(KEY_POINT_TIMESTAMP, recordedAt);
                        db.insert(TABLE_POINTS, null, values);
                    }
                    db.setTransactionSuccessful();
                    Log.d(TAG, "Saved " + points.length() + " points for tracker " + trackerId);
                    return true;
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saving points for tracker " + trackerId, e);
                return false;
            }
        });
    }

    /**
     * Returns the tracker's points, newest first by text order of the timestamp column. Rows whose
     * JSON does not parse are skipped, so the array can be shorter than the stored rows. The array
     * is empty when there are none; the method returns null when the query fails or no database is
     * available.
     */
    public JSONArray getTrackerPoints(String trackerId) {
        return executeReadOperation(db -> {
            try {
                ensureTrackerPointsTable();
                Cursor cursor = db.query(TABLE_POINTS, new String[]{KEY_POINT_DATA},
                        KEY_POINT_TRACKER_ID + " = ?",
                        new String[]{trackerId},
                        null, null, KEY_POINT_TIMESTAMP + " DESC");
                JSONArray points = new JSONArray();
                if (cursor.moveToFirst()) {
                    do {
                        String pointData = cursor.getString(cursor.getColumnIndex(KEY_POINT_DATA));
                        try {
                            JSONObject point = new JSONObject(pointData);
                            points.put(point);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing point data: " + pointData, e);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Log.d(TAG, "Retrieved " + points.length() + " points for tracker " + trackerId);
                return points;
            } catch (Exception e) {
                Log.e(TAG, "Error getting points for tracker " + trackerId, e);
                return null;
            }
        });
    }

    /**
     * Same query limited to one row: the point with the greatest timestamp text. Returns null when
     * there is none, its JSON does not parse, or the query fails.
     */
    public JSONObject getLatestTrackerPoint(String trackerId) {
        return executeReadOperation(db -> {
            try {
                ensureTrackerPointsTable();
                Cursor cursor = db.query(TABLE_POINTS, new String[]{KEY_POINT_DATA},
                        KEY_POINT_TRACKER_ID + " = ?",
                        new String[]{trackerId},
                        null, null, KEY_POINT_TIMESTAMP + " DESC", "1");
                JSONObject latestPoint = null;
                if (cursor.moveToFirst()) {
                    String pointData = cursor.getString(cursor.getColumnIndex(KEY_POINT_DATA));
                    try {
                        latestPoint = new JSONObject(pointData);
                        Log.d(TAG, "Retrieved latest point for tracker " + trackerId);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing point data: " + pointData, e);
                    }
                } else {
                    Log.d(TAG, "No points found for tracker " + trackerId);
                }
                cursor.close();
                return latestPoint;
            } catch (Exception e) {
                Log.e(TAG, "Error getting latest point for tracker " + trackerId, e);
                return null;
            }
        });
    }

    /**
     * Removes only this tracker's point history; its row in the trackers table stays.
     */
    public void deleteTrackerPoints(String trackerId) {
        executeWriteOperation(db -> {
            try {
                db.delete(TABLE_POINTS, KEY_POINT_TRACKER_ID + " = ?", new String[]{trackerId});
                Log.d(TAG, "Deleted points for tracker: " + trackerId);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error deleting tracker points", e);
                return false;
            }
        });
    }

    /**
     * Empties the point table for every tracker; the trackers table and the cache are unchanged.
     */
    public void clearAllTrackerPoints() {
        executeWriteOperation(db -> {
            try {
                db.delete(TABLE_POINTS, null, null);
                Log.d(TAG, "Cleared all tracker points");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error clearing tracker points", e);
                return false;
            }
        });
    }

    /**
     * Closes the helper's open database under dbLock. The helper itself stays usable, and the next
     * getter call opens the file again.
     */
    public void closeDatabase() {
        synchronized(dbLock) {
            try {
                Log.d(TAG, "Closing database connections");
                super.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing database", e);
            }
        }
    }

    /**
     * Closes and forgets the shared instance. The next getInstance call builds a new helper with
     * an empty tracker cache.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.closeDatabase();
            instance = null;
            Log.d(TAG, "Released DBHandler static instance");
        }
    }

    /**
     * Updates only the tag, marker, display order and temperature columns of every row with this
     * tracker_id. Position, speed, battery and timestamp stay as stored, and an unknown id updates
     * zero rows. The cache is not changed.
     */
    public void updateTrackerTags(TrackerRecord record) {
        executeWriteOperation(db -> {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_NAME_TAG, record.getNameTag());
                values.put(KEY_ROLE_TAG, record.getRoleTag());
                values.put(KEY_COLOR_TAG, record.getColorTag());
                values.put(KEY_MARKER_TYPE, record.getMarkerType());
                values.put(KEY_COT_ICON_TYPE, record.getCotIconType());
                values.put(KEY_DISPLAY_ORDER, record.getDisplayOrder());
                values.put(KEY_TEMPERATURE, record.getTemperature());
                db.update(TABLE_TRACKERS, values,
                        KEY_TRACKER_ID + " = ?",
                        new String[]{record.getTrackerId()});
                Log.d(TAG, "Updated tags for tracker: " + record.getTrackerId());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error updating tracker tags", e);
                return false;
            }
        });
    }

    public void saveAutoConnectEnabled(boolean enabled) { saveSetting("auto_connect_enabled", String.valueOf(enabled)); }
    /**
     * An unset key reads as false.
     */
    public boolean getAutoConnectEnabled() { String saved = getSetting("auto_connect_enabled"); return Boolean.parseBoolean(saved); }

    /**
     * Closes the database, then deletes its file and the -journal file beside it. The result
     * reports only whether the main file was deleted, and is true when no file existed. The
     * finally block clears instance in every case, so the next getInstance call returns a new
     * helper that recreates the file through onCreate when first opened.
     */
    public boolean wipeDatabase() {
        synchronized (dbLock) {
            try {
                closeDatabase();
                File dbFile = MapView.getMapView().getContext().getDatabasePath(DATABASE_NAME);
                if (dbFile.exists()) {
                    boolean deleted = dbFile.delete();
                    if (deleted) {
                        Log.d(TAG, "Database file deleted successfully: " + dbFile.getAbsolutePath());
                    } else {
                        Log.e(TAG, "Failed to delete database file: " + dbFile.getAbsolutePath());
                    }
                    File journalFile = new File(dbFile.getPath() + "-journal");
                    if (journalFile.exists()) {
                        journalFile.delete();
                    }
                    return deleted;
                }
                Log.w(TAG, "Database file does not exist, nothing to wipe.");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception while wiping database", e);
                return false;
            } finally {
                instance = null;
            }
        }
    }

    /**
     * Writes each record's list index into display_order, matched by tracker_id, in one
     * transaction that commits only if every update succeeds. Example: the list [C, A, B] gives C
     * 0, A 1 and B 2. Trackers not in the list keep their old value and may tie with listed ones,
     * and ties sort by timestamp. The cache keeps the old order until a forced or expired reload.
     */
    public void updateTrackerOrder(List<TrackerRecord> orderedRecords) {
        executeWriteOperation(db -> {
            db.beginTransaction();
            try {
                for (int i = 0; i < orderedRecords.size(); i++) {
                    TrackerRecord record = orderedRecords.get(i);
                    ContentValues values = new ContentValues();
                    // Display order follows the list position.
                    values.put(KEY_DISPLAY_ORDER, i);
                    db.update(TABLE_TRACKERS, values, KEY_TRACKER_ID + " = ?", new String[]{record.getTrackerId()});
                }
                db.setTransactionSuccessful();
                Log.d(TAG, "Successfully updated display order for " + orderedRecords.size() + " trackers.");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error updating tracker display order", e);
                return false;
            } finally {
                db.endTransaction();
            }
        });
    }
}
