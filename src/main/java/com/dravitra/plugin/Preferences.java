/*
 * Holds the plugin's settings in one process-wide object. The object is built lazily from the
 * first Context passed to getInstance. Some settings are kept only in fields, some only in the
 * file behind FileStorage, and some in both: a field cache loaded once in the constructor and
 * written through by its setter. Setters that persist call FileStorage.saveSetting or
 * saveCredentials right away. setRefreshInterval also sends an ATAK broadcast so other components
 * can react to the new interval.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.content.Intent;

import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.coremap.log.Log;

/**
 * Singleton holder of preference keys, defaults and values; get it through getInstance, since the
 * constructor is private.
 */
public class Preferences {
    private static final String TAG = "GoTAKPreferences";

    // Preference keys
    public static final String PREF_API_URL = "pref_api_url";
    public static final String PREF_API_USERNAME = "pref_api_username";
    public static final String PREF_API_PASSWORD = "pref_api_password";
    public static final String PREF_LANGUAGE = "pref_language";
    public static final String PREF_SEND_CHAT_MESSAGE = "pref_send_chat_message";
    public static final String PREF_SEND_ALERT = "pref_send_alert";
    public static final String PREF_MARKER_TIMEOUT_SECONDS = "pref_marker_timeout_seconds";
    public static final String PREF_MARKER_TIMEOUT_MINUTES = "pref_marker_timeout_minutes";
    public static final String PREF_MARKER_COT_TYPE = "pref_marker_cot_type";
    public static final String PREF_LAST_UPDATE_TIME = "pref_last_update_time";
    public static final String PREF_FIRMWARE_VERSION = "pref_firmware_version";
    public static final String PREF_DEVICE_ID = "pref_device_id";
    public static final String PREF_REFRESH_INTERVAL = "pref_refresh_interval";
    /**
     * A language value rather than a file key; it is the language field's starting value, and it
     * stays in effect until setLanguage is called.
     */
    public static final String PREF_LANGUAGE_DEFAULT = "default";
    /**
     * Starting value of the cotType field, but the constructor always replaces it with
     * DEFAULT_COT_TYPE, so callers never see this value through getCotType.
     */
    public static final String PREF_MARKER_COT_TYPE_DEFAULT = "a-h-A-M-H-Q";
    
    // Alert and Traccar preference keys
    public static final String PREF_ALERT_ON_LOCATION_CHANGE = "pref_alert_on_location_change";
    public static final String PREF_TRACCAR_URL = "pref_traccar_url";
    public static final String PREF_TRACCAR_TOKEN = "pref_traccar_token";
    public static final String PREF_TRACCAR_LEGACY_API = "pref_traccar_legacy_api";
    
    // Settings preference keys
    public static final String PREF_SPEED_UNIT_MPH = "speedUnitMph";
    public static final String PREF_DISTANCE_UNIT_FEET = "distanceUnitFeet";
    public static final String PREF_TEMPERATURE_UNIT_FAHRENHEIT = "temperatureUnitFahrenheit";
    public static final String PREF_FONT_SCALE = "fontScale";
    public static final String PREF_CARD_VIEW_SIZE = "pref_card_view_size";
    public static final String PREF_AUTO_CONNECT = "pref_auto_connect";
    public static final String PREF_CHAT_NOTIFICATIONS = "pref_chat_notifications";
    public static final String PREF_SOS_ENABLED = "pref_sos_enabled";
    public static final String PREF_SOS_TIMEOUT_MINUTES = "pref_sos_timeout_minutes";
    // Legacy API preferences
    public static final String PREF_LEGACY_API_ENABLED = "pref_legacy_api_enabled";
    public static final String PREF_LEGACY_API_URL = "pref_legacy_api_url";
    
    // Marker stale time preference
    public static final String PREF_MARKER_STALE_TIME_MINUTES = "pref_marker_stale_time_minutes";
    
    // Plugin version preference
    public static final String PREF_SAVED_PLUGIN_VERSION = "pref_saved_plugin_version";
    
