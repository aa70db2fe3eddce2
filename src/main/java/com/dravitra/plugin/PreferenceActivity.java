/*
 * Presents the plugin's settings screen and copies edited values into the plugin's Preferences
 * object. Credentials and the refresh interval are also copied into the InMemoryTrackerStore
 * singleton. onCreate inflates the XML screen and fills the summaries from stored values. While
 * the activity is resumed, it listens for SharedPreferences changes and handles each key in
 * onSharedPreferenceChanged. Numeric entries are parsed and clamped to a minimum before being
 * passed on, and unparsable input only produces a toast.
 */
package com.dravitra.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.atakmap.coremap.log.Log;

public class PreferenceActivity extends android.preference.PreferenceActivity 
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    private static final String TAG = "GoTAKPreferences";
    
    /**
     * Assigned in onCreate, so it is null before then; the change listener is only registered in
     * onResume, which runs after onCreate.
     */
    private Preferences preferences;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The caller may choose which preference XML to show through the "resource" int extra, and
        // the default screen is used without it. Any key missing from the chosen XML makes its
        // findPreference call return null, and that branch is skipped.
        int resourceId = getIntent().getIntExtra("resource", R.xml.preferences);
        
        // Must run before initPreferenceSummaries, because findPreference only finds entries
        // already added to the screen.
        addPreferencesFromResource(resourceId);
        
        preferences = Preferences.getInstance(this);
        
        initPreferenceSummaries();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes are only handled while this screen is
        // in the foreground.
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Initialize preference summaries with current values
     */
    private void initPreferenceSummaries() {
        SharedPreferences sharedPreferences = 
            getPreferenceScreen().getSharedPreferences();
        
        // Username summary
        EditTextPreference usernamePref = 
            (EditTextPreference) findPreference("pref_api_username");
        if (usernamePref != null) {
            // An empty username leaves the summary from the XML in place rather than showing
            // "Current: " with nothing after it.
            String username = sharedPreferences.getString("pref_api_username", "");
            if (!username.isEmpty()) {
                usernamePref.setSummary("Current: " + username);
            }
        }
        
        // Password summary (don't show the actual password)
        EditTextPreference passwordPref = 
            (EditTextPreference) findPreference("pref_api_password");
        if (passwordPref != null) {
            String password = sharedPreferences.getString("pref_api_password", "");
            if (!password.isEmpty()) {
                // Only reports that a password exists; the stored value itself is never put into
                // the UI.
                passwordPref.setSummary("Password is set");
            }
        }
        
        // Refresh interval summary
        EditTextPreference refreshPref = 
            (EditTextPreference) findPreference("pref_refresh_interval");
        if (refreshPref != null) {
            // The "30" default only affects the label when nothing is stored yet;
            // InMemoryTrackerStore falls back to "60" on its own.
            String interval = sharedPreferences.getString("pref_refresh_interval", "30");
            refreshPref.setSummary("Current: " + interval + " seconds");
        }
        
        // Marker timeout summary
        EditTextPreference timeoutPref = 
            (EditTextPreference) findPreference("pref_marker_timeout_minutes");
        if (timeoutPref != null) {
            // Despite the key name, the stored value is a count of hours; it is converted to
            // minutes only when handed to Preferences.
            String timeout = sharedPreferences.getString("pref_marker_timeout_minutes", "24");
            timeoutPref.setSummary("Current: " + timeout + " hours");
        }
        
        // Auto-connect preference
        SwitchPreference autoConnectPref = 
            (SwitchPreference) findPreference("pref_auto_connect");
        if (autoConnectPref != null) {
            // The switch is set from the Preferences object rather than from SharedPreferences, so
            // the displayed state follows what Preferences reports.
            autoConnectPref.setChecked(preferences.isAutoConnectEnabled());
        }
        
        // Set disabled clear database preference
        Preference clearDbPref = findPreference("pref_clear_database");
        if (clearDbPref != null) {
            // Disabled with an explanatory summary, since settings are kept in SharedPreferences
            // rather than a database.
            clearDbPref.setEnabled(false);
            clearDbPref.setSummary("No database - all settings in SharedPreferences");
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any exception, including one from key.equals when the key is null, is logged and
        // swallowed so a bad value does not crash the settings screen.
        try {
            if (key.equals("pref_api_username")) {
                EditTextPreference pref = (EditTextPreference) findPreference(key);
                if (pref != null) {
                    String username = sharedPreferences.getString(key, "");
                    if (!username.isEmpty()) {
                        pref.setSummary("Current: " + username);
                        
                        // Save to Preferences
                        String password = sharedPreferences.getString("pref_api_password", "");
                        // Both credentials are re-read and written as a pair, so Preferences and
                        // the store receive the current username and password together whichever
                        // field changed. An empty username skips all of this.
                        preferences.setApiUsername(username);
                        preferences.setApiPassword(password);
                        
                        // Also save to the in-memory store
                        InMemoryTrackerStore trackerStore = InMemoryTrackerStore.getInstance();
                        if (trackerStore != null) {
                            // saveCredentials overwrites both fields; if the password is still
                            // empty here, hasCredentials on the store keeps returning false until
                            // a password is set.
                            trackerStore.saveCredentials(username, password);
                        }
                    }
                }
            } else if (key.equals("pref_api_password")) {
                EditTextPreference pref = (EditTextPreference) findPreference(key);
                if (pref != null) {
                    // Same flow as the username branch with the roles swapped; an empty password
                    // saves nothing, leaving earlier copies in Preferences and the store as they
                    // were.
                    String password = sharedPreferences.getString(key, "");
                    if (!password.isEmpty()) {
                        pref.setSummary("Password is set");
                        
                        // Save to Preferences
                        String username = sharedPreferences.getString("pref_api_username", "");
                        preferences.setApiUsername(username);
                        preferences.setApiPassword(password);
                        
                        // Also save to the in-memory store
                        InMemoryTrackerStore trackerStore = InMemoryTrackerStore.getInstance();
                        if (trackerStore != null) {
                            trackerStore.saveCredentials(username, password);
                        }
                    }
                }
            } else if (key.equals("pref_refresh_interval")) {
                EditTextPreference pref = (EditTextPreference) findPreference(key);
                if (pref != null) {
                    String interval = sharedPreferences.getString(key, "30");
                    try {
                        // Example: "3" parses to 3, is below 5, so "5" is written back and saved.
                        // "abc" throws, shows a toast and saves nothing, leaving the typed text in
                        // SharedPreferences.
                        int intervalSeconds = Integer.parseInt(interval);
                        if (intervalSeconds < 5) {
                            interval = "5";
                            // setText persists the new text, which fires this listener again for
                            // the same key; that second pass sees "5", passes the check and
                            // repeats the save.
                            pref.setText("5");
                            Toast.makeText(this, "Minimum refresh interval is 5 seconds", 
                                         Toast.LENGTH_SHORT).show();
                        }
                        pref.setSummary("Current: " + interval + " seconds");
                        
                        // Save to Preferences
                        preferences.setRefreshInterval(interval);
                        
                        // Also save to the in-memory store
                        InMemoryTrackerStore trackerStore = InMemoryTrackerStore.getInstance();
                        if (trackerStore != null) {
                            trackerStore.saveRefreshInterval(interval);
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Please enter a valid number", 
                                     Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (key.equals("pref_marker_timeout_minutes")) {
                EditTextPreference pref = (EditTextPreference) findPreference(key);
                if (pref != null) {
                    String timeout = sharedPreferences.getString(key, "24"); // in hours
                    try {
                        int timeoutHours = Integer.parseInt(timeout);
                        // Example: "0" is raised to 1 hour and saved as 60 minutes, while "3"
                        // stays 3 and is saved as 180 minutes.
                        if (timeoutHours < 1) {
                            timeoutHours = 1;
                            timeout = "1"; // Minimum 1 hour
                            // As with the refresh interval, persisting "1" re-enters this
                            // listener, which then takes the normal path.
                            pref.setText("1");
                            Toast.makeText(this, "Minimum stale time is 1 hour", 
                                         Toast.LENGTH_SHORT).show();
                        }
                        pref.setSummary("Current: " + timeout + " hours");
                        
                        // Update Preferences with the new timeout value (convert hours to minutes)
                        preferences.setMarkerStaleTimeMinutes(timeoutHours * 60);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Please enter a valid number", 
                                     Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (key.equals("pref_auto_connect")) {
                SwitchPreference pref = (SwitchPreference) findPreference(key);
                if (pref != null) {
                    // The false default only applies when the key has no stored value.
                    boolean isEnabled = sharedPreferences.getBoolean(key, false);
                    preferences.setAutoConnectEnabled(isEnabled);
                    Log.d(TAG, "Auto-connect preference changed to: " + isEnabled);
                }
            } else if (key.equals("pref_alert_on_location_change")) {
                boolean isEnabled = sharedPreferences.getBoolean(key, false);
                Log.d(TAG, "Alert on location change preference changed to: " + isEnabled);
                
                // Update the plugin's Preferences
                DraviTra plugin = DraviTra.getInstance();
                if (plugin != null) {
                    Preferences prefs = plugin.getPreferences();
                    if (prefs != null) {
                        prefs.setAlertOnLocationChange(isEnabled);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating preference: " + key, e);
        }
    }
    
    /**
     * Show a dialog to confirm clearing the database
     */
    private void showClearDatabaseDialog() {
        // Builds a confirmation dialog whose Clear button calls clearDatabase and then dismisses;
        // Cancel only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wipe Database");
        builder.setMessage("This will completely delete and recreate the database file. " +
                          "Use this if you're experiencing database corruption issues.\n\n" +
                          "All tracker data, credentials, and settings will be lost. " +
                          "This action cannot be undone.");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearDatabase();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * Show that there is no database to clear
     */
    private void clearDatabase() {
        // Show message that this is not needed
        Toast.makeText(this, "No database to clear - all settings in SharedPreferences", 
                      Toast.LENGTH_SHORT).show();
        // Only a toast and a log line; no setting, credential or in-memory tracker data is
        // removed.
        Log.i(TAG, "Database clear button pressed, but no database exists");
    }
}
