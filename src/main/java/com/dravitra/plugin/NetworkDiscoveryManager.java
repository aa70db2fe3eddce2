package com.dravitra.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.ar;
import com.atakmap.comms.CommsMapComponent;
import com.atakmap.comms.b;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.coords.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages discovery of GoTAK Hardware devices via CommsMapComponent CoT interception
 */
public class NetworkDiscoveryManager implements b {
    
    private static final String TAG = "NetworkDiscoveryManager";
    
    private final Context context;
    private final Preferences preferences;
    
    // Network tracker tracking
    private final Map<String, TrackerRecord> networkTrackers = new ConcurrentHashMap<>();
    private final List<TrackerRecord> trackerList = new ArrayList<>();
    
    // State tracking
    private boolean isNetworkListenerActive = false;
    /**
     * Read when each posted callback runs. While it is null, updates and removals are dropped
     * without notice.
     */
    private NetworkDiscoveryListener listener;
    
    // CoT deduplication tracking
    private final Set<String> processedCotSignatures = new HashSet<>();
    /**
     * Exceeding this size empties the whole signature set instead of evicting old entries.
     */
    private static final int MAX_SIGNATURE_CACHE = 1000;
    
    // Handler for main thread operations
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Every method here is invoked on the main looper through mainHandler.
     */
    public interface NetworkDiscoveryListener {
        void onNetworkTrackerDiscovered(TrackerRecord tracker);
        void onNetworkTrackerUpdated(TrackerRecord tracker);
        void onNetworkTrackerRemoved(TrackerRecord tracker);
    }
    
    public NetworkDiscoveryManager(Context context, Object networkCotReceiver, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
        // networkCotReceiver is not used
    }
    
    public void setNetworkDiscoveryListener(NetworkDiscoveryListener listener) {
        this.listener = listener;
    }
    
    /**
     * Start network discovery by registering with CommsMapComponent
     */
    public void startNetworkDiscovery() {
        if (isNetworkListenerActive) {
            Log.d(TAG, "Network discovery already active");
            return;
        }
        
        // Get CommsMapComponent and register as CommsLogger
        CommsMapComponent ccmp = CommsMapComponent.c();
        if (ccmp != null) {
            try {
                ccmp.a(this);
                // The flag is set only after a(this) returns without throwing. A failed or
                // unavailable registration leaves discovery inactive so it can be tried again.
                isNetworkListenerActive = true;
                Log.i(TAG, "Network discovery started - CommsLogger registered");
            } catch (Exception e) {
                Log.e(TAG, "Error registering CommsLogger", e);
            }
        } else {
            Log.w(TAG, "CommsMapComponent not available for network discovery");
        }
    }
    
    /**
     * Stop network discovery by unregistering from CommsMapComponent
     */
    public void stopNetworkDiscovery() {
        if (!isNetworkListenerActive) {
            Log.d(TAG, "Network discovery already stopped");
            return;
        }
        
        // Get CommsMapComponent and unregister
        CommsMapComponent ccmp = CommsMapComponent.c();
        // If c() returns null, or b(this) throws, the flag stays true and the trackers are kept.
        if (ccmp != null) {
            try {
                ccmp.b(this);
                isNetworkListenerActive = false;
                Log.i(TAG, "Network discovery stopped - CommsLogger unregistered");
                // Trackers are dropped only after a successful unregister, and the removal
                // callbacks are posted to the main thread.
                clearNetworkTrackers();
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering CommsLogger", e);
            }
        }
    }
    
    /**
     * CommsLogger receive callback
     */
    @Override
    public void a(CotEvent cotEvent, String contactUID, String commsLinkDescription) {
        if (cotEvent == null) return;
        
        String uid = cotEvent.getUID();
        Log.d(TAG, "\ud83c\udf10 Network CoT received: " + uid + " from " + contactUID + " via " + commsLinkDescription);
        
        // Check if network discovery is enabled
        boolean networkEnabled = preferences != null ? preferences.isNetworkDiscoveryEnabled() : true;
        Log.d(TAG, "\ud83d\udd0d Network discovery enabled in preferences: " + networkEnabled);
        
        // The preference is read on every event, and null preferences count as enabled. This check
        // runs before deduplication, so events dropped while disabled are not recorded, and a
        // later resend is processed.
        if (!networkEnabled) {
            Log.d(TAG, "\u23f9\ufe0f Network discovery disabled - skipping " + uid);
            return;
        }
        
        // Check for duplicate processing
        if (isCotAlreadyProcessed(cotEvent)) {
            Log.d(TAG, "\ud83d\udd04 CoT already processed, skipping: " + uid);
            return;
        }
        
        // Deduplication runs before tracker filtering, so non-tracker traffic also fills the
        // signature cache.
        Log.d(TAG, "\u2705 Processing new CoT: " + uid);
        handleNetworkCotEvent(cotEvent, "CommsLogger:" + commsLinkDescription);
    }
    
    /**
     * CommsLogger send callback (only receives matter for tracker discovery)
     */
    @Override
    public void a(CotEvent cotEvent, String[] destinations) {
        // Not interested in sends, only receives for tracker discovery
    }
    
    /**
     * CommsLogger callback, not used for tracker discovery
     */
    @Override
    public void a(CotEvent cotEvent, String destination) {
    }
    
