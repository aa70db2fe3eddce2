/*
 * Shows the plugin's settings screen and mirrors each edit into the Preferences store. onCreate
 * gets the Preferences instance, registers a SharedPreferences listener and then copies stored
 * values onto the screen, and onDestroy unregisters the listener. The listener dispatches on the
 * changed key. It checks and corrects numeric fields, writes the result back to the screen and
 * saves it to Preferences. For credential and refresh interval changes it also sends an
 * AtakBroadcast intent so other components can react. The listener, the initialization and the
 * broadcast helpers catch and log their exceptions, so a bad value does not propagate out of them.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.preference.PluginPreferenceFragment;
import com.atakmap.coremap.log.Log;

import java.lang.reflect.Method;

public class PreferencesFragment extends PluginPreferenceFragment {

    private static final String PLUGIN_NAME = "dravitra";
    private static final String TAG = "DraviTraPrefs";
    private Context context;
    private Preferences preferences;
    
    /**
     * Used when the fragment is created without arguments; it takes the context from the current
     * MapView, so a map view must already exist.
     */
    public PreferencesFragment() {
        this(MapView.getMapView().getContext());
    }

    /**
     * Sets the context field, which getPreferencesTitle reads, to the given context.
     */
    public PreferencesFragment(Context context) {
        super(context, R.xml.preferences);
        this.context = context;
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only through weak
     * references; an anonymous listener with no other reference could be collected and stop
     * receiving changes. It reads the preferences field, which onCreate assigns before registering
     * it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = 
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                try {
                    // The key tests below call key.equals, so a null key, which SharedPreferences
                    // can report after the file is cleared, throws and is logged by the outer
                    // catch.
                    Log.d(TAG, "Preference changed: " + key);
                    
                    // Handle specific preferences
                    if (key.equals("pref_api_username")) {
                        String value = sharedPreferences.getString(key, "");
                        Preference pref = findPreference(key);
                        if (pref != null) pref.setSummary("Current: " + value);
                        
                        // Save to the plugin preferences
                        preferences.setApiUsername(value);
                        
                        // Notify other components of credential change
                        sendCredentialsUpdateBroadcast();
                        
                    } else if (key.equals("pref_api_password")) {
                        String value = sharedPreferences.getString(key, "");
                        Preference pref = findPreference(key);
                        // The summary never shows the password text, only that a value exists;
                        // even an empty entry reads "Password is set".
                        if (pref != null) pref.setSummary("Password is set");
                        
                        // Save to the plugin preferences
                        preferences.setApiPassword(value);
                        
                        // Notify other components of credential change
                        sendCredentialsUpdateBroadcast();
                        
                    } else if (key.equals("pref_refresh_interval")) {
                        // Examples: "45" is kept as "45"; "0" or "-5" becomes "1" with a toast;
                        // "abc" makes parseInt throw and falls back to "30". A missing key reads
                        // as "30".
                        String intervalStr = sharedPreferences.getString(key, "30");
                        // Default used when the entered value is not a number
                        String validInterval = "30";
                        try {
                            // Validate the interval is a number
                            int interval = Integer.parseInt(intervalStr);
                            
                            // Ensure minimum value
                            if (interval < 1) {
                                interval = 1;
                                intervalStr = String.valueOf(interval);
                                
                                // Show toast explaining the limit
                                Toast.makeText(getActivity(), 
                                    "Refresh interval set to minimum 1 second.", 
                                    Toast.LENGTH_SHORT).show();
                            }
                            validInterval = intervalStr;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Invalid refresh interval: " + intervalStr, e);
                            // Show a toast to the user
                            Toast.makeText(getActivity(), 
                                "Invalid number format for refresh interval.", 
                                Toast.LENGTH_SHORT).show();
                        }
                        
                        // Update the UI
                        EditTextPreference editPref = (EditTextPreference) findPreference(key);
                        if (editPref != null) {
                            // setText persists the value and fires this listener again whenever it
                            // differs from what was stored, for example "0" corrected to "1" or
                            // "abc" to "30"; that second pass finds a valid number and changes
                            // nothing, but the save and broadcast below run once more.
                            editPref.setText(validInterval);
                            editPref.setSummary("Current: " + validInterval + " seconds");
                        }
                        
                        // Save to the plugin preferences
                        preferences.setRefreshInterval(validInterval);
                        
                        // Notify other components of interval change
                        sendIntervalUpdateBroadcast(validInterval);
                        
                    } else if (key.equals("pref_marker_timeout_minutes")) {
                        // The entered value is read as hours. Examples: "3" stores 180 minutes;
                        // "0" or "-2" is replaced by 24 hours and stores 1440; text that is not a
                        // number writes "24" back without storing minutes in this pass.
                        String timeStr = sharedPreferences.getString(key, "24");
                        try {
                            int hours = Integer.parseInt(timeStr);
                            // Ensure minimum value
                            if (hours < 1) {
                                hours = 24;
                                timeStr = "24";
                                // Writing "24" back fires this listener again for the same key,
                                // which parses 24 and repeats the steps below; this pass also goes
                                // on to store 1440 minutes.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString(key, timeStr);
                                editor.apply();
                                
                                // Show toast explaining the limit
                                Toast.makeText(getContext(), 
                                    "Minimum stale time is 1 hour", 
                                    Toast.LENGTH_SHORT).show();
                            }
                            
                            // Convert hours to minutes for storage
                            int staleTimeMinutes = hours * 60;
                            
                            // Update UI to show current value in hours
                            EditTextPreference editPref = (EditTextPreference) findPreference(key);
                            if (editPref != null) {
                                editPref.setText(timeStr);
                                editPref.setSummary("Current: " + timeStr + " hours");
                            }
                            
                            // Store the time in minutes in our preferences
                            preferences.setMarkerStaleTimeMinutes(staleTimeMinutes);
                        } catch (NumberFormatException e) {
                            // If parsing fails, use the default and update the UI
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The 1440 minutes are stored by the listener call this write
                            // triggers, which parses "24" on its own pass; this catch itself never
                            // calls setMarkerStaleTimeMinutes.
                            editor.putString(key, "24");
                            editor.apply();
                            
                            EditTextPreference pref = (EditTextPreference) findPreference(key);
                            if (pref != null) {
                                pref.setText("24");
                                pref.setSummary("Current: " + "24" + " hours");
                            }
                            
                            Toast.makeText(getContext(), 
                                "Invalid stale time value, using default", 
                                Toast.LENGTH_SHORT).show();
                        }
                    } else if (key.equals("pref_auto_connect")) {
                        // The value goes to two places: the Preferences store, and the running
                        // plugin's own saveAutoConnectPreference when a DraviTra instance exists.
                        boolean value = sharedPreferences.getBoolean(key, false);
                        preferences.setAutoConnectEnabled(value);
                        
                        // Also update the main plugin preference
                        DraviTra plugin = DraviTra.getInstance();
                        if (plugin != null) {
                            // Use reflection to call the saveAutoConnectPreference method
                            try {
                                // getDeclaredMethod searches only the runtime class itself, not
                                // its superclasses, and setAccessible allows the call even if the
                                // method is private; any failure, such as the method being absent,
                                // is logged, and the value already saved to Preferences stays.
                                Method method = plugin.getClass().getDeclaredMethod("saveAutoConnectPreference", boolean.class);
                                method.setAccessible(true);
                                method.invoke(plugin, value);
                            } catch (Exception e) {
                                Log.e(TAG, "Error calling saveAutoConnectPreference", e);
                            }
                        }
                    } else if (key.equals("pref_alert_on_location_change")) {
                        // Only stored; unlike the credential and interval branches, no broadcast
                        // is sent.
                        boolean value = sharedPreferences.getBoolean(key, false);
                        preferences.setAlertOnLocationChange(value);
                    }
                    
                } catch (Exception e) {
                    // Catches everything from the branches above so no exception escapes into the
                    // SharedPreferences notification.
                    Log.e(TAG, "Error handling preference change", e);
                }
            }
        };

    /**
     * Order matters: preferences is assigned before the listener is registered and before
     * initializePreferences, since both read it. Because registration comes first, any setText or
     * setChecked in initializePreferences that changes a stored value also runs the matching
     * listener branch; for example, if Preferences holds 90 minutes and the stored text is not
     * "1", setText("1") triggers the listener, which then stores 60 minutes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get preferences helper
        preferences = Preferences.getInstance(getContext());
        
        // Register the preference change listener
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        
        // Initialize with stored values
        initializePreferences();
    }
    
    /**
     * Drops the listener registered in onCreate, so later preference writes no longer reach this
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister listener to prevent memory leaks
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Copies values from the Preferences store onto the matching screen entries. Text fields are
     * filled only when the stored value is non-null and non-empty, and stale time only when it is
     * above zero; otherwise the screen keeps whatever SharedPreferences already held.
     */
    private void initializePreferences() {
        try {
            // Initialize API Username
            EditTextPreference usernamePref = (EditTextPreference) findPreference("pref_api_username");
            if (usernamePref != null) {
                String username = preferences.getApiUsername();
                if (username != null && !username.isEmpty()) {
                    usernamePref.setText(username);
                    usernamePref.setSummary("Current: " + username);
                }
            }
            
            // Initialize API Password
            EditTextPreference passwordPref = (EditTextPreference) findPreference("pref_api_password");
            if (passwordPref != null) {
                String password = preferences.getApiPassword();
                if (password != null && !password.isEmpty()) {
                    passwordPref.setText(password);
                    // The password itself goes into the field's text, while the summary only
                    // reports that one is set.
                    passwordPref.setSummary("Password is set");
                }
            }
            
            // Initialize Refresh Interval
            EditTextPreference refreshIntervalPref = (EditTextPreference) findPreference("pref_refresh_interval");
            if (refreshIntervalPref != null) {
                String interval = preferences.getRefreshInterval();
                if (interval != null && !interval.isEmpty()) {
                    refreshIntervalPref.setText(interval);
                    refreshIntervalPref.setSummary("Current: " + interval + " seconds");
                }
            }
            
            // Initialize Marker Stale Time
            EditTextPreference staleTimePref = (EditTextPreference) findPreference("pref_marker_timeout_minutes");
            if (staleTimePref != null) {
                int minutes = preferences.getMarkerStaleTimeMinutes();
                if (minutes > 0) {
                    // Integer division drops leftover minutes: 1440 shows 24 hours, 90 shows 1.
                    int hours = minutes / 60;
                    staleTimePref.setText(String.valueOf(hours));
                    staleTimePref.setSummary("Current: " + hours + " hours");
                }
            }
            
            // Initialize Auto Connect
            SwitchPreference autoConnectPref = (SwitchPreference) findPreference("pref_auto_connect");
            if (autoConnectPref != null) {
                autoConnectPref.setChecked(preferences.isAutoConnectEnabled());
            }
            
            // Initialize Alert On Location Change
            SwitchPreference alertPref = (SwitchPreference) findPreference("pref_alert_on_location_change");
            if (alertPref != null) {
                alertPref.setChecked(preferences.isAlertOnLocationChange());
            }
            
            Log.d(TAG, "Preferences initialized with values from database");
            
        } catch (Exception e) {
            Log.e(TAG, "Error initializing preferences", e);
        }
    }
    
    /**
     * Send intent to notify other components that credentials have changed
     */
    private void sendCredentialsUpdateBroadcast() {
        try {
            // Carries no extras; only the action marks the change.
            Intent intent = new Intent("com.dravitra.plugin.CREDENTIALS_UPDATED");
            AtakBroadcast.getInstance().sendBroadcast(intent);
            Log.d(TAG, "Credentials update broadcast sent");
        } catch (Exception e) {
            Log.e(TAG, "Error sending credentials update broadcast", e);
        }
    }
    
    /**
     * Send intent to notify other components that refresh interval has changed
     */
    private void sendIntervalUpdateBroadcast(String interval) {
        try {
            Intent intent = new Intent("com.dravitra.plugin.INTERVAL_UPDATED");
            // The interval is sent as the same string that was saved, in seconds, under the extra
            // refresh_interval.
            intent.putExtra("refresh_interval", interval);
            AtakBroadcast.getInstance().sendBroadcast(intent);
            Log.d(TAG, "Interval update broadcast sent");
        } catch (Exception e) {
            Log.e(TAG, "Error sending interval update broadcast", e);
        }
    }
   
    /**
     * Reads the context field, which is the MapView's context when the no-argument constructor was
     * used.
     */
    public String getPreferencesTitle() {
        return context.getString(R.string.preferences_title);
    }

}