    // Network discovery preference
    public static final String PREF_NETWORK_DISCOVERY = "pref_network_discovery";

    /**
     * Created on the first getInstance call and never replaced for the life of the process.
     */
    private static Preferences instance;
    /**
     * Backing store for every persisted setting; the constructor creates it before any load is
     * attempted.
     */
    private final FileStorage fileStorage;

    private Context context;

    // Default values
    private static final int DEFAULT_MARKER_TIMEOUT_SECONDS = 30;
    /**
     * 1440 minutes is 24 hours; this is the marker stale time used when the file has no value
     * saved.
     */
    private static final int DEFAULT_MARKER_TIMEOUT_MINUTES = 1440;
    private static final String DEFAULT_COT_TYPE = "a-f-G-U-C";
    /**
     * Kept as a String because the refresh interval is stored, returned and broadcast as text.
     */
    private static final String DEFAULT_REFRESH_INTERVAL = "30";

    // Instance fields
    private String apiUsername = "";
    /**
     * Starts empty but is replaced in the constructor by the value loaded from the credentials
     * file.
     */
    private String apiPassword = "";
    /**
     * Language, chat and alert flags, last update time, firmware version and device id live only
     * in these fields; their setters never touch the file, so each new process starts from these
     * initializers.
     */
    private String language = PREF_LANGUAGE_DEFAULT;
    private boolean sendChatMessage = true;
    private boolean sendAlert = true;
    private int markerTimeoutSeconds = DEFAULT_MARKER_TIMEOUT_SECONDS;
    private int markerTimeoutMinutes = DEFAULT_MARKER_TIMEOUT_MINUTES;
    private String cotType = PREF_MARKER_COT_TYPE_DEFAULT;
    /**
     * Stays "Never" until setLastUpdateTime is called on this instance.
     */
    private String lastUpdateTime = "Never";
    private String firmwareVersion = "";
    private String deviceId = "";
    private String refreshInterval = DEFAULT_REFRESH_INTERVAL;
    private boolean alertOnLocationChange = false;
    private String traccarUrl = "";
    private String traccarToken = "";
    private boolean traccarLegacyApi = false;
    /**
     * Persisted under the literal key "pref_broadcast_enabled", which has no constant; the
     * constructor and setBroadcastEnabled must spell it the same way.
     */
    private boolean broadcastEnabled = true;
    private boolean networkDiscoveryEnabled = true;

    // Context the singleton was created with
    private static Context creationContext;

    /**
     * The context must not be null: it is passed to FileStorage and read for logging before
     * anything else happens.
     */
    private Preferences(Context context) {
        this.context = context;

        // Initialize file storage
        this.fileStorage = new FileStorage(context);
        
        Log.d(TAG, "🔧 PREFERENCES INIT: Context=" + context.getClass().getSimpleName() + 
              ", Package=" + context.getPackageName() + 
              ", Using file-based storage");

        // Initialize only our credentials members from file
        String[] creds = fileStorage.loadCredentials();
        // loadCredentials returns a pair: index 0 is the username and index 1 is the password.
        this.apiUsername = creds[0];
        this.apiPassword = creds[1];
        
        // Logs only whether each credential is empty, never the value itself.
        Log.d(TAG, "🔍 LOAD CREDENTIALS: username='" + (this.apiUsername.isEmpty() ? "EMPTY" : "loaded") + 
              "', password='" + (this.apiPassword.isEmpty() ? "EMPTY" : "loaded") + "' from file");

        // Load remaining settings from file; CoT type and marker timeout seconds use defaults
        this.refreshInterval = fileStorage.loadSetting(PREF_REFRESH_INTERVAL, DEFAULT_REFRESH_INTERVAL);
        // The timeout-minutes field is filled from the stale-time key, so the same persisted
        // number backs both getMarkerTimeoutMinutes and getMarkerStaleTimeMinutes.
        this.markerTimeoutMinutes = fileStorage.loadSetting(PREF_MARKER_STALE_TIME_MINUTES, DEFAULT_MARKER_TIMEOUT_MINUTES);
        this.broadcastEnabled = fileStorage.loadSetting("pref_broadcast_enabled", true);
        this.networkDiscoveryEnabled = fileStorage.loadSetting(PREF_NETWORK_DISCOVERY, true);
        this.alertOnLocationChange = fileStorage.loadSetting(PREF_ALERT_ON_LOCATION_CHANGE, false);
        // CoT type and marker timeout seconds are never read from the file; any value set through
        // their setters lasts only as long as this instance.
        this.cotType = DEFAULT_COT_TYPE;
        this.markerTimeoutSeconds = DEFAULT_MARKER_TIMEOUT_SECONDS;

        // The extra loadSetting calls here exist only to report those settings in the log; their
        // results are not cached in fields.
        Log.d(TAG, "Preferences initialized from file: " +
                "refreshInterval=" + refreshInterval +
                ", markerTimeoutMinutes=" + markerTimeoutMinutes +
                ", broadcastEnabled=" + broadcastEnabled +
                ", networkDiscoveryEnabled=" + networkDiscoveryEnabled +
                ", legacyApiEnabled=" + fileStorage.loadSetting(PREF_LEGACY_API_ENABLED, false) +
                ", autoConnect=" + fileStorage.loadSetting(PREF_AUTO_CONNECT, false) +
                ", chatNotifications=" + fileStorage.loadSetting(PREF_CHAT_NOTIFICATIONS, false) +
                ", sosEnabled=" + fileStorage.loadSetting(PREF_SOS_ENABLED, false) +
                ", apiUsername=" + (apiUsername.isEmpty() ? "empty" : "loaded"));
    }