    /**
     * Handle network CoT event received through the CommsLogger callback with comprehensive filtering
     */
    private void handleNetworkCotEvent(CotEvent cotEvent, String source) {
        if (cotEvent == null) return;
        
        String cotUID = cotEvent.getUID();
        Log.d(TAG, "Processing CoT: " + cotUID + ", Type: " + cotEvent.getType() + ", Source: " + source);
        
        // An exception from one event is logged and swallowed here, so a malformed message never
        // reaches the caller. The takv attributes above are read only for logging.
        try {
            CotDetail cotDetail = cotEvent.getDetail();
            if (cotDetail == null) {
                Log.d(TAG, "No detail in CoT event: " + cotUID);
                return;
            }
            
            // Extract takv details from detail.element with takv tag
            CotDetail takvElement = cotDetail.getFirstChildByName(0, "takv");
            if (takvElement != null) {
                String takvDevice = takvElement.getAttribute("device");
                String takvPlatform = takvElement.getAttribute("platform");
                String takvVersion = takvElement.getAttribute("version");
                String takvOs = takvElement.getAttribute("os");
                
                Log.d(TAG, "CoT " + cotUID + " takv details:");
                Log.d(TAG, "  device: " + takvDevice);
                Log.d(TAG, "  platform: " + takvPlatform);
                Log.d(TAG, "  version: " + takvVersion);
                Log.d(TAG, "  os: " + takvOs);
            } else {
                Log.d(TAG, "No takv element in CoT: " + cotUID);
            }
            
            // Check if this is a hardware tracker device using takv
            boolean isTrackerDevice = isTrackerDevice(cotEvent, cotDetail, takvElement);
            Log.d(TAG, "CoT " + cotUID + " identified as tracker: " + isTrackerDevice);
            if (isTrackerDevice) {
                Log.i(TAG, "\ud83c\udfaf Processing tracker CoT event: " + cotUID);
                processTrackerCoTEvent(cotEvent, cotDetail, source);
            } else {
                Log.v(TAG, "Skipping non-tracker CoT: " + cotUID);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error processing network CoT", e);
        }
    }
    
    /**
     * Check if CoT event is from a hardware tracker device (not ATAK app users)
     */
    private boolean isTrackerDevice(CotEvent cotEvent, CotDetail cotDetail, CotDetail takvElement) {
        // Checks run in a fixed order and the first match decides. The order is UID exclusions,
        // takv device accept, takv device reject, remarks signatures, then numeric UIDs. A device
        // string containing both "GOTAK TRACKER" and "ANDROID" is accepted because the accept test
        // comes first. An 8-4-4-4-12 hex UID is rejected even when its takv names a tracker.
        String uid = cotEvent.getUID();
        
        // CRITICAL: Exclude Android ATAK client UIDs - these are phones/tablets with ATAK, not trackers
        if (uid != null) {
            // Android ATAK users have UIDs starting with "ANDROID-" or containing "-ANDROID-"
            if (uid.startsWith("ANDROID-") || uid.contains("-ANDROID-")) {
                Log.d(TAG, "\u274c Excluding Android ATAK client: " + uid);
                return false;
            }
            
            // Exclude UUID-format UIDs (regular ATAK users)
            if (uid.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
                Log.d(TAG, "\u274c Excluding UUID-format ATAK user: " + uid);
                return false;
            }
        }
        
        // Check device field in takv element for Android devices
        if (takvElement != null) {
            String device = takvElement.getAttribute("device");
            
            // Positive identification of actual hardware trackers
            if (device != null && (device.toUpperCase().contains("GOTAK TRACKER") || 
                device.toUpperCase().contains("LIGHTBUG") || 
                device.toUpperCase().contains("TRACCAR"))) {
                // Device matching is a case-insensitive substring test, so "my lightbug v2"
                // matches.
                Log.d(TAG, "\u2705 Tracker identified by device field: " + device);
                return true;
            }
            
            // Exclude phones/tablets with ATAK
            if (device != null && (device.toUpperCase().contains("ANDROID") || 
                device.toUpperCase().contains("SAMSUNG") ||
                device.toUpperCase().contains("PIXEL") ||
                device.toUpperCase().contains("PHONE") ||
                device.toUpperCase().contains("TABLET"))) {
                Log.d(TAG, "\u274c Excluding regular Android device: " + device);
                return false;
            }
        }
        
        // Check for specific tracker signatures in remarks
        CotDetail remarksElement = cotDetail.getFirstChildByName(0, "remarks");
        if (remarksElement != null) {
            // Remarks tests are case-sensitive substring checks that include the space after each
            // colon. "Serial: 1" matches, but "serial: 1" and "Serial:1" do not. The GoTAK
            // signature needs all four groups, and "traccar" matches only in lower case.
            String remarksText = remarksElement.getInnerText();
            if (remarksText != null) {
                // GoTAK Tracker remarks pattern - specific to hardware
                if (remarksText.contains("Serial: ") && 
                    (remarksText.contains("Type: ") || remarksText.contains("Model: ")) && 
                    (remarksText.contains("Batt: ") || remarksText.contains("Battery: ")) &&
                    remarksText.contains("Timestamp: ")) {
                    Log.d(TAG, "\u2705 Tracker identified by GoTAK remark signature");
                    return true;
                }
                
                // Lightbug tracker patterns
                if (remarksText.contains("LIGHTBUG") || 
                    remarksText.contains("LocationType:") ||
                    (remarksText.contains("AGL: ") && remarksText.contains("Temperature: "))) {
                    Log.d(TAG, "\u2705 Tracker identified by Lightbug remark patterns");
                    return true;
                }
                
                // Traccar tracker patterns  
                if (remarksText.contains("traccar") ||
                    (remarksText.contains("course: ") && remarksText.contains("speed: ") && remarksText.contains("Signal: "))) {
                    Log.d(TAG, "\u2705 Tracker identified by Traccar remark patterns");
                    return true;
                }
            }
        }
        
        // UID-based detection for specific tracker types
        if (uid != null) {
            // IMEI-based UIDs (15 digits)
            if (uid.matches("^\\d{15}$")) { // Exactly 15 digits
                Log.d(TAG, "\u2705 Tracker identified by IMEI UID: " + uid);
                return true;
            }
            
            // Longer numeric UIDs with a Traccar platform
            if (uid.matches("^\\d{10,20}$") && takvElement != null) { // 10-20 digits but must have takv
                // Reached only for UIDs of 10-14 or 16-20 digits, because 15 digits already
                // returned above.
                String platform = takvElement.getAttribute("platform");
                if (platform != null && platform.toUpperCase().contains("TRACCAR")) {
                    Log.d(TAG, "\u2705 Tracker identified by Traccar numeric UID: " + uid);
                    return true;
                }
            }
        }
        
        Log.d(TAG, "\u274c Could not identify " + uid + " as hardware tracker device");
        return false;
    }
    
    /**
     * Process valid tracker CoT event and extract tracker information
     */
    private void processTrackerCoTEvent(CotEvent cotEvent, CotDetail cotDetail, String source) {
        // Sources are applied in a set order. extractTrackerInfo fills from remarks and detail
        // elements, then the height, temperature, env and track elements below override or fill
        // gaps. Moving a block changes which source wins.
        String uid = cotEvent.getUID();
        
        if (uid == null || uid.isEmpty()) return;
        
        // Don't add our own device if it echoes back
        if (uid.equals(MapView.getDeviceUid())) {
            Log.d(TAG, "Ignoring self CoT event: " + uid);
            return;
        }
        
        // Extract callsign
        String callsign = getCallsignFromCot(cotEvent);
        if (callsign == null) callsign = uid;
        
        // Extract timestamp
        long timestamp = cotEvent.getTime().getMilliseconds();
        
        // Extract position
        CotPoint cotPoint = cotEvent.getCotPoint();
        boolean haveValidPosition = false;
        double lat = 0, lng = 0, alt = 0;
        
        // A point whose lat or lon equals 9999999.0 counts as having no position. lat, lng and alt
        // then stay 0 and are still passed on to the distance and the fallback address.
        if (cotPoint != null && cotPoint.getLat() != 9999999.0 && cotPoint.getLon() != 9999999.0) {
            haveValidPosition = true;
            lat = cotPoint.getLat();
            lng = cotPoint.getLon();
            alt = cotPoint.getHae();
        }
        
        // Extract tracker-specific information from multiple sources
        TrackerInfo trackerInfo = extractTrackerInfo(cotDetail);
        
        // Extract height data from height element
        CotDetail heightElement = cotDetail.getFirstChildByName(0, "height");
        // Height values are parsed after remarks, so they override remarks agl and altitude. Both
        // share one try, so an unparseable agl also skips hae.
        if (heightElement != null) {
            try {
                String agl = heightElement.getAttribute("agl");
                String hae = heightElement.getAttribute("hae");
                
                if (agl != null && !agl.isEmpty()) {
                    trackerInfo.agl = Double.parseDouble(agl);
                }
                if (hae != null && !hae.isEmpty()) {
                    trackerInfo.hae = Double.parseDouble(hae);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error parsing height data", e);
            }
        }
        
        // Extract temperature data from temperature element
        CotDetail temperatureElement = cotDetail.getFirstChildByName(0, "temperature");
        // The temperature element overrides any remarks temperature.
        if (temperatureElement != null) {
            try {
                String temp = temperatureElement.getAttribute("value");
                if (temp != null && !temp.isEmpty()) {
                    trackerInfo.temperature = Double.parseDouble(temp);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error parsing temperature data", e);
            }
        }
        
        // Extract additional sensor data from env element (GoTAK format)
        CotDetail envElement = cotDetail.getFirstChildByName(0, "env");
        if (envElement != null) {
            try {
                String temp = envElement.getAttribute("temp");
                String envAlt = envElement.getAttribute("alt");
                
                // env values only fill gaps. temp is used only while temperature is still null,
                // and alt only while no agl was found. env alt is stored as agl, not hae.
                if (temp != null && !temp.isEmpty() && trackerInfo.temperature == null) {
                    trackerInfo.temperature = Double.parseDouble(temp);
                }
                if (envAlt != null && !envAlt.isEmpty() && trackerInfo.agl < 0) {
                    trackerInfo.agl = Double.parseDouble(envAlt);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error parsing environmental data", e);
            }
        }
        
        // Extract speed and course from track element
        CotDetail trackElement = cotDetail.getFirstChildByName(0, "track");
        // Track values override remarks speed and course. A bad speed throws before course and
        // heading are read. heading is used only when course is still below 0 after both remarks
        // and the course attribute.
        if (trackElement != null) {
            try {
                String speed = trackElement.getAttribute("speed");
                if (speed != null && !speed.isEmpty()) {
                    trackerInfo.speed = Double.parseDouble(speed) * 3.6; // CoT m/s to the record's km/h
                }
                
                String course = trackElement.getAttribute("course");
                if (course != null && !course.isEmpty()) {
                    trackerInfo.course = Double.parseDouble(course);
                }
                
                // Fall back to the heading attribute if no course is available
                if (trackerInfo.course < 0) {
                    String heading = trackElement.getAttribute("heading");
                    if (heading != null && !heading.isEmpty()) {
                        trackerInfo.course = Double.parseDouble(heading);
                    }
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error parsing track data", e);
            }
        }
        
        // Calculate distance from self
        double distance = calculateDistanceFromSelf(lat, lng);
        
        // Get address from remarks or create coordinate format
        String address = trackerInfo.address;
        if (address == null || address.trim().isEmpty()) {
            // Try to extract address from remarks
            CotDetail remarksElement = cotDetail.getFirstChildByName(0, "remarks");
            if (remarksElement != null && remarksElement.getInnerText() != null) {
                String remarksText = remarksElement.getInnerText();
                // This scan catches lines such as "Address:Main St" with no space after the colon,
                // which parseRemarks skips. substring(8) drops the 8 characters of "address:".
                // Coordinate pairs are again passed over.
                String[] lines = remarksText.split("\n");
                for (String line : lines) {
                    if (line.toLowerCase().startsWith("address:")) {
                        String addressValue = line.substring(8).trim();
                        if (!addressValue.isEmpty() && !addressValue.matches("^[-+]?[0-9]*\\.?[0-9]+,\\s*[-+]?[0-9]*\\.?[0-9]+$")) {
                            trackerInfo.address = addressValue;
                            break;
                        }
                    }
                }
            }
            
            // If no meaningful address found, create lat/lng coordinate format
            if (trackerInfo.address == null || trackerInfo.address.trim().isEmpty()) {
                // Example: lat 12.5 and lng -3.25 give "12.500000, -3.250000". With no valid
                // position this yields "0.000000, 0.000000".
                trackerInfo.address = String.format("%.6f, %.6f", lat, lng);
            }
        }
        
        // Prefer altitude from remarks if available, otherwise use CoT altitude
        double finalAltitude = 0.0;
        // Altitude from remarks or the height hae wins when >= 0. The CoT point altitude is used
        // only when > 0 and known, so a CoT altitude of 0 or below, or 9999999.0, ends as 0.0.
        if (trackerInfo.hae >= 0.0) {
            finalAltitude = trackerInfo.hae;
            Log.d(TAG, "Using altitude from remarks: " + finalAltitude + "m instead of CoT HAE: " + alt + "m");
        } else if (alt > 0.0 && alt != 9999999.0) {
            finalAltitude = alt;
            Log.d(TAG, "Using CoT altitude: " + finalAltitude + "m (no remarks altitude available)");
        } else {
            Log.d(TAG, "No altitude data available, defaulting to 0.0m");
        }
        
        // Use timestamp from remarks if available, otherwise use CoT event timestamp
        long finalTimestamp = timestamp;
        // A remarks timestamp above 0 replaces the event time as is. It is compared with stored
        // record timestamps, so it must use the same unit as getTime() for the ordering in
        // updateNetworkTracker to hold.
        if (trackerInfo.timestamp > 0) {
            finalTimestamp = trackerInfo.timestamp;
            Log.d(TAG, "Using timestamp from remarks: " + finalTimestamp + " instead of CoT event timestamp: " + timestamp);
        }
        
        // Update or create network tracker
        updateNetworkTracker(uid, callsign, finalTimestamp, haveValidPosition, lat, lng, finalAltitude, distance, trackerInfo, source);
    }
    
    /**
     * Extract tracker information from CoT detail (GoTAK structured + Lightbug/Traccar remarks)
     */
    private TrackerInfo extractTrackerInfo(CotDetail cotDetail) {
        // Remarks are parsed first, and each structured element below overwrites the matching
        // field, so dedicated elements win over remarks. The one exception is the takv version,
        // which only fills in when sensor gave none.
        TrackerInfo info = new TrackerInfo();
        
        // Extract from remarks element - Most comprehensive source for all tracker types
        CotDetail remarksElement = cotDetail.getFirstChildByName(0, "remarks");
        if (remarksElement != null) {
            String remarksText = remarksElement.getInnerText();
            if (remarksText != null) {
                info.parseRemarks(remarksText);
            }
        }
        
        // Structured fields in dedicated elements
        
        // Device/name information - Use callsign directly
        CotDetail contactElement = cotDetail.getFirstChildByName(0, "contact");
        if (contactElement != null) {
            String callsign = contactElement.getAttribute("callsign");
            if (callsign != null) info.callsign = callsign;
        }
        
        // Device model/type - Handle sensor version objects
        CotDetail sensorElement = cotDetail.getFirstChildByName(0, "sensor");
        if (sensorElement != null) {
            String version = sensorElement.getAttribute("version");
            if (version != null) info.version = version;
        }
        
        // Battery level - Parse to integer
        CotDetail statusElement = cotDetail.getFirstChildByName(0, "status");
        if (statusElement != null) {
            try {
                String battery = statusElement.getAttribute("battery");
                if (battery != null && !battery.isEmpty()) {
                    // Unlike remarks battery, this value has no 0 to 100 check. A parse failure
                    // keeps the remarks value.
                    info.battery = Integer.parseInt(battery);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error parsing battery level", e);
            }
        }
        
        // Color and role information from __group - Use name directly
        CotDetail groupElement = cotDetail.getFirstChildByName(0, "__group");
        if (groupElement != null) {
            String groupName = groupElement.getAttribute("name");
            String role = groupElement.getAttribute("role");
            if (groupName != null) {
                info.groupName = groupName;
                // color first takes the group name. The color element's argb below replaces it, so
                // that block must stay after this one.
                info.color = groupName; // Use group name directly instead of hex color
            }
            if (role != null) info.role = role;
        }
        
        // Address information from precisionlocation - Use geopointer directly
        CotDetail precisionLocElement = cotDetail.getFirstChildByName(0, "precisionlocation");
        if (precisionLocElement != null) {
            String geopointer = precisionLocElement.getAttribute("geopointer");
            // geopointer replaces any remarks address and is not filtered for coordinate pairs. An
            // empty geopointer falls through to the later address fallback.
            if (geopointer != null) info.address = geopointer;
        }
        
        // Color from color element overrides the group name
        CotDetail colorElement = cotDetail.getFirstChildByName(0, "color");
        if (colorElement != null) {
            String argb = colorElement.getAttribute("argb");
            if (argb != null) info.color = argb;
        }
        
        // Link information (optional)
        CotDetail linkElement = cotDetail.getFirstChildByName(0, "link");
        if (linkElement != null) {
            String linkType = linkElement.getAttribute("type");
            String linkRelation = linkElement.getAttribute("relation");
            if (linkType != null) info.linkType = linkType;
            if (linkRelation != null) info.linkRelation = linkRelation;
        }
        
        // Device information from takv element
        CotDetail takvElement = cotDetail.getFirstChildByName(0, "takv");
        if (takvElement != null) {
            String device = takvElement.getAttribute("device");
            String platform = takvElement.getAttribute("platform");
            String version = takvElement.getAttribute("version");
            String os = takvElement.getAttribute("os");
            
            if (device != null) info.deviceType = device;
            if (platform != null) info.platform = platform;
            if (version != null && info.version == null) info.version = version; // Only fallback if sensor version not found
            if (os != null) info.os = os;
        }
        
        // UID information from uid element (Droid identifier)
        CotDetail uidElement = cotDetail.getFirstChildByName(0, "uid");
        if (uidElement != null) {
            String droid = uidElement.getAttribute("Droid");
            if (droid != null) info.droid = droid;
        }
        
        Log.d(TAG, "Extracted tracker info: battery=" + info.battery + 
              ", temperature=" + info.temperature + 
              ", course=" + info.course + 
              ", agl=" + info.agl + 
              ", hae=" + info.hae + 
              ", speed=" + info.speed + 
              ", color=" + info.color + 
              ", role=" + info.role + 
              ", address=" + info.address + 
              ", serial=" + info.serial);
        
        return info;
    }
    
    /**
     * Get callsign from CoT event
     */
    private String getCallsignFromCot(CotEvent cotEvent) {
        // Returns the UID when there is no detail or the contact callsign is missing or empty.
        // Returns null only for a null event.
        if (cotEvent == null || cotEvent.getDetail() == null) {
            return cotEvent != null ? cotEvent.getUID() : null;
        }
        
        // Look for contact callsign
        CotDetail contactElement = cotEvent.getDetail().getFirstChildByName(0, "contact");
        if (contactElement != null) {
            String callsign = contactElement.getAttribute("callsign");
            if (callsign != null && !callsign.isEmpty()) {
                return callsign;
            }
        }
        
        // Fallback to UID
        return cotEvent.getUID();
    }
    
    /**
     * Calculate distance from self
     */
    private double calculateDistanceFromSelf(double lat, double lng) {
        try {
            // A missing self marker, an invalid self point or any exception gives 0.0. A distance
            // of 0 can therefore mean unknown as well as co-located.
            ar selfMarker = com.atakmap.android.util.b.b(MapView.getMapView());
            if (selfMarker != null) {
                GeoPoint selfPoint = selfMarker.getPoint();
                if (selfPoint != null && selfPoint.isValid()) {
                    return selfPoint.distanceTo(new GeoPoint(lat, lng));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error calculating distance", e);
        }
        return 0.0;
    }
    
    /**
     * Update or create network tracker with timestamp-based filtering
     */
    private void updateNetworkTracker(String uid, String callsign, long timestamp, boolean hasPosition,
                                    double lat, double lng, double alt, double distance, 
                                    TrackerInfo trackerInfo, String source) {
        
        // Records are keyed by CoT UID, with one record per UID in networkTrackers until discovery
        // stops.
        TrackerRecord existingTracker = networkTrackers.get(uid);
        
        if (existingTracker != null) {
            // Check if the new data is at least as new as what we have
            long existingTimestamp = existingTracker.getTimestamp() != null ? existingTracker.getTimestamp().getTime() : 0;
            // Equal timestamps count as newer, so a resend with the same time but changed remarks
            // still updates. Such a resend has a new dedup signature. A stored record without a
            // timestamp compares as 0.
            boolean isNewerData = timestamp >= existingTimestamp;
            
            // Also check if AGL data changed (even if timestamp is older)
            boolean aglChanged = false;
            if (trackerInfo.agl >= 0.0) {
                double currentAgl = existingTracker.getAgl();
                // Example: stored 12.0 m against incoming 12.05 m is no change, while 12.0 against
                // 12.2 is. A stored NaN counts as changed whenever an agl >= 0 arrives.
                if (Double.isNaN(currentAgl) || Math.abs(currentAgl - trackerInfo.agl) > 0.1) { // 0.1m tolerance
                    aglChanged = true;
                }
            }
            
            if (!isNewerData && !aglChanged) {
                Log.d(TAG, "\u23ed\ufe0f Skipping update for " + uid + " - no newer data or significant changes");
                Log.d(TAG, "   \u23f0 Existing timestamp: " + existingTimestamp + ", New timestamp: " + timestamp);
                Log.d(TAG, "   \ud83c\udfd4\ufe0f AGL changed: " + aglChanged);
                return;
            }
            
            // When only AGL changed, the older message still overwrites position, altitude,
            // distance and timestamp below. The stored timestamp can therefore move backwards.
            if (aglChanged) {
                Log.d(TAG, "\ud83c\udfd4\ufe0f AGL data changed for " + uid + ": " + existingTracker.getAgl() + "m \u2192 " + trackerInfo.agl + "m");
            }
            // Update existing tracker; a message without a position keeps the stored one
            if (hasPosition) {
                existingTracker.setLatitude(lat);
                existingTracker.setLongitude(lng);
                existingTracker.setDistance(distance);
            }
            existingTracker.setAltitude(alt);
            existingTracker.setTimestamp(timestamp);
            
            // Update tracker-specific fields
            if (trackerInfo.battery >= 0) existingTracker.setBattery(trackerInfo.battery);
            // These fields are applied only when present, so a message without them keeps the
            // stored values.
            if (trackerInfo.temperature != null) existingTracker.setTemperature(trackerInfo.temperature);
            if (trackerInfo.speed >= 0) existingTracker.setSpeed(trackerInfo.speed);
            if (trackerInfo.course >= 0) existingTracker.setCourse(trackerInfo.course);
            if (trackerInfo.address != null) existingTracker.setAddress(trackerInfo.address);
            if (trackerInfo.serial != null) existingTracker.setSerial(trackerInfo.serial);
            // The chain further down overwrites this model tag and decides the final value: model,
            // then takv device, then platform, then callsign.
            if (trackerInfo.model != null) existingTracker.setModelTag(trackerInfo.model);
            if (trackerInfo.version != null) existingTracker.setVersion(trackerInfo.version);
            if (trackerInfo.locationType != null) existingTracker.setLocationType(trackerInfo.locationType);
            if (trackerInfo.signal >= 0) existingTracker.setGsmSignal(trackerInfo.signal);
            // currentCharging is always overwritten, and a message without the key sets it to
            // false.
            existingTracker.setCurrentCharging(trackerInfo.currentCharging);
            
            // Update AGL tag - prefer AGL, fallback to HAE
            if (trackerInfo.agl >= 0) {
                existingTracker.setAgl(trackerInfo.agl);
            } else if (trackerInfo.hae >= 0) {
                existingTracker.setAgl(trackerInfo.hae);
            }
            
            // Update role tag - prefer role, fallback to group name
            if (trackerInfo.role != null) {
                existingTracker.setRoleTag(trackerInfo.role);
            } else if (trackerInfo.groupName != null) {
                existingTracker.setRoleTag(trackerInfo.groupName);
            }
            
            // Update color tag
            if (trackerInfo.color != null) {
                existingTracker.setColorTag(trackerInfo.color);
                existingTracker.setColor(trackerInfo.color);
            }
            
            // Update name tag - use callsign
            String finalCallsign = trackerInfo.callsign != null ? trackerInfo.callsign : callsign;
            // An empty contact callsign ends up as "" here, because trackerInfo keeps it while the
            // callsign argument would have fallen back to the UID.
            existingTracker.setNameTag(finalCallsign);
            
            // Update model tag - prioritize specific model, fallback to device platform
            if (trackerInfo.model != null) {
                existingTracker.setModelTag(trackerInfo.model);
            } else if (trackerInfo.deviceType != null) {
                existingTracker.setModelTag(trackerInfo.deviceType);
            } else if (trackerInfo.platform != null) {
                existingTracker.setModelTag(trackerInfo.platform);
            } else {
                // Fallback to callsign if no model information available
                if (finalCallsign != null && !finalCallsign.isEmpty()) {
                    existingTracker.setModelTag(finalCallsign);
                }
            }
            
            // Ensure additional attributes are properly set
            Map<String, String> additionalAttrs = existingTracker.getAdditionalAttributes();
            // The map is created on demand so putAll has a target. Tags merge, so keys from
            // earlier messages stay unless a newer message repeats them.
            if (additionalAttrs == null) {
                additionalAttrs = new HashMap<>();
                existingTracker.setAdditionalAttributes(additionalAttrs);
            }
            
            // Merge any additional tags from trackerInfo
            if (trackerInfo.additionalTags != null && !trackerInfo.additionalTags.isEmpty()) {
                additionalAttrs.putAll(trackerInfo.additionalTags);
                Log.d(TAG, "Added " + trackerInfo.additionalTags.size() + " additional tags to existing tracker");
            }
            
            Log.d(TAG, "\u2705 Updated network tracker: " + finalCallsign + " with comprehensive data");
            Log.d(TAG, "   \ud83d\udccd Location: " + String.format("%.6f", lat) + "," + String.format("%.6f", lng));
            Log.d(TAG, "   \ud83c\udfd4\ufe0f AGL: " + (trackerInfo.agl >= 0 ? trackerInfo.agl + "m" : "N/A"));
            Log.d(TAG, "   \ud83c\udf21\ufe0f Temperature: " + (trackerInfo.temperature != null ? trackerInfo.temperature + "\u00b0C" : "N/A"));
            Log.d(TAG, "   \ud83d\udd0b Battery: " + (trackerInfo.battery >= 0 ? trackerInfo.battery + "%" : "N/A"));
            Log.d(TAG, "   \ud83d\udcf6 Signal: " + (trackerInfo.signal >= 0 ? trackerInfo.signal : "N/A"));
            
            // Notify listener on main thread
            // Listener calls always run on the main looper. The record is passed by reference, so
            // the listener holds the same object this thread changes on later messages.
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onNetworkTrackerUpdated(existingTracker);
                    Log.d(TAG, "\ud83d\udd14 Called onNetworkTrackerUpdated callback for: " + finalCallsign);
                }
            });
            
        } else {
            // Create new tracker
            TrackerRecord newTracker = new TrackerRecord();
            newTracker.setTrackerId(uid);
            
            // Use trackerInfo.callsign if available, otherwise use original callsign
            String finalCallsign = trackerInfo.callsign != null ? trackerInfo.callsign : callsign;
            newTracker.setName(finalCallsign);
            
            newTracker.setLatitude(lat);
            newTracker.setLongitude(lng);
            newTracker.setAltitude(alt);
            newTracker.setTimestamp(timestamp);
            
            // Mark as network discovered
            newTracker.setNetworkDiscovered(true);
            newTracker.setDistance(distance);
            // Set initial record source for new discoveries
            newTracker.setRecordSource("network");
            
            // Set tracker-specific fields
            if (trackerInfo.battery >= 0) newTracker.setBattery(trackerInfo.battery);
            if (trackerInfo.temperature != null) newTracker.setTemperature(trackerInfo.temperature);
            if (trackerInfo.speed >= 0) newTracker.setSpeed(trackerInfo.speed);
            if (trackerInfo.course >= 0) newTracker.setCourse(trackerInfo.course);
            if (trackerInfo.address != null) newTracker.setAddress(trackerInfo.address);
            if (trackerInfo.serial != null) newTracker.setSerial(trackerInfo.serial);
            if (trackerInfo.model != null) newTracker.setModelTag(trackerInfo.model);
            if (trackerInfo.version != null) newTracker.setVersion(trackerInfo.version);
            if (trackerInfo.locationType != null) newTracker.setLocationType(trackerInfo.locationType);
            if (trackerInfo.signal >= 0) newTracker.setGsmSignal(trackerInfo.signal);
            newTracker.setCurrentCharging(trackerInfo.currentCharging);
            
            // Set AGL tag - prefer AGL, fallback to HAE
            if (trackerInfo.agl >= 0) {
                newTracker.setAgl(trackerInfo.agl);
            } else if (trackerInfo.hae >= 0) {
                newTracker.setAgl(trackerInfo.hae);
            }
            
            // Set role tag - prefer role, fallback to group name
            if (trackerInfo.role != null) {
                newTracker.setRoleTag(trackerInfo.role);
            } else if (trackerInfo.groupName != null) {
                newTracker.setRoleTag(trackerInfo.groupName);
            }
            
            // Set color tag
            if (trackerInfo.color != null) {
                newTracker.setColorTag(trackerInfo.color);
                newTracker.setColor(trackerInfo.color);
            }
            
            // Set name tag - use callsign
            newTracker.setNameTag(finalCallsign);
            
            // Set model tag - prioritize specific model, fallback to device platform
            if (trackerInfo.model != null) {
                newTracker.setModelTag(trackerInfo.model);
            } else if (trackerInfo.deviceType != null) {
                newTracker.setModelTag(trackerInfo.deviceType);
            } else if (trackerInfo.platform != null) {
                newTracker.setModelTag(trackerInfo.platform);
            } else {
                // Fallback to callsign if no model information available
                if (finalCallsign != null && !finalCallsign.isEmpty()) {
                    newTracker.setModelTag(finalCallsign);
                }
            }
            
            // Ensure additional attributes are properly set
            Map<String, String> additionalAttrs = newTracker.getAdditionalAttributes();
            if (additionalAttrs == null) {
                additionalAttrs = new HashMap<>();
                newTracker.setAdditionalAttributes(additionalAttrs);
            }
            
            // Merge any additional tags from trackerInfo
            if (trackerInfo.additionalTags != null && !trackerInfo.additionalTags.isEmpty()) {
                additionalAttrs.putAll(trackerInfo.additionalTags);
                Log.d(TAG, "Added " + trackerInfo.additionalTags.size() + " additional tags to new tracker: " + trackerInfo.additionalTags);
            }
            
            // The record goes into both networkTrackers and trackerList. getNetworkTrackers
            // returns a copy of the map's values.
            networkTrackers.put(uid, newTracker);
            trackerList.add(newTracker);
            
            Log.i(TAG, "\ud83c\udf89 DISCOVERED NEW NETWORK TRACKER: " + finalCallsign + " (" + uid + ") from " + source);
            Log.i(TAG, "   \ud83d\udccd Location: " + String.format("%.6f", lat) + "," + String.format("%.6f", lng));
            Log.i(TAG, "   \ud83c\udfe0 Address: " + trackerInfo.address);
            Log.i(TAG, "   \ud83d\udd0b Battery: " + trackerInfo.battery + "%");
            Log.i(TAG, "   \ud83c\udf21\ufe0f Temperature: " + trackerInfo.temperature + "\u00b0C");
            Log.i(TAG, "   \ud83e\udded Course: " + trackerInfo.course + "\u00b0");
            Log.i(TAG, "   \u2b06\ufe0f Height AGL: " + (trackerInfo.agl >= 0 ? trackerInfo.agl + "m" : "N/A"));
            Log.i(TAG, "   \ud83d\ude80 Speed: " + (trackerInfo.speed >= 0 ? trackerInfo.speed + " km/h" : "N/A"));
            Log.i(TAG, "   \ud83c\udfa8 Color: " + trackerInfo.color);
            Log.i(TAG, "   \ud83c\udfaf Role: " + trackerInfo.role);
            Log.i(TAG, "   \ud83c\udff7\ufe0f Serial: " + trackerInfo.serial);
            Log.i(TAG, "   \ud83d\udccd Location Type: " + (trackerInfo.locationType != null ? trackerInfo.locationType : "N/A"));
            Log.i(TAG, "   \ud83d\udcf6 Signal: " + (trackerInfo.signal >= 0 ? trackerInfo.signal : "N/A"));
            Log.i(TAG, "   \ud83d\udd0c Charging: " + trackerInfo.currentCharging);
            Log.i(TAG, "   \ud83d\udcca Total network trackers: " + networkTrackers.size());
            
            // Notify listener on main thread
            mainHandler.post(() -> {
                Log.d(TAG, "\ud83d\udd14 Calling onNetworkTrackerDiscovered callback for: " + callsign);
                // listener is read when the posted task runs, not when it is posted. A listener
                // set after discovery but before the main thread runs still gets the callback.
                if (listener != null) {
                    listener.onNetworkTrackerDiscovered(newTracker);
                    Log.d(TAG, "\u2705 Callback completed for: " + callsign);
                } else {
                    Log.e(TAG, "\u274c No listener set - callback not called!");
                }
            });
        }
    }
    
    /**
     * Clear all network trackers
     */
    private void clearNetworkTrackers() {
        // Copying first lets the posted callbacks report every removed record after both
        // collections are already empty.
        List<TrackerRecord> trackersToRemove = new ArrayList<>(networkTrackers.values());
        networkTrackers.clear();
        trackerList.clear();
        
        mainHandler.post(() -> {
            if (listener != null) {
                for (TrackerRecord tracker : trackersToRemove) {
                    listener.onNetworkTrackerRemoved(tracker);
                }
            }
        });
        
        Log.i(TAG, "Cleared " + trackersToRemove.size() + " network trackers");
    }
    
    /**
     * Check if CoT event was already processed
     */
    private boolean isCotAlreadyProcessed(CotEvent cotEvent) {
        // Only the first event with a given signature passes. Once the set exceeds
        // MAX_SIGNATURE_CACHE, it is emptied entirely, including the signature just added. The
        // next copy of that event is then processed again.
        String signature = generateCotSignature(cotEvent);
        
        if (processedCotSignatures.contains(signature)) {
            return true;
        }
        
        // Add to processed set with cache management
        processedCotSignatures.add(signature);
        
        // Manage cache size
        if (processedCotSignatures.size() > MAX_SIGNATURE_CACHE) {
            processedCotSignatures.clear();
            Log.d(TAG, "Cleared CoT signature cache");
        }
        
        return false;
    }
    
    /**
     * Generate signature for CoT deduplication
     */
    private String generateCotSignature(CotEvent cotEvent) {
        StringBuilder signature = new StringBuilder();
        
        CotDetail detail = cotEvent.getDetail();
        String remarksHash = "";
        if (detail != null) {
            CotDetail remarksElement = detail.getFirstChildByName(0, "remarks");
            if (remarksElement != null && remarksElement.getInnerText() != null) {
                remarksHash = "_remarks_" + remarksElement.getInnerText().hashCode();
            }
        }
        
        // Example: UID "T1", time 5000, type "t" and remarks hashing to 42 give
        // "T1_5000_t_remarks_42". Without remarks the suffix is left out. Remarks are compared
        // only through String.hashCode().
        signature.append(cotEvent.getUID())
                 .append("_")
                 .append(cotEvent.getTime().getMilliseconds())
                 .append("_")
                 .append(cotEvent.getType())
                 .append(remarksHash);
        
        return signature.toString();
    }
    
    /**
     * Get current network trackers
     */
    public List<TrackerRecord> getNetworkTrackers() {
        return new ArrayList<>(networkTrackers.values());
    }
    
    /**
     * Check if network discovery is active
     */
    public boolean isNetworkDiscoveryActive() {
        return isNetworkListenerActive;
    }
    
    /**
     * Cleanup and destroy
     */
    public void dispose() {
        // This does nothing when discovery is already stopped.
        stopNetworkDiscovery();
    }
    
    /**
     * Data class for tracker information extracted from CoT
     */
    private static class TrackerInfo {
        /**
         * Numeric fields use -1 for "absent", and temperature uses null. Every consumer tests >=
         * 0, so a real negative course, speed, agl or hae cannot be carried through.
         */
        String callsign;
        int battery = -1;
        Double temperature;
        int signal = -1;
        double course = -1.0;
        double agl = -1.0;
        String color;
        String role;
        String address;
        double speed = -1.0;
        boolean currentCharging = false;
        String model;
        String version;
        String serial; // GoTAK serial number
        
        String groupName;
        String linkType;
        String linkRelation;
        
        // Device information from the takv element
        String deviceType;
        String platform;
        String os;
        String droid;      // uid Droid identifier
        
        // Height above ellipsoid (height element or remarks altitude)
        double hae = -1.0;
        
        // Timestamp data from remarks
        long timestamp = -1L;
        
        // Additional fields from remarks parsing
        String locationType;
        
        // Tags found after the timestamp line in remarks
        Map<String, String> additionalTags = new HashMap<>();
        
        void parseRemarks(String remarks) {
            if (remarks == null || remarks.trim().isEmpty()) return;
            
            // Split into lines, then split each line by ": " or "="
            String[] lines = remarks.split("[\n\r]");
            // Every line after the first "timestamp" key goes into additionalTags instead of the
            // switch below, including known keys such as battery or agl. Those keys must come
            // before the Timestamp line to be parsed. The flag is set even when the timestamp
            // value fails to parse. A repeated key after it keeps only its last value.
            boolean afterTimestamp = false; // Track if we've reached the timestamp line
            
            for (String line : lines) {
                // Handle both ": " and "=" separators
                String[] parts = null;
                // ": " is tested before "=", so "a=b: c" gives key "a=b" and value "c". A line
                // with neither separator, such as "Address:Main St", is skipped here.
                if (line.contains(": ")) {
                    parts = line.split(": ", 2);
                } else if (line.contains("=")) {
                    parts = line.split("=", 2);
                }
                
                if (parts == null || parts.length != 2) continue;
                
                // The key is trimmed and lower-cased for the switch, so "Battery" and "BATT" both
                // match. additionalTags keep the original spelling of the key.
                String key = parts[0].trim().toLowerCase();
                String value = parts[1].trim();
                
                // Check if this is the timestamp line - after this, all tags should be collected as additional tags
                if (key.equals("timestamp")) {
                    afterTimestamp = true;
                    try {
                        this.timestamp = Long.parseLong(value.trim());
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Error parsing timestamp: " + value, e);
                    }
                    continue;
                }
                
                // If we're after the timestamp line, collect ALL remaining tags as additional tags
                if (afterTimestamp) {
                    // Store this as an additional tag with original case
                    additionalTags.put(parts[0].trim(), value);
                    Log.d(TAG, "Added additional tag: " + parts[0].trim() + " = " + value);
                    continue;
                }
                
                switch (key) {
                    case "address":
                        // A bare coordinate pair such as "12.5, -3.25" is not taken as an address.
                        // This leaves room for a named address or the formatted position.
                        if (!value.matches("^[-+]?[0-9]*\\.?[0-9]+,\\s*[-+]?[0-9]*\\.?[0-9]+$")) {
                            this.address = value;
                        }
                        break;
                    
                    case "role":
                        this.role = value;
                        break;
                        
                    case "serial":
                        this.serial = value;
                        break;
                        
                    case "battery":
                    case "batt":
                        // Comprehensive battery level parsing with validation
                        try {
                            // All non-digits are dropped before parsing: "87%" gives 87, "-5"
                            // gives 5 and "3.7V" gives 37. A value outside 0 to 100, or one too
                            // long for an int, leaves battery at -1.
                            String cleanValue = value.replaceAll("[^0-9]", ""); // Remove all non-numeric characters
                            if (!cleanValue.isEmpty()) {
                                int parsedBattery = Integer.parseInt(cleanValue);
                                // Battery should be between 0 and 100
                                if (parsedBattery >= 0 && parsedBattery <= 100) {
                                    this.battery = parsedBattery;
                                    Log.d(TAG, "\u2705 Valid battery parsed: " + this.battery + "% from '" + value + "'");
                                } else {
                                    Log.w(TAG, "\u274c Invalid battery range: " + parsedBattery + "% from '" + value + "' - keeping default -1");
                                    // Don't set battery if out of range
                                }
                            } else {
                                Log.d(TAG, "\u26a0\ufe0f Empty battery value from '" + value + "' - keeping default -1 (no battery data)");
                                // Don't set any battery value - keep default -1
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "\u274c Error parsing battery: '" + value + "' - keeping default -1", e);
                            // Don't set battery if parsing fails
                        }
                        break;
                        
                    case "signal":
                        try {
                            // Non-digits are stripped, so "-85 dBm" stores 85. A value with no
                            // digits makes parseInt throw on the empty string, and signal stays
                            // -1.
                            this.signal = Integer.parseInt(value.replaceAll("[^0-9]", "")); // Remove any non-numeric characters
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Error parsing signal: " + value);
                        }
                        break;
                        
                    case "temperature":
                        try {
                            // Comprehensive temperature parsing to handle various formats
                            String cleanValue = value
                                .replace("\u00b0C", "")  // Remove degree Celsius
                                .replace("\u00b0F", "")  // Remove degree Fahrenheit
                                .replace("degrees", "") // Remove "degrees"
                                .replace("deg", "")     // Remove "deg"
                                .replace("\u00b0", "")   // Remove degree symbol without unit
                                .trim();
                            
                            // Parse the numeric value, handle both positive and negative numbers
                            Pattern pattern = Pattern.compile("^[-+]?[0-9]*\\.?[0-9]+");
                            // Only a leading number is taken and no unit conversion is done:
                            // "23.5°C" gives 23.5 and "75°F" gives 75.
                            Matcher matcher = pattern.matcher(cleanValue);
                            
                            if (matcher.find()) {
                                // A reading outside -100 to 100 inclusive resets temperature to
                                // null, discarding an earlier temperature line. A temperature or
                                // env element can still fill it later.
                                double parsedTemp = Double.parseDouble(matcher.group());
                                // Validate reasonable temperature range (-100 to +100 degrees C)
                                if (parsedTemp >= -100 && parsedTemp <= 100) {
                                    this.temperature = parsedTemp;
                                } else {
                                    Log.w(TAG, "Rejected unrealistic temperature: " + parsedTemp + "\u00b0C from value: " + value);
                                    this.temperature = null;
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Error parsing temperature: " + value, e);
                        }
                        break;
                        
                    case "speed":
                        try {
                            // Comprehensive speed parsing to handle various formats
                            String cleanValue = value
                                .replaceAll("[^0-9.-]", "") // Remove all non-numeric characters except digits, dots, and minus
                                .trim();
                            
                            // Only digits, dots and minus signs remain, so "12.5 km/h" gives 12.5
                            // with no unit conversion. A lone "-" or "1.2.3" throws and speed
                            // keeps its earlier value. A negative result is stored but never
                            // reaches a record, since only speed >= 0 is applied.
                            if (!cleanValue.isEmpty()) {
                                this.speed = Double.parseDouble(cleanValue);
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Error parsing speed: " + value);
                        }
                        break;
                        
                    case "agl":
                        try {
                            Log.d(TAG, "\ud83c\udfd4\ufe0f PARSING AGL: original value = '" + value + "'");
                            // Parsing here is strict, unlike the unit-stripping cases: "15 m"
                            // throws and agl stays -1.
                            this.agl = Double.parseDouble(value.trim());
                            Log.i(TAG, "\u2705 SUCCESS: Parsed AGL from remarks: " + this.agl + "m from value: '" + value + "'");
                            Log.i(TAG, "\ud83c\udfaf This AGL data will update network discovery cards");
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "\u274c FAILED: Error parsing AGL: '" + value + "'", e);
                        }
                        break;
                        
                    case "altitude":
                        try {
                            // Clean the value by removing common units and symbols
                            String cleanValue = value
                                .toLowerCase()
                                .replace("m", "")          // Remove meters
                                .replace("meters", "")     // Remove "meters"
                                .replace("ft", "")         // Remove feet
                                .replace("feet", "")       // Remove "feet"
                                .trim();
                            
                            // Keep only the numeric part
                            String numericOnly = cleanValue.replaceAll("[^0-9.-]", "");
                            
                            // Units are removed without conversion, so "300 ft" gives 300 and
                            // "120.5 m" gives 120.5. A negative result is ignored and hae keeps
                            // its earlier value. This hae later wins over the CoT point altitude.
                            if (!numericOnly.isEmpty()) {
                                double parsedAltitude = Double.parseDouble(numericOnly);
                                // Only non-negative altitudes are used
                                if (parsedAltitude >= 0.0) {
                                    this.hae = parsedAltitude;
                                    Log.d(TAG, "Parsed altitude from remarks: " + parsedAltitude + "m from value: " + value);
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Error parsing altitude from remarks: " + value);
                        }
                        break;
                        
                    case "last updated":
                    case "time":
                    // These keys are matched only so they do not reach the default branch. They
                    // never set timestamp.
                    case "last seen":
                        // Don't set timestamp here, just ignore it
                        break;
                        
                    case "model":
                        // model always overwrites, while type only fills an empty model. With both
                        // a "Model" and a "Type" line, model comes from "Model" in either order.
                        model = value;
                        break;
                        
                    case "type":
                        if (model == null) {
                            model = value;
                        }
                        break;
                        
                    case "locationtype":
                        this.locationType = value.toUpperCase();
                        break;
                        
                    case "currentcharging":
                        // Only "true" in any case gives true. Anything else, including "1" or
                        // "yes", gives false.
                        this.currentCharging = Boolean.parseBoolean(value.toLowerCase());
                        break;
                        
                    case "course":
                        // Parse course with comprehensive format handling
                        try {
                            // "270°" gives 270. The minus sign is kept, but a negative course
                            // counts as absent later, because only course >= 0 is applied.
                            String cleanValue = value
                                .replace("\u00b0", "")   // Remove degree symbol
                                .replace("deg", "")     // Remove degrees
                                .trim()
                                .replaceAll("[^0-9.-]", ""); // Remove all non-numeric characters
                            
                            if (!cleanValue.isEmpty()) {
                                this.course = Double.parseDouble(cleanValue);
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Error parsing course: " + value);
                        }
                        break;
                        
                    default:
                        // Log any unknown tags that come before timestamp for debugging
                        Log.d(TAG, "Unknown remarks field: " + key + " = " + value);
                        break;
                }
            }
        }
    }
}
