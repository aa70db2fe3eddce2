package com.dravitra.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide store for trackers, their points, settings, credentials and SOS timestamps.
 * Everything lives only in memory and is gone once the process ends or releaseInstance runs.
 */
public class InMemoryTrackerStore {
    // Singleton instance
    private static InMemoryTrackerStore instance;
    
    // In-memory data store
    private final Map<String, TrackerRecord> trackers = new ConcurrentHashMap<>();
    /**
     * Keyed by tracker id. Index 0 of each array is read as the latest point.
     */
    private final Map<String, JSONArray> trackerPoints = new ConcurrentHashMap<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    /**
     * Last SOS timestamp seen per tracker id, so that isNewSosEvent reports each change only once.
     */
    private final Map<String, String> sosLastTriggeredTimestamp = new ConcurrentHashMap<>();
    
    private String username;
    private String password;
    
    // Private constructor for singleton pattern
    private InMemoryTrackerStore() {
        // Default settings
        settings.put("refresh_interval", "60");
    }
    
    // Get singleton instance (creating it if needed)
    public static synchronized InMemoryTrackerStore getInstance() {
        // The class lock on this method means concurrent first calls still create a single
        // instance.
        if (instance == null) {
            instance = new InMemoryTrackerStore();
        }
        return instance;
    }

    public void addTracker(TrackerRecord tracker) {
        if (tracker != null && tracker.getTrackerId() != null) {
            trackers.put(tracker.getTrackerId(), tracker);
        }
    }
    
    // Tracker operations
    public void saveTrackers(List<TrackerRecord> trackerList) {
        // A null list leaves the current trackers untouched, while an empty list removes them all.
        if (trackerList == null) return;
        
        // Replace existing trackers with the given list
        trackers.clear();
        
        for (TrackerRecord tracker : trackerList) {
            if (tracker != null && tracker.getTrackerId() != null) {
                trackers.put(tracker.getTrackerId(), tracker);
            }
        }
    }
    
    public List<TrackerRecord> getAllTrackers() {
        // Returns a copy, so callers can change the list without touching the store. The order
        // follows the map, not insertion.
        return new ArrayList<>(trackers.values());
    }
    
    public TrackerRecord getTracker(String trackerId) {
        return trackers.get(trackerId);
    }
    
    public void deleteTracker(String trackerId) {
        // Points are dropped together with the tracker, so no points remain under a removed id.
        trackers.remove(trackerId);
        trackerPoints.remove(trackerId);
    }
    
    public void clearAllTrackers() {
        trackers.clear();
        trackerPoints.clear();
    }
    
    public int getTrackersCount() {
        return trackers.size();
    }
    
    // Tracker points operations
    public boolean saveTrackerPoints(String trackerId, JSONArray points) {
        if (trackerId == null || points == null) return false;
        
        trackerPoints.put(trackerId, points);
        return true;
    }
    
    public JSONArray getTrackerPoints(String trackerId) {
        return trackerPoints.get(trackerId);
    }
    
    public JSONObject getLatestTrackerPoint(String trackerId) {
        JSONArray points = trackerPoints.get(trackerId);
        if (points != null && points.length() > 0) {
            try {
                // Element 0 is taken as the newest point. A non-object entry yields null instead
                // of an exception.
                return points.getJSONObject(0);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    
    public void deleteTrackerPoints(String trackerId) {
        trackerPoints.remove(trackerId);
    }
    
    // Credentials operations
    public void saveCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    public String[] getCredentials() {
        return new String[]{username, password};
    }
    
    public boolean hasCredentials() {
        return username != null && !username.isEmpty() && 
               password != null && !password.isEmpty();
    }
    
    // Settings operations
    public void saveSetting(String key, String value) {
        settings.put(key, value);
    }
    
    public String getSetting(String key) {
        return settings.get(key);
    }
    
    public void saveRefreshInterval(String interval) {
        saveSetting("refresh_interval", interval);
    }
    
    public String getRefreshInterval() {
        String interval = getSetting("refresh_interval");
        // Falls back to the same "60" the constructor seeds when the key has no value.
        return interval != null ? interval : "60";
    }
    
    // Add or update a tracker point
    public boolean saveLatestTrackerPoint(String trackerId, JSONObject pointData) {
        if (trackerId == null || pointData == null) return false;
        
        try {
            // Create a single-element array for this point
            JSONArray pointArray = new JSONArray();
            // Replaces any array already stored for this tracker, so earlier points are discarded.
            pointArray.put(pointData);
            
            // Store in our map
            trackerPoints.put(trackerId, pointArray);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // Frees memory when usage is above 80% of the maximum
    public void performMemoryMaintenance() {
        // Get current memory info
        try {
            Runtime runtime = Runtime.getRuntime();
            // Heap in use right now, compared with the heap limit. With a 512 MB limit, the
            // threshold is 409.6 MB.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            long maxMemory = runtime.maxMemory();
            
            // If using too much memory (>80% of max), clear data
            if (usedMemory > maxMemory * 0.8) {
                // Clear all trackers when there are more than 100
                if (trackers.size() > 100) {
                    // Data is cleared only when memory is high and more than 100 trackers are
                    // held. With 100 or fewer, only garbage collection is requested.
                    clearAllTrackers();
                }
                
                // Suggest garbage collection
                System.gc();
            }
        } catch (Exception e) {
            // Ignore errors in memory maintenance
        }
    }
    
    // Static method to release all resources held by the singleton
    public static void releaseInstance() {
        if (instance != null) {
            instance.clearAllTrackers();
            instance.trackers.clear();
            instance.trackerPoints.clear();
            instance.settings.clear();
            instance.sosLastTriggeredTimestamp.clear();
            instance.username = null;
            instance.password = null;
            // The next getInstance builds a fresh store with the default refresh interval and no
            // credentials.
            instance = null;
        }
    }

    /**
     * Returns true only when a tracker's SOS timestamp differs from the one last stored. A first
     * sighting is recorded without being reported.
     */
    public boolean isNewSosEvent(String trackerId, String currentSosTimestamp) {
        // A null or empty timestamp neither reports an event nor changes the stored state.
        if (trackerId == null || currentSosTimestamp == null || currentSosTimestamp.isEmpty()) {
            // Cannot determine without both values
            return false; 
        }
        
        String oldSosTimestamp = sosLastTriggeredTimestamp.get(trackerId);
        
        if (oldSosTimestamp == null) {
            // First time seeing SOS for this tracker in this session:
            // remember it, but only a later change counts as a new event
            sosLastTriggeredTimestamp.put(trackerId, currentSosTimestamp);
            return false;
        }
        
        if (!currentSosTimestamp.equals(oldSosTimestamp)) {
            // SOS timestamp has changed, it's a new event
            sosLastTriggeredTimestamp.put(trackerId, currentSosTimestamp);
            return true;
        }
        
        // Timestamp is the same as last stored, so not a new event we should highlight
        return false;
    }
}