    /**
     * Synchronized so that two threads cannot both build an instance. Only the first caller's
     * context is used. For example, if an Activity is passed first and the application context
     * later, both calls return the object bound to the Activity.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            creationContext = context;
            instance = new Preferences(creationContext);
            Log.d(TAG, "🏗️ CREATED SINGLETON PREFERENCES with context: " + 
                  creationContext.getClass().getSimpleName());
        }
        return instance;
    }

    /**
     * Gets the API username
     */
    public String getApiUsername() {
        return apiUsername;
    }
    
    /**
     * Sets the API username
     */
    public void setApiUsername(String username) {
        // The two credentials are saved as a pair, so the stored password is rewritten together
        // with the new username.
        this.apiUsername = username;
        fileStorage.saveCredentials(username, apiPassword);
        Log.d(TAG, "✅ Saved username to file");
    }
    
    /**
     * Gets the API password
     */
    public String getApiPassword() {
        return apiPassword;
    }
    
    /**
     * Sets the API password
     */
    public void setApiPassword(String password) {
        // Pairs the new password with the username currently cached in the field, keeping the
        // saved pair in step with memory.
        this.apiPassword = password;
        fileStorage.saveCredentials(apiUsername, password);
        Log.d(TAG, "✅ Saved password to file");
    }

    /**
     * Gets the language preference
     */
    public String getLanguage() {
        return language;
    }
    
    /**
     * Sets the language preference
     */
    public void setLanguage(String lang) {
        // Held in memory only; the value reverts to the default when a new instance is created.
        this.language = lang;
    }
    
    /**
     * Checks if chat messages should be sent
     */
    public boolean isSendChatMessage() {
        return sendChatMessage;
    }
    
    /**
     * Enables or disables chat messages
     */
    public void setSendChatMessage(boolean send) {
        this.sendChatMessage = send;
    }
    
    /**
     * Checks if alerts should be sent
     */
    public boolean isSendAlert() {
        return sendAlert;
    }
    
    /**
     * Enables or disables alerts
     */
    public void setSendAlert(boolean send) {
        this.sendAlert = send;
    }
    
    /**
     * Gets the marker timeout in seconds
     */
    public int getMarkerTimeoutSeconds() {
        return markerTimeoutSeconds;
    }
    
    /**
     * Sets the marker timeout in seconds
     */
    public void setMarkerTimeoutSeconds(int seconds) {
        // Memory-only; the next construction resets this to DEFAULT_MARKER_TIMEOUT_SECONDS.
        this.markerTimeoutSeconds = seconds;
    }


