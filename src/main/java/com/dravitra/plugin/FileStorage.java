/*
 * Persists login credentials and plugin settings as Java Properties text files. Settings live at a
 * fixed path on shared storage, while credentials go to the app's private files directory and
 * exist only when a Context was given. Each setting write loads the whole settings file, changes
 * one key and writes every key back. Typed loads all pass through the string loader with the
 * default turned into text, then parse it, falling back to the default when parsing throws.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Simple file-based storage for GoTAK Trackers settings and credentials.
 */
public class FileStorage {
    private static final String TAG = "FileStorage";
    private static final String CREDENTIALS_FILE = "gotak_credentials.txt";
    private static final String SETTINGS_FILE = "gotak_settings.txt";
    
    private final Context context;
    private final File credentialsFile;
    public final File settingsFile;
    
    public FileStorage(Context context) {
        this.context = context;
        
        // Store files in the ATAK trackers directory
        File trackersDir = new File("/sdcard/atak/tools/trackers");
        // Creates the whole directory chain on first use so the settings file has a parent to be
        // written into.
        if (!trackersDir.exists()) {
            trackersDir.mkdirs();
            Log.d(TAG, "Created directory: " + trackersDir.getAbsolutePath());
        }
        
        // The credentials hold a password, so they stay in the app's private files and not on
        // shared storage. Settings-only users pass no context and get no credentials file.
        this.credentialsFile = context != null ? new File(context.getFilesDir(), CREDENTIALS_FILE) : null;
        this.settingsFile = new File(trackersDir, SETTINGS_FILE);
        
        Log.d(TAG, "FileStorage initialized:");
        // Logs the File object rather than its absolute path, so a missing context prints null
        // here instead of throwing.
        Log.d(TAG, "  Credentials: " + credentialsFile);
        Log.d(TAG, "  Settings: " + settingsFile.getAbsolutePath());
    }
    
    /**
     * Save credentials (username and password) to file
     */
    public void saveCredentials(String username, String password) {
        try {
            Properties props = new Properties();
            // Null inputs become empty strings, since Properties cannot hold a null value.
            props.setProperty("username", username != null ? username : "");
            props.setProperty("password", password != null ? password : "");
            
            // Overwrites the whole file; with no context credentialsFile is null, the stream
            // constructor throws, and the catch only logs it.
            FileOutputStream fos = new FileOutputStream(credentialsFile);
            props.store(fos, "GoTAK Trackers Credentials");
            fos.close();
            
            Log.d(TAG, "✅ Saved credentials to file: " + credentialsFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "❌ Error saving credentials to file", e);
        }
    }
    
    /**
     * Load credentials from file
     * @return String array with [0]=username, [1]=password, or empty strings if not found
     */
    public String[] loadCredentials() {
        String[] result = {"", ""};
        
        // A missing file and a failed read both give two empty strings; result is filled only
        // after load succeeds, so it never holds half-read values.
        if (!credentialsFile.exists()) {
            Log.d(TAG, "No credentials file found");
            return result;
        }
        
        try {
            Properties props = new Properties();
            FileInputStream fis = new FileInputStream(credentialsFile);
            props.load(fis);
            fis.close();
            
            result[0] = props.getProperty("username", "");
            result[1] = props.getProperty("password", "");
            
            // Logs only whether a username is present, not the username or password.
            Log.d(TAG, "✅ Loaded credentials from file (username: " + (result[0].isEmpty() ? "empty" : "present") + ")");
        } catch (Exception e) {
            Log.e(TAG, "❌ Error loading credentials from file", e);
        }
        
        return result;
    }
    
    /**
     * Save a setting to file
     */
    public void saveSetting(String key, String value) {
        try {
            // Loading first keeps every other stored key; only this one is added or replaced
            // before all are written back.
            Properties props = loadAllSettings();
            props.setProperty(key, value != null ? value : "");
            
            FileOutputStream fos = new FileOutputStream(settingsFile);
            props.store(fos, "GoTAK Trackers Settings");
            fos.close();
            
            Log.d(TAG, "✅ Saved setting to " + settingsFile.getAbsolutePath() + ": " + key + " = " + value);
            Log.d(TAG, "   File exists after save: " + settingsFile.exists() + ", size: " + settingsFile.length() + " bytes");
        } catch (Exception e) {
            Log.e(TAG, "❌ Error saving setting: " + key + " to " + settingsFile.getAbsolutePath(), e);
        }
    }
    
    public void saveSetting(String key, int value) {
        // Typed overloads store the text form, for example 3 as "3" and true as "true", to be read
        // back by the matching loadSetting.
        saveSetting(key, String.valueOf(value));
    }
    
    public void saveSetting(String key, boolean value) {
        saveSetting(key, String.valueOf(value));
    }
    
    public void saveSetting(String key, float value) {
        saveSetting(key, String.valueOf(value));
    }
    
    /**
     * Load a setting from file
     */
    public String loadSetting(String key, String defaultValue) {
        Properties props = loadAllSettings();
        // The default comes back for a missing key, including when the file does not exist.
        String value = props.getProperty(key, defaultValue);
        Log.d(TAG, "📖 Loaded setting: " + key + " = " + value);
        return value;
    }
    
    public int loadSetting(String key, int defaultValue) {
        try {
            // A missing key yields the default's own text, which parses back to it; a stored
            // "12.5" makes parseInt throw, so defaultValue is returned.
            String value = loadSetting(key, String.valueOf(defaultValue));
            return Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing int setting: " + key, e);
            return defaultValue;
        }
    }
    
    public boolean loadSetting(String key, boolean defaultValue) {
        try {
            String value = loadSetting(key, String.valueOf(defaultValue));
            // parseBoolean does not throw: any text other than "true" in any letter case, such as
            // "yes", reads as false rather than the default.
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing boolean setting: " + key, e);
            return defaultValue;
        }
    }
    
    public float loadSetting(String key, float defaultValue) {
        try {
            String value = loadSetting(key, String.valueOf(defaultValue));
            // Text that is not a float, such as "abc", throws in parseFloat and yields
            // defaultValue.
            return Float.parseFloat(value);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing float setting: " + key, e);
            return defaultValue;
        }
    }
    
    /**
     * Load all settings from file
     */
    private Properties loadAllSettings() {
        Properties props = new Properties();
        
        // With no file yet the set is empty, so every lookup gets its default.
        if (!settingsFile.exists()) {
            Log.d(TAG, "No settings file found, returning empty properties");
            return props;
        }
        
        try {
            FileInputStream fis = new FileInputStream(settingsFile);
            props.load(fis);
            fis.close();
        } catch (Exception e) {
            Log.e(TAG, "❌ Error loading settings from file", e);
        }
        
        return props;
    }
    
    /**
     * Check if file storage has any credentials
     */
    public boolean hasCredentials() {
        // Checks only that the file exists, not that it holds a non-empty username or password.
        return credentialsFile.exists();
    }
    
    /**
     * Check if file storage has any settings
     */
    public boolean hasSettings() {
        return settingsFile.exists();
    }
    
    /**
     * Clear all file storage
     */
    public void clearAll() {
        // Deletes each file that exists, after which loads return defaults and empty credentials.
        if (credentialsFile.exists()) {
            credentialsFile.delete();
            Log.d(TAG, "🗑️ Deleted credentials file");
        }
        if (settingsFile.exists()) {
            settingsFile.delete();
            Log.d(TAG, "🗑️ Deleted settings file");
        }
    }
}