    /**
     * Gets the marker timeout in minutes
     */
    public int getMarkerTimeoutMinutes() {
        return markerTimeoutMinutes;
    }
    
    /**
     * Sets the marker timeout in minutes
     */
    public void setMarkerTimeoutMinutes(int minutes) {
        // Updates the field and the shared stale-time key, which is exactly what
        // setMarkerStaleTimeMinutes does, so either setter leaves both getters agreeing.
        this.markerTimeoutMinutes = minutes;
        fileStorage.saveSetting(PREF_MARKER_STALE_TIME_MINUTES, minutes);
        Log.d(TAG, "✅ Saved marker stale time to file: " + minutes);
    }

    /**
     * Gets the default CoT type
     */
    public String getCotType() {
        return cotType;
    }
    
    /**
     * Sets the default CoT type
     */
    public void setCotType(String type) {
        // Not persisted; every construction resets this to DEFAULT_COT_TYPE.
        this.cotType = type;
    }
    
    /**
     * Gets the last update time
     */
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }
    
    /**
     * Sets the last update time
     */
    public void setLastUpdateTime(String time) {
        this.lastUpdateTime = time;
    }
    
    /**
     * Gets the firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    
    /**
     * Sets the firmware version
     */
    public void setFirmwareVersion(String version) {
        this.firmwareVersion = version;
    }
    
    /**
     * Gets the device ID
     */
    public String getDeviceId() {
        return deviceId;
    }
    
    /**
     * Sets the device ID
     */
    public void setDeviceId(String id) {
        this.deviceId = id;
    }
    
    /**
     * Gets the data refresh interval
     */
    public String getRefreshInterval() {
        return refreshInterval;
    }
    
    /**
     * Sets the refresh interval
     */
    public void setRefreshInterval(String interval) {
        // The whole sequence sits inside one try block, so a failure part-way through is only
        // logged and never reaches the caller.
        try {
            Log.d(TAG, "Setting refresh interval to: " + interval);
            // The field is assigned first. If the save below throws, memory already holds the new
            // interval, but the file keeps the old one and no broadcast goes out.
            this.refreshInterval = interval;

            // Save to persistent storage
            fileStorage.saveSetting(PREF_REFRESH_INTERVAL, interval);
            Log.d(TAG, "✅ Saved refresh interval to file: " + interval);

            // Notify about interval change
            Intent intent = new Intent("com.dravitra.plugin.INTERVAL_UPDATED");
            intent.putExtra("refresh_interval", interval);
            AtakBroadcast.getInstance().sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error setting refresh interval", e);
        }
    }
    
    /**
     * Gets whether alerts should be sent on location change
     */
    public boolean isAlertOnLocationChange() {
        return alertOnLocationChange;
    }
    
    /**
     * Sets whether alerts should be sent on location change
     */
    public void setAlertOnLocationChange(boolean alert) {
        // Written to the field and the file; the constructor reloads it from the file with a
        // default of false.
        this.alertOnLocationChange = alert;
        fileStorage.saveSetting(PREF_ALERT_ON_LOCATION_CHANGE, alert);
    }
    
    /**
     * Gets the Traccar server URL
     */
    public String getTraccarUrl() {
        // The Traccar getters read the file on every call and do not use the Traccar fields, so a
        // value saved by the matching setter is visible at once.
        return fileStorage.loadSetting(PREF_TRACCAR_URL, "");
    }
    
    /**
     * Sets the Traccar server URL
     */
    public void setTraccarUrl(String url) {
        fileStorage.saveSetting(PREF_TRACCAR_URL, url);
    }
    
    /**
     * Gets the Traccar authentication token
     */
    public String getTraccarToken() {
        return fileStorage.loadSetting(PREF_TRACCAR_TOKEN, "");
    }
    
    /**
     * Sets the Traccar authentication token
     */
    public void setTraccarToken(String token) {
        fileStorage.saveSetting(PREF_TRACCAR_TOKEN, token);
    }
    
    /**
     * Checks if Traccar legacy API is enabled
     */
    public boolean isTraccarLegacyApi() {
        // Returns false when nothing has been saved.
        return fileStorage.loadSetting(PREF_TRACCAR_LEGACY_API, false);
    }
    
    /**
     * Sets Traccar legacy API enabled state
     */
    public void setTraccarLegacyApi(boolean legacy) {
        fileStorage.saveSetting(PREF_TRACCAR_LEGACY_API, legacy);
    }

    /**
     * Gets whether broadcast is enabled
     */
    public boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }

    /**
     * Sets whether broadcast is enabled
     */
    public void setBroadcastEnabled(boolean enabled) {
        this.broadcastEnabled = enabled;
        // Key must match the literal used in the constructor, or a saved value would not be
        // reloaded.
        fileStorage.saveSetting("pref_broadcast_enabled", enabled);
        Log.d(TAG, "✅ Saved broadcast enabled to file: " + enabled);
    }

    /**
     * Gets whether network discovery is enabled
     */
    public boolean isNetworkDiscoveryEnabled() {
        return networkDiscoveryEnabled;
    }

    /**
     * Sets whether network discovery is enabled
     */
    public void setNetworkDiscoveryEnabled(boolean enabled) {
        this.networkDiscoveryEnabled = enabled;
        // Persisted, and reloaded by the constructor with a default of true.
        fileStorage.saveSetting(PREF_NETWORK_DISCOVERY, enabled);
        Log.d(TAG, "✅ Saved network discovery to file: " + enabled);
    }
    



    // getApiUrl() - Return the fixed API URL
    public String getApiUrl() {
        // Returns a fixed value; no preference is consulted.
        return "https://api.lightbug.cloud";
    }

    public String getLegacyApiUrl() {
        // Also fixed; setLegacyApiUrl does not change it.
        return "https://pli.relay.example";
    }

    // ========== SETTINGS GETTERS AND SETTERS ==========

    // Units preferences
    public boolean isSpeedUnitMph() {
        // Unit flags are read from the file on each call with no caching. The defaults are mph
        // true, feet false and Fahrenheit true.
        return fileStorage.loadSetting(PREF_SPEED_UNIT_MPH, true);
    }

    public void setSpeedUnitMph(boolean useMph) {
        fileStorage.saveSetting(PREF_SPEED_UNIT_MPH, useMph);
    }

    public boolean isDistanceUnitFeet() {
        return fileStorage.loadSetting(PREF_DISTANCE_UNIT_FEET, false);
    }

    public void setDistanceUnitFeet(boolean useFeet) {
        fileStorage.saveSetting(PREF_DISTANCE_UNIT_FEET, useFeet);
    }

    public boolean isTemperatureUnitFahrenheit() {
        return fileStorage.loadSetting(PREF_TEMPERATURE_UNIT_FAHRENHEIT, true);
    }

    public void setTemperatureUnitFahrenheit(boolean useFahrenheit) {
        fileStorage.saveSetting(PREF_TEMPERATURE_UNIT_FAHRENHEIT, useFahrenheit);
    }

    // UI preferences
    public float getFontScale() {
        // 1.0 means no scaling when nothing has been saved.
        return fileStorage.loadSetting(PREF_FONT_SCALE, 1.0f);
    }

    public void setFontScale(float scale) {
        fileStorage.saveSetting(PREF_FONT_SCALE, scale);
    }

    public String getCardViewSize() {
        // Falls back to "medium" when no size has been saved.
        return fileStorage.loadSetting(PREF_CARD_VIEW_SIZE, "medium");
    }

    public void setCardViewSize(String size) {
        fileStorage.saveSetting(PREF_CARD_VIEW_SIZE, size);
        Log.d(TAG, "✅ Saved card view size to file: " + size);
    }

    // Connection preferences
    public boolean isAutoConnectEnabled() {
        // Auto-connect defaults to off.
        return fileStorage.loadSetting(PREF_AUTO_CONNECT, false);
    }

    public void setAutoConnectEnabled(boolean enabled) {
        fileStorage.saveSetting(PREF_AUTO_CONNECT, enabled);
        Log.d(TAG, "✅ Saved auto connect to file: " + enabled);
    }

    public boolean isChatNotificationsEnabled() {
        return fileStorage.loadSetting(PREF_CHAT_NOTIFICATIONS, false);
    }

    public void setChatNotificationsEnabled(boolean enabled) {
        fileStorage.saveSetting(PREF_CHAT_NOTIFICATIONS, enabled);
        Log.d(TAG, "✅ Saved chat notifications to file: " + enabled);
    }

    // Security preferences
    public boolean isSosEnabled() {
        return fileStorage.loadSetting(PREF_SOS_ENABLED, false);
    }

    public void setSosEnabled(boolean enabled) {
        fileStorage.saveSetting(PREF_SOS_ENABLED, enabled);
        Log.d(TAG, "✅ Saved SOS enabled to file: " + enabled);
    }

    public int getSosTimeoutMinutes() {
        // Falls back to 5 minutes when no timeout has been saved.
        return fileStorage.loadSetting(PREF_SOS_TIMEOUT_MINUTES, 5);
    }

    public void setSosTimeoutMinutes(int minutes) {
        fileStorage.saveSetting(PREF_SOS_TIMEOUT_MINUTES, minutes);
        Log.d(TAG, "✅ Saved SOS timeout to file: " + minutes);
    }

    // Legacy API preferences
    public boolean isLegacyApiEnabled() {
        boolean enabled = fileStorage.loadSetting(PREF_LEGACY_API_ENABLED, false);
        // Reads FileStorage's settingsFile field directly to log where the value came from.
        Log.d(TAG, "📖 READ Legacy API Enabled: " + enabled + " from " + fileStorage.settingsFile.getAbsolutePath());
        return enabled;
    }

    public void setLegacyApiEnabled(boolean enabled) {
        fileStorage.saveSetting(PREF_LEGACY_API_ENABLED, enabled);
        Log.d(TAG, "💾 SAVED Legacy API Enabled: " + enabled + " to " + fileStorage.settingsFile.getAbsolutePath());

        // Read the value back to verify it was stored
        Log.d(TAG, "✅ VERIFICATION: Legacy API Enabled reads back as: "
                + fileStorage.loadSetting(PREF_LEGACY_API_ENABLED, false));
    }

    /**
     * Ignores the argument and only logs it; getLegacyApiUrl keeps returning its fixed value.
     */
    public void setLegacyApiUrl(String url) {
        // Legacy API URL is fixed and not stored in file
        Log.d(TAG, "ℹ️ Legacy API URL is hardcoded, ignoring set attempt: " + url);
    }

    // Marker stale time
    public int getMarkerStaleTimeMinutes() {
        // Reads the file instead of the cached field. It matches getMarkerTimeoutMinutes as long
        // as the value is changed only through the two minutes setters.
        return fileStorage.loadSetting(PREF_MARKER_STALE_TIME_MINUTES, DEFAULT_MARKER_TIMEOUT_MINUTES);
    }

    public void setMarkerStaleTimeMinutes(int minutes) {
        // Updating the field as well keeps getMarkerTimeoutMinutes consistent with the value just
        // saved.
        this.markerTimeoutMinutes = minutes;
        fileStorage.saveSetting(PREF_MARKER_STALE_TIME_MINUTES, minutes);
        Log.d(TAG, "✅ Saved marker stale time to file: " + minutes);
    }

    // Plugin version tracking
    public String getSavedPluginVersion() {
        // Null is the fallback passed to loadSetting, so callers must handle a null result when no
        // version has been saved.
        return fileStorage.loadSetting(PREF_SAVED_PLUGIN_VERSION, null);
    }

    public void setSavedPluginVersion(String version) {
        fileStorage.saveSetting(PREF_SAVED_PLUGIN_VERSION, version);
        Log.d(TAG, "✅ Saved plugin version to file: " + version);
    }
}
