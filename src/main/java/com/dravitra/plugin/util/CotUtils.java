package com.dravitra.plugin.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.am;
import com.atakmap.android.maps.ay;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;
import com.dravitra.plugin.Preferences;
import com.dravitra.plugin.TrackerRecord;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Static helpers that build CoT events for trackers and hand them to CotMapComponent. The two
 * static caches are process-wide and have no eviction. They are ConcurrentHashMaps because
 * calculateAGLAsync writes elevationCache from its own background threads while marker building
 * reads it. Keys are latitude/longitude rounded to two decimals, so each key covers a cell of
 * about 0.01 degrees.
 */
public class CotUtils {
    private static final String TAG = "CotUtils";
    
    // Cache for geoid heights to avoid API spam
    private static final Map<String, Double> geoidHeightCache = new ConcurrentHashMap<>();

    // Cache for elevation lookups (same caching pattern as geoid heights)
    private static final Map<String, Double> elevationCache = new ConcurrentHashMap<>();
    
    /**
     * Creates a tracker marker from a TrackerRecord using CoT XML
     */
    public static boolean createTrackerMarker(Context context, TrackerRecord record, Preferences prefs) {
        // Returns true only when the event was valid and CotMapComponent.i() accepted it. Any
        // exception at any level is logged and turned into false, so callers never see a throw
        // from here.
        try {
            Log.d(TAG, "Creating marker for tracker: " + record.getTrackerId());
            Log.d(TAG, "  Coordinates: " + record.getLatitude() + ", " + record.getLongitude());
            Log.d(TAG, "  Name: " + record.getName());
            
            // Check if coordinates are valid
            if (record.getLatitude() == 0 || record.getLongitude() == 0) {
                // A latitude or longitude of exactly 0 counts as "no fix" and is refused here.
                // This check runs before the range and finiteness checks in
                // generateTrackerMarkerCot.
                Log.w(TAG, "Cannot create marker with zero coordinates: " + record.getTrackerId());
                return false;
            }
            
            // Generate CoT event
            CotEvent cotEvent = generateTrackerMarkerCot(context, record, prefs);
            
            // Store the UID for this display type in the record
            record.setCurrentDisplayUid(cotEvent.getUID());
            
            // Validate CoT event
            if (!cotEvent.isValid()) {
                // The failure paths of generateTrackerMarkerCot return a bare new CotEvent, which
                // is rejected here. The record's display UID has already been overwritten with
                // that event's UID by this point.
                Log.e(TAG, "Invalid CoT marker for: " + record.getTrackerId());
                return false;
            }
            
            Log.d(TAG, "CoT marker is valid, dispatching: " + record.getTrackerId());
            
            try {
                // Log the CoT details for debugging
                Log.d(TAG, "  CoT UID: " + cotEvent.getUID());
                Log.d(TAG, "  CoT Type: " + cotEvent.getType());
                try {
                    String xml = cotEvent.toString();
                    // Math.min keeps substring in range when the XML is shorter than 100
                    // characters.
                    Log.d(TAG, "CoT XML (truncated): " + xml.substring(0, Math.min(100, xml.length())) + "...");
                } catch (Exception e) {
                    Log.w(TAG, "Could not log CoT details", e);
                }
                
                // Dispatch to CotMapComponent
                try {
                    // The internal dispatcher is required for local visibility and removal.
                    if (CotMapComponent.i() != null) {
                        // The broadcast through h() happens before the i() call. If h().a(...)
                        // throws, the catch below returns false and the i() call is never made.
                        if (prefs.isBroadcastEnabled()) {
                            // Broadcast to other EUDs only if the setting is enabled.
                            if (CotMapComponent.h() != null) {
                                CotMapComponent.h().a(cotEvent);
                            } else {
                                Log.w(TAG, "External dispatcher is null - cannot broadcast marker.");
                            }
                        } else {
                            Log.d(TAG, "Broadcast is disabled, skipping external dispatch.");
                        }

                        // Always dispatch locally so ATAK can manage it (e.g., for removal from alerts).
                        CotMapComponent.i().a(cotEvent);

                        Log.d(TAG, "CoT marker dispatched internally for: " + record.getTrackerId());
                        // The result reflects only the i() dispatch. A skipped or missing
                        // broadcast does not change it.
                        return true;
                    } else {
                        Log.e(TAG, "Cannot dispatch marker - internal dispatcher is null");
                        return false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error dispatching to CotMapComponent", e);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error dispatching CoT marker", e);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create tracker marker", e);
            return false;
        }
    }


    
    /**
     * Creates a CoT event for the tracker marker with metadata in remarks
     */
    private static CotEvent generateTrackerMarkerCot(Context context, TrackerRecord record, Preferences prefs) {
        // Builds either a "cot" marker or, for any other markerType (including null or empty), a
        // virtual contact. Invalid coordinates or any exception yield an empty CotEvent rather
        // than null, so the caller's isValid() check is the single point of rejection.
        try {
            CotEvent cotEvent = new CotEvent();
            
            // Set basic properties
            String markerType = record.getMarkerType();
            if (markerType == null || markerType.isEmpty()) {
                // Any value other than exactly "cot" takes the virtual branch, so an unknown type
                // behaves like "virtual".
                markerType = "virtual"; // Default to virtual marker
            }

            // Validate coordinates before creating marker
            if (!Double.isFinite(record.getLatitude()) || !Double.isFinite(record.getLongitude()) || 
                Math.abs(record.getLatitude()) > 90 || Math.abs(record.getLongitude()) > 180) {
                // Rejects NaN, infinities and out-of-range values before anything is written to
                // the record.
                Log.e(TAG, "Invalid tracker coordinates for " + record.getTrackerId() + ": lat=" + record.getLatitude() + ", lon=" + record.getLongitude());
                return new CotEvent(); // Return invalid event
            }
            
            // Explicit CoT type from the record (may be null)
            String cotType = record.getCotIconType();
            // Callsign fallback order is nameTag, then name, then trackerId. An empty string
            // counts as missing at each step.
            String callsign = record.getNameTag();
            
            // If no custom callsign is set, use name, then tracker ID
            if (callsign == null || callsign.isEmpty()) {
                callsign = record.getName();
                if (callsign == null || callsign.isEmpty()) {
                    callsign = record.getTrackerId();
                }
            }
            
            // The UID depends on markerType. It is stored on the record before any later step can
            // fail, so the record keeps this UID even if building the rest of the event throws.
            String uid = record.getUidForType(markerType);
            record.setCurrentDisplayUid(uid);
            cotEvent.setUID(uid);
            
            // Set timestamps
            CoordinatedTime time = new CoordinatedTime();
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            
            // Calculate stale time based on marker timeout setting
            int staleMinutes = prefs.getMarkerTimeoutMinutes();
            // Zero or negative timeouts fall back to 60 minutes. For example, a setting of 15
            // gives stale = now + 15 minutes. The SOS event uses the same rule.
            if (staleMinutes <= 0) {
                staleMinutes = 60; // Default to 60 minutes if set to 0
            }
            cotEvent.setStale(time.addMinutes(staleMinutes));
            cotEvent.setVersion("2.0");
            
            // Use different CoT structure based on marker type
            if ("cot".equals(markerType)) {
                // Build the CoT marker
                cotEvent.setType((cotType != null && !cotType.isEmpty()) ? cotType : "a-f-G-U-C");
                // When the record has no explicit cotIconType, the event type is "a-f-G-U-C". The
                // remarks line further down still prints the raw cotType, which may be null.
                cotEvent.setHow("h-e");
                
                // Use GPS altitude for instant display, AGL is calculated asynchronously
                double cotAltitude = 9_999_999.0;
                
                // Use GPS altitude for initial display if available (fast, no API calls)
                if (record.getAltitude() > 0) {
                    // Metres to feet. For example, 100 m becomes 328.1. When altitude is 0 or
                    // below, the 9_999_999.0 placeholder is kept instead, matching
                    // getCorrectedAltitude's default.
                    cotAltitude = record.getAltitude() * 3.28084;
                    Log.d(TAG, "CoT marker " + record.getTrackerId() + " using GPS altitude for instant display: " + 
                          String.format("%.1f", record.getAltitude()) + "m GPS = " + String.format("%.1f", cotAltitude) + " feet HAE (AGL will be calculated async)");
                }
                
                // Create CotPoint with error handling
                try {
                    CotPoint point = new CotPoint(record.getLatitude(), record.getLongitude(), cotAltitude, 10.0, 10.0);
                    cotEvent.setPoint(point);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create CotPoint for CoT marker " + record.getTrackerId() + ": " + e.getMessage());
                    // Retry with the same altitude
                    CotPoint fallbackPoint = new CotPoint(record.getLatitude(), record.getLongitude(), cotAltitude, 10.0, 10.0);
                    cotEvent.setPoint(fallbackPoint);
                }
                
                // Create detail section
                CotDetail detail = new CotDetail("detail");
                
                // Contact element with callsign
                CotDetail contactElement = new CotDetail("contact");
                contactElement.setAttribute("callsign", callsign);
                detail.addChild(contactElement);
                
                // Remarks element with tracker metadata
                CotDetail remarksElement = new CotDetail("remarks");
                StringBuilder remarks = new StringBuilder();
                
                // Serial is always written. A null serial appears as the text "null" because
                // StringBuilder.append prints it that way.
                remarks.append("Serial: ").append(record.getSerial()).append("\n");

                // Model fallback order is modelTag, then name, then a fixed label. The virtual
                // branch also tries the translated trackerType before falling back to name.
                if (record.getModelTag() != null && !record.getModelTag().isEmpty()) {
                    remarks.append("Model: ").append(record.getModelTag()).append("\n");
                } else if (record.getName() != null && !record.getName().isEmpty()) {
                    remarks.append("Model: ").append(record.getName()).append("\n");
                } else {
                    remarks.append("Model: ").append("GoTAK Tracker").append("\n");
                }

                if (record.getRoleTag() != null && !record.getRoleTag().isEmpty()) {
                    remarks.append("Role: ").append(record.getRoleTag()).append("\n");
                }


                if (record.getAddress() != null && !record.getAddress().isEmpty()) {
                    remarks.append("Address: ").append(sanitizeString(record.getAddress())).append("\n");
                }

                // A negative battery value means unknown and prints "Unknown" instead of a
                // percentage.
                if (record.getBattery() >= 0) {
                    remarks.append("Batt: ").append(record.getBattery()).append("%\n");
                } else {
                    remarks.append("Batt: Unknown").append("\n");
                }

                // Temperature
                if (record.getTemperature() != null) {
                    // Locale.US keeps '.' as the decimal separator whatever the device locale is,
                    // so the remarks text has the same format everywhere.
                    remarks.append("Temperature: ").append(String.format(Locale.US, "%.1f", record.getTemperature())).append("\u00b0C\n");
                }



                // Speed - GPS movement speed
                if (record.getSpeed() >= 0) {
                    // Negative speed is left out here. Zero is still printed.
                    remarks.append("Speed: ").append(String.format(Locale.US, "%.1f", record.getSpeed())).append(" km/h\n");
                }

                // Course - Direction of movement (only include if >= 0)
                if (record.getCourse() >= 0) {
                    remarks.append("Course: ").append(String.format(Locale.US, "%.1f", record.getCourse())).append("\u00b0\n");
                }

                // AGL - Height above ground level (not barometric altitude)
                if (record.getAgl() >= 0){
                    remarks.append("AGL: ").append(String.format(Locale.US, "%.1f", record.getAgl())).append("\n");
                }

                // Always include altitude (HAE)
                remarks.append("Altitude: ").append(String.format(Locale.US, "%.1f", record.getAltitude())).append(" m\n");

                // LocationType/PositionSource - How the location was determined (GPS, WIFI, GSM)
                if (record.getLocationType() != null && !record.getLocationType().isEmpty()) {
                    remarks.append("LocationType: ").append(record.getLocationType()).append("\n");
                }

                // Lightbug-specific fields after LocationType
                if (record.getGsmSignal() > 0) {
                    remarks.append("Signal: ").append(record.getGsmSignal()).append("\n");
                }

                // CurrentCharging is written on every cot marker, not only for Lightbug sources.
                remarks.append("CurrentCharging: ").append(record.isCurrentCharging()).append("\n");


                // CoT Type - Type of marker (for reference)
                remarks.append("CoT Type: ").append(cotType).append("\n");

                // Stale - Seconds until marker expires
                int staleSeconds = staleMinutes * 60;
                // staleMinutes has already been defaulted above. For example, 60 minutes gives
                // "Stale: 3600s".
                remarks.append("Stale: ").append(staleSeconds).append("s\n");

                // Timestamp - Last seen timestamp
                Date lastSeenDate = record.getLastSeenDate();
                if (lastSeenDate != null) {
                    // Epoch milliseconds. When no last-seen date exists, the current time is used,
                    // so the line is always present.
                    remarks.append("Timestamp: ").append(lastSeenDate.getTime()).append("\n");
                } else {
                    remarks.append("Timestamp: ").append(System.currentTimeMillis()).append("\n");
                }
                
                // Add any additional attributes
                Map<String, String> additionalAttrs = record.getAdditionalAttributes();
                if (additionalAttrs != null && !additionalAttrs.isEmpty()) {
                    // Keys are sorted into a copy so the remarks order is stable between updates.
                    // "alive" is skipped in any letter case, as are null or empty values. These
                    // lines come after the fixed fields, so a key such as "Serial" produces a
                    // second line with that label.
                    List<String> sortedKeys = new ArrayList<>(additionalAttrs.keySet());
                    Collections.sort(sortedKeys);
                    for (String key : sortedKeys) {
                        if (!"alive".equalsIgnoreCase(key)) {
                            String value = additionalAttrs.get(key);
                            if (value != null && !value.isEmpty()) {
                                remarks.append(key).append(": ").append(value).append("\n");
                            }
                        }
                    }
                }
                
                remarksElement.setInnerText(remarks.toString());
                detail.addChild(remarksElement);
                
                // Add usericon
                CotDetail usericonElement = new CotDetail("usericon");
                usericonElement.setAttribute("iconsetpath", "34ae1613-9645-4222-a9d2-e5f243dea2865/Service/Satellite.png");
                detail.addChild(usericonElement);
                
                // Add color for combat support icons only
                CotDetail colorElement = new CotDetail("color");
                
                // Check if this is a combat support icon that needs special coloring
                if ("a-f-G-E-V-A".equals(cotType)) { // Air support CoT type
                    // This compares against the raw cotIconType from the record, not the
                    // role-based type, so setting only a role never changes the colour of a cot
                    // marker.
                    colorElement.setInnerText("ffff0000"); // Red color for air support
                } else if ("a-f-G-E-V-S".equals(cotType)) { // Sniper CoT type
                    colorElement.setInnerText("ff0000ff"); // Blue color for sniper
                } else {
                    // Default white for all other markers
                    colorElement.setInnerText("ffffffff");
                }
                detail.addChild(colorElement);
                
                // Add precision location after usericon and color
                if (record.getAltitude() > 0) {
                    // precisionlocation and height are only added when altitude is above 0,
                    // matching the guard used for the point altitude.
                    CotDetail precisionLocation = new CotDetail("precisionlocation");
                    precisionLocation.setAttribute("altsrc", "GPS");
                    precisionLocation.setAttribute("geopointsrc", "GPS");
                    detail.addChild(precisionLocation);
                    
                    // Add height detail with AGL for display
                    CotDetail heightElement = new CotDetail("height");
                    
                    // On an elevation cache miss, this performs a synchronous HTTP lookup on the
                    // calling thread, which can block for up to about 10 s (5 s connect plus 5 s
                    // read). A NaN result or any exception falls back to the raw GPS altitude
                    // tagged "GPS-HAE".
                    try {
                        // Calculate AGL from GPS altitude minus ground elevation
                        double aglMeters = record.getAltitude() - getThirdPartyElevation(record.getLatitude(), record.getLongitude(), record.getAltitude());
                        // This AGL is not clamped, so it can be negative when ground elevation
                        // exceeds GPS altitude. calculateAGL clamps the same difference to 0.
                        if (Double.isNaN(aglMeters)) {
                            // Fallback: use GPS altitude (HAE)
                            heightElement.setAttribute("value", String.format(Locale.US, "%.1f", record.getAltitude()));
                            heightElement.setAttribute("unit", "m");
                            heightElement.setAttribute("src", "GPS-HAE");
                        } else {
                            heightElement.setAttribute("value", String.format(Locale.US, "%.1f", aglMeters));
                            heightElement.setAttribute("unit", "m");
                            heightElement.setAttribute("src", "GPS-AGL");
                            Log.d(TAG, "Added height detail to CoT marker: " + String.format("%.1f", aglMeters) + "m AGL for display");
                        }
                    } catch (Exception e) {
                        // Safe fallback: use GPS altitude (HAE)
                        heightElement.setAttribute("value", String.format(Locale.US, "%.1f", record.getAltitude()));
                        heightElement.setAttribute("unit", "m");
                        heightElement.setAttribute("src", "GPS-HAE");
                    }
                    
                    detail.addChild(heightElement);
                }
                
                cotEvent.setDetail(detail);

            } else {
                // Virtual marker
                cotType = getRoleBasedCotType(record);
                // Role-based type. An explicit cotIconType wins unless it is the generic
                // "a-f-G-U-C".
                cotEvent.setType(cotType);
                cotEvent.setHow("h-g-i-g-o");
                cotEvent.setAccess("Undefined");

                // Set point with corrected altitude if available
                double hae = 9_999_999.0;
                // Corrected altitude is GPS altitude plus a fixed 42 m. For example, 100 m gives
                // 142 m. Without altitude, the 9_999_999.0 placeholder stays.
                if (record.getAltitude() > 0) {
                    try {
                        // Use consistent altitude calculation - simple addition instead of separate geoid calls
                        hae = getCorrectedAltitude(record);
                        Log.d(TAG, "\ud83d\udd04 CONSISTENT ALTITUDE: " + String.format("%.1f", record.getAltitude()) + "m GPS \u2192 " + String.format("%.1f", hae) + "m corrected HAE");
                        Log.d(TAG, "\ud83c\udfaf FINAL XML HAE VALUE: " + String.format("%.1f", hae) + "m = " + String.format("%.1f", hae * 3.28084) + " feet");
                    } catch (Exception e) {
                        Log.w(TAG, "Geoid calculation failed: " + e.getMessage());
                        hae = getCorrectedAltitude(record); // Fallback to same calculation
                    }
                }

                // Create CotPoint with error handling
                try {
                    CotPoint point = new CotPoint(record.getLatitude(), record.getLongitude(), hae, 10.0, 10.0);
                    cotEvent.setPoint(point);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create CotPoint for virtual contact " + record.getTrackerId() + ": " + e.getMessage());
                    // Retry with the same altitude
                    CotPoint fallbackPoint = new CotPoint(record.getLatitude(), record.getLongitude(), hae, 10.0, 10.0);
                    cotEvent.setPoint(fallbackPoint);
                }

                // Create detail section
                CotDetail detail = new CotDetail("detail");

                // takv element (Android TAK Version)
                CotDetail takv = new CotDetail("takv");
                takv.setAttribute("device", "GoTAK Tracker");
                takv.setAttribute("os", "34");
                takv.setAttribute("platform", "ATAK-CIV");
                takv.setAttribute("version", "5.4.0");
                detail.addChild(takv);

                // Contact element
                CotDetail contact = new CotDetail("contact");
                contact.setAttribute("callsign", callsign);
                contact.setAttribute("endpoint", "*:-1:stcp");
                detail.addChild(contact);

                // Uid Droid element
                CotDetail uidDroid = new CotDetail("uid");
                uidDroid.setAttribute("Droid", callsign);
                detail.addChild(uidDroid);

                // __group element
                CotDetail group = new CotDetail("__group");
                String teamColor = record.getColorTag();
                // Both defaults apply to null or empty tags. "Team Member" is also the default
                // Role line in the remarks below, so the two stay in agreement.
                if (teamColor == null || teamColor.isEmpty()) teamColor = "Cyan";
                String teamRole = record.getRoleTag();
                if (teamRole == null || teamRole.isEmpty()) teamRole = "Team Member";

                group.setAttribute("name", teamColor);  // Team color goes in "name" field
                group.setAttribute("role", teamRole);   // Team role goes in "role" field
                detail.addChild(group);

                // Status element
                CotDetail status = new CotDetail("status");
                status.setAttribute("readiness", "true");
                detail.addChild(status);

                // Add precision location before height
                if (record.getAltitude() > 0) {
                    CotDetail precisionLocation = new CotDetail("precisionlocation");
                    precisionLocation.setAttribute("altsrc", "GPS");
                    precisionLocation.setAttribute("geopointsrc", "GPS");
                    detail.addChild(precisionLocation);
                    
                    // Add height detail with AGL (same as CoT markers)
                    double aglMeters = calculateAGL(record);
                    // Only the elevation cache is read here, so this path never waits on the
                    // network. On a miss the height element is left out, and the background lookup
                    // fills the cache so the next update for this cell can include it. The
                    // callback only logs.
                    if (!Double.isNaN(aglMeters)) {
                        CotDetail heightElement = new CotDetail("height");
                        heightElement.setAttribute("value", String.format(Locale.US, "%.1f", aglMeters));
                        heightElement.setAttribute("unit", "m");
                        heightElement.setAttribute("src", "GPS-AGL");
                        detail.addChild(heightElement);
                        Log.d(TAG, "Added cached AGL for height: " + String.format("%.1f", aglMeters) + "m AGL");
                    } else {
                        Log.d(TAG, "AGL not cached - skipping height detail, calculating in background for " + record.getTrackerId());
                        // Calculate AGL in background so it is cached for the next marker update
                        calculateAGLAsync(record, (trackerRecord, calculatedAGL) -> {
                            if (!Double.isNaN(calculatedAGL)) {
                                Log.d(TAG, "AGL calculated async for " + trackerRecord.getTrackerId() + ": " + String.format("%.1f", calculatedAGL) + "m - height will appear on next marker update");
                            }
                        });
                    }
                }

                cotEvent.setDetail(detail);
            } // End of else block for virtual marker

            // The condition matches the else branch above, so this runs for every virtual marker.
            // track and remarks are appended after takv, contact, uid, __group, status and the
            // optional precisionlocation/height, so they always come last in the detail.
            if (!"cot".equals(markerType)) { // Only for virtual markers
                // Add metadata to existing detail section for virtual markers
                // Get existing detail element or create new one
                CotDetail detail = cotEvent.getDetail();
                if (detail == null) {
                    detail = new CotDetail("detail");
                    cotEvent.setDetail(detail);
                }
                
                // Update contact callsign
                CotDetail contact = detail.getFirstChildByName(0, "contact");
                if (contact != null) {
                    contact.setAttribute("callsign", callsign);
                }
                
                // Add track element with speed (m/s) and course
                CotDetail track = new CotDetail("track");
                // The record holds km/h and the track element takes m/s. For example, 36 km/h
                // becomes "10.00".
                double speedMps = record.getSpeed() / 3.6;
                track.setAttribute("speed", String.format(Locale.US, "%.2f", speedMps));
                // Course is written as-is, including negative values. The remarks below only show
                // course when it is within (0, 360].
                track.setAttribute("course", String.format(Locale.US, "%.1f", record.getCourse()));
                detail.addChild(track);
                
                // Add remarks element with tracker info
                CotDetail remarks = new CotDetail("remarks");
                StringBuilder remarksText = new StringBuilder();
                remarksText.append("Serial: ").append(record.getSerial()).append("\n");
                // Add model, role, status information
                boolean modelAdded = false;
                // Model fallback order is modelTag, then translated trackerType, then name, then
                // the fixed "GoTAK Tracker".
                if (record.getModelTag() != null && !record.getModelTag().isEmpty()) {
                    remarksText.append("Model: ").append(record.getModelTag()).append("\n");
                    modelAdded = true;
                } else if (record.getTrackerType() != null && !record.getTrackerType().isEmpty()) {
                    String codeword = translateTypeToCodeword(record.getTrackerType());
                    remarksText.append("Model: ").append(codeword).append("\n");
                    modelAdded = true;
                } else if (record.getName() != null && !record.getName().isEmpty()) {
                    remarksText.append("Model: ").append(record.getName()).append("\n");
                    modelAdded = true;
                }

                if (!modelAdded) {
                    remarksText.append("Model: GoTAK Tracker").append("\n");
                }

                if (record.getRoleTag() != null && !record.getRoleTag().isEmpty()) {
                    remarksText.append("Role: ").append(record.getRoleTag()).append("\n");
                } else {
                    remarksText.append("Role: Team Member").append("\n");
                }

                remarksText.append("Altitude: ").append(String.format("%.1f", record.getAltitude())).append(" m\n");

                // AGL - Height above ground level (not barometric altitude) - consistent with CoT markers
                double aglMeters = calculateAGL(record);
                // AGL and Height come from the same cached value and are both left out together on
                // a cache miss.
                if (!Double.isNaN(aglMeters)) {
                    remarksText.append("AGL: ").append(String.format("%.1f", aglMeters)).append("\n");
                    remarksText.append("Height: ").append(String.format("%.1f", aglMeters)).append(" m AGL\n");
                }
                // Add additional sensor data and connection info
                if (record.getAddress() != null && !record.getAddress().isEmpty()) {
                    remarksText.append("Address: ").append(sanitizeString(record.getAddress())).append("\n");
                }
                remarksText.append("Status: ").append("Active").append("\n");
                remarksText.append("Readiness: ").append("true").append("\n");
                if (record.getBattery() >= 0) {
                    // Bands use strict greater-than. For example, 75 is "Good", 50 is "Medium",
                    // and 10 is "Critical".
                    remarksText.append("Batt: ").append(record.getBattery()).append("%\n");
                    // Add battery status based on level
                    if (record.getBattery() > 75) {
                        remarksText.append("BatteryStatus: ").append("High").append("\n");
                    } else if (record.getBattery() > 50) {
                        remarksText.append("BatteryStatus: ").append("Good").append("\n");
                    } else if (record.getBattery() > 25) {
                        remarksText.append("BatteryStatus: ").append("Medium").append("\n");
                    } else if (record.getBattery() > 10) {
                        remarksText.append("BatteryStatus: ").append("Low").append("\n");
                    } else {
                        remarksText.append("BatteryStatus: ").append("Critical").append("\n");
                    }
                }
                remarksText.append("CurrentCharging: ").append(record.isCurrentCharging()).append("\n");
                if (record.isCurrentCharging()) {
                    remarksText.append("PowerStatus: ").append("Charging").append("\n");
                } else {
                    remarksText.append("PowerStatus: ").append("Battery").append("\n");
                }
                if (record.getTemperature() != null) {
                    // Strict greater-than again. For example, 35.0 is "Normal", 20.0 is "Cold",
                    // and 0.0 is "Freezing".
                    remarksText.append("Temperature: ").append(String.format(Locale.US, "%.1f", record.getTemperature())).append("\u00b0C\n");
                    // Add temperature status based on value
                    if (record.getTemperature() > 35.0) {
                        remarksText.append("TempStatus: ").append("Hot").append("\n");
                    } else if (record.getTemperature() > 20.0) {
                        remarksText.append("TempStatus: ").append("Normal").append("\n");
                    } else if (record.getTemperature() > 0.0) {
                        remarksText.append("TempStatus: ").append("Cold").append("\n");
                    } else {
                        remarksText.append("TempStatus: ").append("Freezing").append("\n");
                    }
                }
                // Course - Direction of movement (only include if > 0)
                double course = record.getCourse();
                // A course of exactly 0 is left out here, while the cot branch shows any course of
                // 0 or more.
                if (course > 0 && course <= 360) {
                    remarksText.append("Course: ").append(String.format(Locale.US, "%.1f", course)).append("\u00b0\n");
                    // Add cardinal direction
                    String direction = getCardinalDirection(course);
                    remarksText.append("Direction: ").append(direction).append("\n");
                }
                // Speed - GPS movement speed
                double speed = record.getSpeed();
                // Examples: 50 km/h is "Moving", 10 is "Slow", and 1 or 0 is "Stationary".
                if (speed >= 0) {
                    remarksText.append("Speed: ").append(String.format(Locale.US, "%.1f", speed)).append(" km/h\n");
                    // Add speed status based on movement
                    if (speed > 50.0) {
                        remarksText.append("SpeedStatus: ").append("Fast").append("\n");
                    } else if (speed > 10.0) {
                        remarksText.append("SpeedStatus: ").append("Moving").append("\n");
                    } else if (speed > 1.0) {
                        remarksText.append("SpeedStatus: ").append("Slow").append("\n");
                    } else {
                        remarksText.append("SpeedStatus: ").append("Stationary").append("\n");
                    }
                }
                // GSM Signal (for Lightbug)
                if (record.getGsmSignal() > 0) {
                    // Only positive values are shown. Examples: 24 is "Good", 18 is "Fair", and 6
                    // is "Weak".
                    remarksText.append("Signal: ").append(record.getGsmSignal()).append("\n");
                    // Add signal quality
                    if (record.getGsmSignal() > 24) {
                        remarksText.append("SignalQuality: ").append("Excellent").append("\n");
                    } else if (record.getGsmSignal() > 18) {
                        remarksText.append("SignalQuality: ").append("Good").append("\n");
                    } else if (record.getGsmSignal() > 12) {
                        remarksText.append("SignalQuality: ").append("Fair").append("\n");
                    } else if (record.getGsmSignal() > 6) {
                        remarksText.append("SignalQuality: ").append("Poor").append("\n");
                    } else {
                        remarksText.append("SignalQuality: ").append("Weak").append("\n");
                    }
                }
                // LocationType (for Lightbug)
                if (record.getLocationType() != null && !record.getLocationType().isEmpty()) {
                    remarksText.append("LocationType: ").append(record.getLocationType()).append("\n");
                    // Add position source info
                    remarksText.append("PositionSource: ").append(record.getLocationType()).append("\n");
                    // Add quality indicator based on source
                    if ("GPS".equalsIgnoreCase(record.getLocationType())) {
                        // The match is case-insensitive. Location types other than GPS, WIFI and
                        // GSM get no accuracy line.
                        remarksText.append("PositionAccuracy: ").append("High").append("\n");
                    } else if ("WIFI".equalsIgnoreCase(record.getLocationType())) {
                        remarksText.append("PositionAccuracy: ").append("Medium").append("\n");
                    } else if ("GSM".equalsIgnoreCase(record.getLocationType())) {
                        remarksText.append("PositionAccuracy: ").append("Low").append("\n");
                    }
                }
                // Always add last updated in human-readable form
                remarksText.append("Last Updated: ").append(record.getFormattedTime()).append("\n");
                // Timestamp for time-sensitive tracking
                Date lastSeenDate = record.getLastSeenDate();
                if (lastSeenDate != null) {
                    // Epoch milliseconds, with the same current-time fallback as the cot branch.
                    remarksText.append("Timestamp: ").append(lastSeenDate.getTime()).append("\n");
                } else {
                    remarksText.append("Timestamp: ").append(System.currentTimeMillis()).append("\n");
                }
                
                // Add any additional attributes
                Map<String, String> additionalAttrs = record.getAdditionalAttributes();
                if (additionalAttrs != null && !additionalAttrs.isEmpty()) {
                    List<String> sortedKeys = new ArrayList<>(additionalAttrs.keySet());
                    Collections.sort(sortedKeys);
                    for (String key : sortedKeys) {
                        if (!"alive".equalsIgnoreCase(key)) {
                            String value = additionalAttrs.get(key);
                            if (value != null && !value.isEmpty()) {
                                remarksText.append(key).append(": ").append(value).append("\n");
                            }
                        }
                    }
                }
                
                remarks.setInnerText(remarksText.toString());
                detail.addChild(remarks);
            } // End of virtual marker metadata section
            
            // Log the complete XML before returning
            Log.d(TAG, "Generated CoT XML:\n" + cotEvent.toString());
            
            return cotEvent;
        } catch (Exception e) {
            // Any exception during building yields an empty event, which createTrackerMarker then
            // rejects through isValid().
            Log.e(TAG, "Error generating tracker marker CoT", e);
            return new CotEvent();
        }
    }
    
    /**
     * Each call creates a separate alert event with a 5-minute stale time. It does not update the
     * tracker marker and links to this device's self marker rather than to the tracker. Returns
     * false on an invalid event or any exception.
     */
    public static boolean createTrackerAlert(Context context, TrackerRecord record, Preferences prefs) {
        try {
            CotEvent cotEvent = new CotEvent();

            // Set timestamps
            CoordinatedTime time = new CoordinatedTime();
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            cotEvent.setStale(time.addMinutes(5));
            
            // Set type to alert
            cotEvent.setType("b-a-o-tbl");
            cotEvent.setHow("h-e");
            // The millisecond suffix gives every alert its own UID, so repeated alerts for one
            // tracker do not replace each other.
            cotEvent.setUID("alert-" + record.getTrackerId() + "-" + System.currentTimeMillis());

            // Use consistent altitude calculation for alerts too
            double hae = 9_999_999.0;
            if (record.getAltitude() > 0) {
                // Both branches set hae with getCorrectedAltitude. The geoid lookup itself only
                // fills geoidHeightCache for this cell, and on a cache miss it can block for up to
                // about 10 s.
                try {
                    // Use consistent altitude calculation - test geoid service first
                    double geoidHeight = getGeoidHeight(record.getLatitude(), record.getLongitude(), record.getAltitude());
                    if (!Double.isNaN(geoidHeight)) {
                        hae = getCorrectedAltitude(record); // Use consistent calculation
                        Log.d(TAG, "Alert consistent altitude: " + String.format("%.1f", record.getAltitude()) + "m GPS \u2192 " + String.format("%.1f", hae) + "m corrected");
                    } else {
                        hae = getCorrectedAltitude(record); // Same fallback
                    }
                } catch (Exception e) {
                    hae = getCorrectedAltitude(record); // Same fallback
                }
            }
            
            CotPoint point = new CotPoint(record.getLatitude(), record.getLongitude(), hae, 10.0, 10.0);
            cotEvent.setPoint(point);
            
            // Create detail section
            CotDetail detail = new CotDetail("detail");
            
            // Add link element
            CotDetail link = new CotDetail("link");
            link.setAttribute("uid", MapView.getDeviceUid());
            link.setAttribute("type", MapView.getMapView().getSelfMarker().getType());
            link.setAttribute("relation", "p-p");
            detail.addChild(link);
            
            // Add contact element
            CotDetail contact = new CotDetail("contact");
            contact.setAttribute("callsign", MapView.getMapView().getDeviceCallsign() + "-Tracker-Alert");
            detail.addChild(contact);
            
            // Add emergency element
            CotDetail emergency = new CotDetail("emergency");
            emergency.setAttribute("type", "Tracker Update");
            emergency.setInnerText("Tracker " + record.getName() + " (" + record.getTrackerId() + ") updated");
            detail.addChild(emergency);

            // Add precision location and height detail if available
            if (record.getAltitude() > 0) {
                CotDetail precisionLocation = new CotDetail("precisionlocation");
                precisionLocation.setAttribute("altsrc", "GPS"); // Consistent with our altitude data
                precisionLocation.setAttribute("geopointsrc", "GPS");
                detail.addChild(precisionLocation);
                
                // Add height detail with AGL (consistent with other CoT markers)
                double aglMeters = calculateAGL(record);
                
                // Only the cached AGL is used. Unlike the virtual marker path, no background
                // lookup is started on a miss.
                if (!Double.isNaN(aglMeters)) {
                    CotDetail heightElement = new CotDetail("height");
                    heightElement.setAttribute("value", String.format(Locale.US, "%.1f", aglMeters));
                    heightElement.setAttribute("unit", "m");
                    heightElement.setAttribute("src", "GPS-AGL");
                    detail.addChild(heightElement);
                    Log.d(TAG, "Alert using cached AGL: " + String.format("%.1f", aglMeters) + "m AGL");
                } else {
                    Log.d(TAG, "Alert skipping height detail - AGL not cached for " + record.getTrackerId());
                }
            }
            
            cotEvent.setDetail(detail);
            
            // Dispatch the alert
            if (cotEvent.isValid()) {
                Log.d(TAG, "Dispatching tracker alert");
                
                // Always dispatch to our internal model
                CotMapComponent.i().a(cotEvent);
                
                // Also broadcast it if enabled
                if (prefs.isBroadcastEnabled() && CotMapComponent.h() != null) {
                    // The broadcast is sent only when enabled and h() is non-null. Nothing is
                    // logged when it is skipped.
                    CotMapComponent.h().a(cotEvent);
                }
                
                return true;
            } else {
                Log.e(TAG, "Invalid alert CoT: " + cotEvent);
                return false;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to create tracker alert", e);
            return false;
        }
    }
    
    // Geoid height lookup via the NOAA API, with a regional fallback and caching
    private static double getGeoidHeight(double latitude, double longitude, double trackerAltitude) {
        // Only call API if tracker has actual altitude data
        if (trackerAltitude <= 0) {
            // NaN is returned without touching the cache, so a later call with a positive altitude
            // still performs the lookup.
            Log.d(TAG, "Skipping geoid lookup - tracker has no altitude data (" + trackerAltitude + "m)");
            return Double.NaN;
        }
        
        // Geoid height for a 0.01-degree cell, from the NOAA API or the regional table, cached
        // either way. The key rounds the coordinates: 12.3456, -7.891 becomes "12.35,-7.89".
        String cacheKey = String.format(Locale.US, "%.2f,%.2f", latitude, longitude);
        
        // Check cache first
        if (geoidHeightCache.containsKey(cacheKey)) {
            // Entries are only ever added, never removed, so get() after containsKey() returns a
            // value even with other threads writing.
            double cachedHeight = geoidHeightCache.get(cacheKey);
            Log.d(TAG, "Using cached geoid height: " + cachedHeight + "m for " + cacheKey);
            return cachedHeight;
        }
        
        double geoidHeight = Double.NaN;
        
        try {

            // The query uses full 6-decimal coordinates while the key is rounded, so the first
            // position looked up in a cell sets the value for every later position in that cell.
            String url = String.format(Locale.US, 
                "https://geodesy.noaa.gov/api/geoid/ght?lat=%.6f&lon=%.6f&model=egm96",
                latitude, longitude);
            
            Log.d(TAG, "Calling NOAA Geoid API (not cached): " + url);
            
            HttpURLConnection connection = 
                (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Each timeout is in milliseconds, so a slow or unreachable service costs at most
            // about 5 s to connect plus 5 s to read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
                
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                // Parse JSON: {"geoidHeight": 47.0099}
                String responseStr = response.toString();
                Log.d(TAG, "NOAA API raw response: " + responseStr);
                
                // Simple JSON parsing for geoidHeight value
                if (responseStr.contains("\"geoidHeight\":")) {
                    // 14 is the length of the "geoidHeight": token, so startIndex lands on the
                    // value. With {"geoidHeight": 47.0099}, the substring up to "}" is " 47.0099",
                    // which trims to 47.0099.
                    int startIndex = responseStr.indexOf("\"geoidHeight\":") + 14;
                    int endIndex = responseStr.indexOf("}", startIndex);
                    // When there is no closing brace after the value, the next comma ends it
                    // instead.
                    if (endIndex == -1) endIndex = responseStr.indexOf(",", startIndex);
                    
                    if (endIndex != -1) {
                        String heightStr = responseStr.substring(startIndex, endIndex).trim();
                        Log.d(TAG, "Parsed geoid string: '" + heightStr + "'");
                        // A non-numeric substring throws NumberFormatException. The catch below
                        // swallows it, geoidHeight stays NaN, and the regional fallback is used.
                        geoidHeight = Double.parseDouble(heightStr);
                        Log.d(TAG, "API returned geoid height: " + geoidHeight + "m");
                    }
                }
            } else {
                Log.w(TAG, "Failed to get geoid height: HTTP " + responseCode);
            }
            
            connection.disconnect();
            
        } catch (Exception e) {
            Log.w(TAG, "Geoid height API failed: " + e.getMessage());
        }
        
        if (Double.isNaN(geoidHeight)) {
            // The fallback is cached like an API result, so once the API fails for a cell, that
            // cell keeps the approximation for the life of the process.
            geoidHeight = getApproximateGeoidHeight(latitude, longitude);
            Log.d(TAG, "Using fallback geoid height: " + geoidHeight + "m");
        }
        
        // Cache the result (whether from API or fallback)
        geoidHeightCache.put(cacheKey, geoidHeight);
        Log.d(TAG, "Cached geoid height: " + geoidHeight + "m for " + cacheKey);
        
        return geoidHeight;
    }
    
    // CONSISTENT ALTITUDE CALCULATION - Used everywhere for consistency
    private static final double GEOID_CORRECTION_METERS = 42.0; // Separate geoid correction (+42m)
    
    /**
     * Calculate corrected altitude using consistent formula
     * Formula: GPS altitude + correction (added separately for clarity)
     */
    public static double getCorrectedAltitude(TrackerRecord record) {
        if (record == null || record.getAltitude() <= 0) {
            // Null records and altitudes of 0 or below get the 9_999_999.0 placeholder.
            return 9_999_999.0; // Default HAE if no valid altitude
        }
        // A constant offset that does not depend on position or on getGeoidHeight. For example,
        // 250 m gives 292 m.
        return record.getAltitude() + GEOID_CORRECTION_METERS;
    }

    /**
     * Get cached elevation lookup using same pattern as geoid heights
     */
    private static double getThirdPartyElevation(double latitude, double longitude, double trackerAltitude) {
        // Only call API if tracker has actual altitude data
        if (trackerAltitude <= 0) {
            // As with geoid lookups, no cache entry is written for a missing altitude.
            Log.d(TAG, "Skipping elevation lookup - tracker has no altitude data (" + trackerAltitude + "m)");
            return Double.NaN;
        }
        
        // This key format must stay identical to the one in calculateAGL, which reads these
        // entries.
        String cacheKey = String.format(Locale.US, "%.2f,%.2f", latitude, longitude);
        
        // Check cache first (exactly like geoid height)
        if (elevationCache.containsKey(cacheKey)) {
            double cachedElevation = elevationCache.get(cacheKey);
            Log.d(TAG, "Using cached elevation: " + cachedElevation + "m for " + cacheKey);
            return cachedElevation;
        }
        
        double groundElevation = Double.NaN;
        
        try {
            String url = String.format(Locale.US, 
                "https://api.open-elevation.com/api/v1/lookup?locations=%.6f,%.6f",
                latitude, longitude);
            
            Log.d(TAG, "Calling Open Elevation API (not cached): " + url);
            
            HttpURLConnection connection = 
                (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
                
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                // Parse JSON: {"results":[{"elevation":123.45,...}]}
                String responseStr = response.toString();
                if (responseStr.contains("\"elevation\":")) {
                    // 12 is the length of the "elevation": token, so startIndex lands on the
                    // value.
                    int startIndex = responseStr.indexOf("\"elevation\":") + 12;
                    int endIndex = responseStr.indexOf("}", startIndex);
                    if (endIndex == -1) endIndex = responseStr.indexOf(",", startIndex);
                    
                    if (endIndex != -1) {
                        String elevationStr = responseStr.substring(startIndex, endIndex).trim();
                        // A parse failure is caught below and leaves groundElevation as NaN, so
                        // nothing is cached and the next call tries again.
                        groundElevation = Double.parseDouble(elevationStr);
                        Log.d(TAG, "API returned ground elevation: " + groundElevation + "m");
                    }
                }
            } else {
                Log.w(TAG, "Failed to get elevation: HTTP " + responseCode);
            }
            
            connection.disconnect();
            
        } catch (Exception e) {
            Log.w(TAG, "Third-party elevation API failed: " + e.getMessage());
        }
        
        // Cache only successful results
        if (!Double.isNaN(groundElevation)) {
            // Only successful lookups are cached, unlike geoid heights. Because of this,
            // calculateAGL never finds NaN in this cache.
            elevationCache.put(cacheKey, groundElevation);
            Log.d(TAG, "Cached elevation: " + groundElevation + "m for " + cacheKey);
        }
        
        return groundElevation;
    }
    
    
    /**
     * Approximate geoid height for common regions when API fails
     */
    private static double getApproximateGeoidHeight(double latitude, double longitude) {
        // Very basic approximation based on geographic regions
        // These are rough estimates and should be improved with a proper geoid model
        
        // Western Europe (roughly)
        if (latitude >= 35.0 && latitude <= 50.0 && longitude >= -10.0 && longitude <= 5.0) {
            // Boxes are checked in order and the first match wins. Longitude 5.0 with latitude 35
            // to 50 falls in both of the first two boxes and returns 35.0. For example, (48.0,
            // 2.0) gives 35.0.
            return 35.0;
        }
        
        // Central/Eastern Europe (roughly)
        if (latitude >= 35.0 && latitude <= 70.0 && longitude >= 5.0 && longitude <= 40.0) {
            return 45.0;
        }
        
        // North America (roughly)
        if (latitude >= 25.0 && latitude <= 70.0 && longitude >= -170.0 && longitude <= -50.0) {
            return -30.0;
        }
        
        // Asia (roughly)
        if (latitude >= 10.0 && latitude <= 70.0 && longitude >= 60.0 && longitude <= 180.0) {
            return 25.0;
        }
        
        // Default: assume geoid height is close to sea level
        Log.w(TAG, "Using default geoid height for unknown region");
        // Anything outside the four boxes, including the southern hemisphere, gets 0.0.
        return 0.0;
    }
    
    /**
     * Translate internal tracker type codes to codeword names for display
     */
    private static String translateTypeToCodeword(String trackerType) {
        // Null or empty input gives "Unknown". The caller only reaches this with a non-empty type.
        if (trackerType == null || trackerType.isEmpty()) {
            return "Unknown";
        }
        
        String typeCode = trackerType.toLowerCase();
        
        // Pro series = GoTAK Tracker XL, Zero series = GoTAK Tracker V1
        
        if (typeCode.contains("pro1") || typeCode.contains("pro2") || 
            typeCode.contains("pro3") || typeCode.contains("pro4") ||
            typeCode.contains("pro")) {
            // contains("pro") alone already covers the numbered variants. Because "pro" is tested
            // before "zero", a type containing both maps to the XL label. For example, "Pro2-B"
            // gives "GoTAK Tracker XL". Unmatched types are returned unchanged, in their original
            // case.
            return "GoTAK Tracker XL";
        }
        
        if (typeCode.contains("zero1") || typeCode.contains("zero2") || 
            typeCode.contains("zero3") || typeCode.contains("zero4") ||
            typeCode.contains("zero")) {
            return "GoTAK Tracker V1";
        }
        
        // If no match found, return the original type (might already be a codeword)
        return trackerType;
    }
    
    /**
     * Convert cardinal direction from course degrees for human readability
     */
    private static String getCardinalDirection(double course) {
        // Outside 0 to 360 gives "Unknown". Both 0 and 360 are accepted.
        if (course < 0 || course > 360) {
            return "Unknown";
        }
        String[] directions = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };
        // Each sector is 22.5 degrees centred on its heading. The modulo wraps 360 back to N.
        // Examples: 100 / 22.5 = 4.44, which rounds to 4, giving "E". 350 / 22.5 = 15.56, which
        // rounds to 16, and 16 % 16 = 0, giving "N".
        int index = (int) Math.round(course / 22.5) % 16;
        return directions[index];
    }

    /**
     * Determine CoT icon type based on tracker role for ATAK display
     */
    private static String getRoleBasedCotType(TrackerRecord record) {
        // If there's an explicit cotIconType set, use it (but not if it's our default generic)
        String cotIconType = record.getCotIconType();
        // The generic "a-f-G-U-C" is treated as unset, so a record that only carries that default
        // still gets its role icon.
        if (cotIconType != null && !cotIconType.isEmpty() && !"a-f-G-U-C".equals(cotIconType)) {
            Log.d(TAG, "Using explicit CoT type for " + record.getName() + ": " + cotIconType);
            return cotIconType;
        }
        
        // Get the role tag for conversion
        String role = record.getRoleTag();
        if (role != null && !role.isEmpty()) {
            // Matching ignores case and surrounding spaces. For example, " Medic " matches
            // "medic". Internal spacing must match exactly, as in "command post".
            String normalizedRole = role.toLowerCase().trim();
            
            // Map roles to CoT types for ATAK icons
            switch (normalizedRole) {
                case "support":
                case "log":
                case "supply":
                case "logistics":
                    Log.d(TAG, "Mapping role '" + role + "' to support symbol for " + record.getName());
                    return "a-f-G-E-V-L";  // Support - shows as ATAK support icon
                    
                case "comsat":
                case "sat":
                case "satellite":
                case "starlink":
                    Log.d(TAG, "Mapping role '" + role + "' to starlink mini symbol for " + record.getName());
                    return "a-f-P-S-L";
                
                case "marksman":
                case "dm":
                case "sniper":
                case "designated marksman":
                    Log.d(TAG, "Mapping role '" + role + "' to sniper symbol for " + record.getName());
                    return "a-f-G-E-V-S";  // Sniper - shows as ATAK sniper icon
                
                case "medical":
                case "medic":
                case "doc":
                case "corpsman":
                    Log.d(TAG, "Mapping role '" + role + "' to medic symbol for " + record.getName());
                    return "a-f-G-E-V-M";  // Medic - shows as ATAK medic icon

                case "engineer":
                case "demo":
                case "demolition":
                case "sapper":
                    Log.d(TAG, "Mapping role '" + role + "' to engineer symbol for " + record.getName());
                    return "a-f-G-E-V-E";  // Engineer - shows as ATAK engineer/recon icon

                case "commander":
                case "cp":
                case "co":
                case "hq":
                case "command":
                case "command post":
                    Log.d(TAG, "Mapping role '" + role + "' to command post symbol for " + record.getName());
                    return "a-f-G-E-V-C";  // Command - shows as ATAK command post icon
                    
                case "pilot":
                case "air":
                case "aircrew":
                case "aviation":
                    Log.d(TAG, "Mapping role '" + role + "' to aviation symbol for " + record.getName());
                    return "a-f-G-E-V-A";  // Aviation - shows as ATAK aviation/plane icon

                case "scout":
                case "recon":
                case "reconnaissance":
                case "observer":
                    Log.d(TAG, "Mapping role '" + role + "' to reconnaissance symbol for " + record.getName());
                    return "a-f-G-E-V-R";  // Reconnaissance - shows as ATAK recon icon
                    
                case "comms":
                case "communication":
                case "signaler":
                case "radio":
                    Log.d(TAG, "Mapping role '" + role + "' to communication symbol for " + record.getName());
                    return "a-f-G-E-V-I";  // Infantry/Comms - shows as ATAK infantry icon
                    
                default:
                    // Default to infantry for any unknown roles
                    Log.d(TAG, "Using default infantry symbol for unrecognized role '" + role + "' for " + record.getName());
                    // Unknown roles get the same type as the comms roles.
                    return "a-f-G-E-V-I";  // Infantry - shows as ATAK infantry icon
            }
        } else {
            // No role specified - use generic contact symbol
            Log.d(TAG, "No role specified, using generic contact symbol for " + record.getName());
            // A null or empty role gives the generic contact type, the same value used as the
            // cot-marker and removal defaults.
            return "a-f-G-U-C";  // Team Member - generic ATAK contact icon
        }
    }



    /**
     * Calculate AGL from cached ground elevation; returns NaN if not cached
     */
    public static double calculateAGL(TrackerRecord record) {
        // An altitude of exactly 0 passes this check, unlike the > 0 guards elsewhere. If another
        // tracker has already cached the same cell, the result is 0 after clamping.
        if (record == null || record.getAltitude() < 0) {
            return Double.NaN;
        }
        
        // Create cache key for ground elevation using tracker's actual GPS location
        String cacheKey = String.format(Locale.US, "%.2f,%.2f", record.getLatitude(), record.getLongitude());
        
        // Check if ground elevation is cached
        if (elevationCache.containsKey(cacheKey)) {
            double groundElevation = elevationCache.get(cacheKey);
            if (!Double.isNaN(groundElevation)) {
                // Calculate AGL: GPS altitude - ground elevation
                double aglMeters = record.getAltitude() - groundElevation;
                Log.d(TAG, "Calculated AGL from cache for tracker " + record.getTrackerId() + 
                      ": " + String.format("%.1f", record.getAltitude()) + "m GPS - " + 
                      String.format("%.1f", groundElevation) + "m ground = " + 
                      String.format("%.1f", aglMeters) + "m AGL");
                // Clamped at 0. For example, 120 m GPS over 150 m ground gives 0 rather than -30.
                return Math.max(aglMeters, 0); // Never negative
            }
        }
        
        // If not cached, return NaN - AGL calculation will happen asynchronously in background
        // This prevents UI blocking while still providing AGL to users
        Log.d(TAG, "AGL not available in cache for tracker " + record.getTrackerId() + " - will calculate async");
        // Reads the cache only and never makes a network call, so it can be used while building
        // any event.
        return Double.NaN;
    }

    /**
     * Asynchronously calculate AGL to avoid blocking UI thread
     * This runs in background and notifies the callback when AGL is ready
     */
    public static void calculateAGLAsync(TrackerRecord record, AGLCallback callback) {
        // For a null record or negative altitude, the callback runs at once on the calling thread,
        // not on the main looper, and may receive a null record.
        if (record == null || record.getAltitude() < 0) {
            if (callback != null) {
                callback.onAGLCalculated(record, Double.NaN);
            }
            return;
        }
        
        // Run in background thread to avoid blocking UI
        new Thread(() -> {
            // Each call starts a new thread with no de-duplication. Concurrent calls for the same
            // cell may each query the API, and the last put wins.
            try {
                // Use the tracker's actual GPS coordinates for elevation lookup
                double groundElevation = getThirdPartyElevation(
                    record.getLatitude(),    // Tracker's actual latitude
                    record.getLongitude(),   // Tracker's actual longitude  
                    record.getAltitude()     // Tracker's GPS altitude
                );
                
                double aglMeters = Double.NaN;
                if (!Double.isNaN(groundElevation)) {
                    // AGL = Tracker's GPS altitude - Ground elevation at tracker's location
                    aglMeters = record.getAltitude() - groundElevation;
                    
                    // Never show negative AGL
                    aglMeters = Math.max(aglMeters, 0);
                    
                    Log.d(TAG, "Calculated AGL async for tracker " + record.getTrackerId() + 
                          ": " + String.format("%.1f", record.getAltitude()) + "m GPS - " + 
                          String.format("%.1f", groundElevation) + "m ground = " + 
                          String.format("%.1f", aglMeters) + "m AGL");
                } else {
                    Log.w(TAG, "Failed to get ground elevation for AGL calculation: " + record.getTrackerId());
                }
                
                // Return AGL result via callback to UI thread
                if (callback != null) {
                    // The lambda needs an effectively final copy because aglMeters is reassigned
                    // above.
                    double finalAgl = aglMeters;
                    // The callback always runs on the main thread, whether the lookup succeeded or
                    // failed.
                    new Handler(Looper.getMainLooper()).post(() -> 
                        callback.onAGLCalculated(record, finalAgl));
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error calculating AGL async for tracker " + record.getTrackerId(), e);
                if (callback != null) {
                    // On an exception the callback still fires, with NaN, so callers are always
                    // notified once.
                    new Handler(Looper.getMainLooper()).post(() -> 
                        callback.onAGLCalculated(record, Double.NaN));
                }
            }
        }).start();
    }

    /**
     * Callback interface for async AGL calculation
     */
    public interface AGLCallback {
        /**
         * Receives the same record instance that was passed in. The AGL is in metres, clamped to 0
         * or above, or NaN when unavailable.
         */
        void onAGLCalculated(TrackerRecord record, double aglMeters);
    }

    // Helper methods for value conversions
    private static double convertKmhToMph(double kmh) {
        // For example, 100 km/h gives 62.1371 mph.
        return kmh * 0.621371;
    }

    /**
     * Dispatches a GeoChat message to All Chat Rooms.
     */
    public static void dispatchGeoChat(String message, Preferences prefs) {
        // Sends one chat event to "All Chat Rooms". A new random UID per call keeps messages from
        // replacing each other. Errors are only logged and never thrown.
        try {
            // Generate a unique ID for the chat message CoT event
            String uid = UUID.randomUUID().toString();
            CoordinatedTime time = new CoordinatedTime();

            // --- 1. Create the main __chat detail ---
            CotDetail chat = new CotDetail("__chat");
            chat.setAttribute("parent", "RootContactGroup");
            chat.setAttribute("chatroom", "All Chat Rooms");
            chat.setAttribute("groupOwner", "false");
            chat.setAttribute("id", "AllChatRooms");
            // The sender callsign is read from MapView at send time.
            chat.setAttribute("senderCallsign", MapView.getMapView().getDeviceCallsign());

            // The chat message text itself goes inside the __chat element
            chat.setInnerText(message);

            // --- 2. Add a <link> child to make it identifiable ---
            CotDetail link = new CotDetail("link");
            link.setAttribute("uid", MapView.getDeviceUid());
            link.setAttribute("type", "a-f-G-U-C-I");
            link.setAttribute("relation", "p-p");

            // --- 3. Add a <remarks> element ---
            CotDetail remarks = new CotDetail("remarks");
            remarks.setAttribute("source", "GoTAK Trackers Plugin");
            remarks.setAttribute("time", time.toString());
            remarks.setInnerText(message); // The message is also in the remarks


            // --- Assemble all parts into a single <detail> block ---
            CotDetail detail = new CotDetail();
            // Child order in the detail is __chat, remarks, then link. The message text appears in
            // both __chat and remarks.
            detail.addChild(chat);
            detail.addChild(remarks);
            detail.addChild(link);

            // Create the base CoT event with the <detail> block
            CotEvent cotEvent = new CotEvent();
            cotEvent.setUID(uid);
            cotEvent.setType("b-t-f");      // Type for GeoChat
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            cotEvent.setStale(time.addMinutes(5));
            cotEvent.setHow("h-g-i-g-o");
            cotEvent.setDetail(detail);

            // Validate and dispatch
            if (cotEvent.isValid()) {
                CotMapComponent.i().a(cotEvent);
                if (prefs.isBroadcastEnabled() && CotMapComponent.h() != null) {
                    CotMapComponent.h().a(cotEvent);
                    // This log only appears when the message was broadcast. The i() dispatch above
                    // is not logged.
                    Log.d(TAG, "Dispatched GeoChat to All Chat Rooms: " + message);
                }
            } else {
                Log.e(TAG, "Invalid GeoChat CoT event created.");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to dispatch GeoChat message.", e);
        }
    }

    /**
     * Remove a tracker marker from the map and broadcast removal to other EUDs
     * @param trackerId The marker UID
     * @param trackerType The CoT type to use if the marker is not found
     * @param prefs The plugin's preferences instance
     * @return true if the removal event was dispatched locally, false otherwise
     */
    public static boolean removeTrackerMarker(String trackerId, String trackerType, Preferences prefs) {
        // Null or empty UIDs are refused before any map lookup.
        if (trackerId == null || trackerId.isEmpty()) {
            Log.w(TAG, "Cannot remove marker with null or empty trackerId");
            return false;
        }
        try {
            Log.d(TAG, "Attempting to remove marker with UID: " + trackerId);
            // Try to find the existing marker by UID
            am existingMarker = null;
            if (MapView.getMapView() != null && MapView.getMapView().getRootGroup() != null) {
                // The lookup only happens when the map view and its root group exist. Otherwise
                // the fallback type and point below are used.
                existingMarker = MapView.getMapView().getRootGroup().c("uid", trackerId);
            }
            // Create a minimal, already stale CotEvent to identify the marker for removal
            CotEvent cotEvent = new CotEvent();
            cotEvent.setUID(trackerId);
            CoordinatedTime removalTime = new CoordinatedTime();
            cotEvent.setTime(removalTime);
            cotEvent.setStart(removalTime);
            // Stale is set 5 seconds before the event time, so the event arrives already expired
            // for this UID.
            cotEvent.setStale(removalTime.addSeconds(-5));
            cotEvent.setHow("m-g");
            // When the item found is an ay, its own point and type are reused. Otherwise
            // trackerType is used, or "a-f-G-U-C" when trackerType is empty, with a 0,0 point.
            if (existingMarker instanceof ay) {
                ay pm = (ay) existingMarker;
                GeoPoint gp = pm.getPoint();
                cotEvent.setPoint(new CotPoint(gp));
                cotEvent.setType(existingMarker.getType());
                Log.d(TAG, "Found existing marker. Using its type (" + existingMarker.getType() + ") and point for removal.");
            } else {
                String type = (trackerType != null && !trackerType.isEmpty()) ? trackerType : "a-f-G-U-C";
                cotEvent.setType(type);
                // All-zero point and error values. Only the UID, type and stale time carry meaning
                // for this event.
                cotEvent.setPoint(new CotPoint(0.0, 0.0, 0.0, 0.0, 0.0));
                Log.w(TAG, "Marker not found or not a PointMapItem. Using original type (" + trackerType + ") and 0,0 point for removal: " + trackerId);
            }
            boolean dispatched = false;
            if (cotEvent.isValid()) {
                if (CotMapComponent.i() != null) {
                    CotMapComponent.i().a(cotEvent);
                    Log.d(TAG, "Dispatched internal removal for: " + trackerId);
                    dispatched = true;
                } else {
                    Log.e(TAG, "Internal dispatcher is null. Cannot remove marker locally.");
                }
                // The broadcast is attempted even when the i() call was skipped. Its outcome does
                // not affect the return value.
                if (prefs.isBroadcastEnabled()) {
                    if (CotMapComponent.h() != null) {
                        CotMapComponent.h().a(cotEvent);
                        Log.d(TAG, "Dispatched external removal for: " + trackerId);
                    } else {
                        Log.w(TAG, "External dispatcher is null. Marker will only be removed locally.");
                    }
                }
            } else {
                Log.e(TAG, "Invalid CoT event for removing marker: " + trackerId);
            }
            return dispatched;
        } catch (Exception e) {
            Log.e(TAG, "Exception while removing tracker marker: " + trackerId, e);
            return false;
        }
    }

    private static String sanitizeString(String input) {
        if (input == null) {
            // Null input gives null output, and the caller only passes non-empty addresses.
            return null;
        }
        // Normalize to decompose combined characters into base characters + diacritics
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        // Replace all diacritical marks (the diacritics are now separate characters)
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        // Only combining marks are removed. For example, "Café" becomes "Cafe". Letters with no
        // decomposition, such as "ø" or "ß", are kept.
        return pattern.matcher(normalized).replaceAll("");
    }


    /**
     * Dispatches a CoT event representing an SOS call for the given tracker.
     *
     * @param context The Android context.
     * @param record The tracker record for which to generate the SOS event.
     * @param prefs The plugin's preferences instance.
     */
    public static void dispatchSosCotEvent(Context context, TrackerRecord record, Preferences prefs) {
        // Builds and sends an SOS event, separate from the tracker marker, that links back to the
        // marker's current display UID. Failures are only logged.
        try {
            // Create a new CoT event
            CotEvent cotEvent = new CotEvent();
            
            // Generate a unique UID for the SOS event to ensure it doesn't conflict with the marker
            String uid = "sos-" + record.getTrackerId() + "-" + System.currentTimeMillis();
            // The "sos-" prefix plus millisecond timestamp keeps the SOS UID apart from the marker
            // UID and from earlier SOS events.
            cotEvent.setUID(uid);
            
            // Set the CoT type for SOS
            cotEvent.setType("a-f-G-e-s-o-s"); 
            
            // Set how and time information
            cotEvent.setHow("h-e-l-i");
            
            CoordinatedTime time = new CoordinatedTime();
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            int linger = prefs.getMarkerTimeoutMinutes();
            // Same defaulting as the marker stale time: 0 or below becomes 60 minutes.
            if (linger <= 0) linger = 60;
            cotEvent.setStale(time.addMinutes(linger));
            
            // Use consistent altitude calculation for SOS alerts
            double hae = 9_999_999.0;
            if (record.getAltitude() > 0) {
                // The geoid lookup's result is discarded. It only fills geoidHeightCache for this
                // cell. hae comes from the fixed-offset formula.
                try {
                    // Same method as markers and alerts
                    getGeoidHeight(record.getLatitude(), record.getLongitude(), record.getAltitude());
                    // getCorrectedAltitude reads only the altitude, so this copy gives the same
                    // value as passing the record itself. For example, 80 m gives 122 m.
                    TrackerRecord altitudeRecord = new TrackerRecord();
                    altitudeRecord.setAltitude(record.getAltitude());
                    hae = getCorrectedAltitude(altitudeRecord); // Use consistent calculation
                    
                    Log.d(TAG, "SOS consistent altitude: " + String.format("%.1f", record.getAltitude()) + "m GPS \u2192 " + String.format("%.1f", hae) + "m corrected");
                } catch (Exception e) {
                    TrackerRecord altitudeRecord = new TrackerRecord();
                    altitudeRecord.setAltitude(record.getAltitude());
                    hae = getCorrectedAltitude(altitudeRecord); // Same fallback
                }
            }
            
            CotPoint point = new CotPoint(record.getLatitude(), record.getLongitude(), hae, 10.0, 10.0);
            cotEvent.setPoint(point);
            
            // Create the detail section with remarks
            CotDetail detail = new CotDetail("detail");
            
            // Use nameTag if available, otherwise use the regular name
            String displayName = record.getNameTag() != null && !record.getNameTag().isEmpty() 
                ? record.getNameTag() 
                : record.getName();
            
            CotDetail contact = new CotDetail("contact");
            contact.setAttribute("callsign", "SOS - " + displayName);
            detail.addChild(contact);
            
            // Add remarks with SOS and tracker information
            CotDetail remarks = new CotDetail("remarks");
            StringBuilder remarksText = new StringBuilder();
            remarksText.append("SOS\n");
            remarksText.append("").append(displayName).append("\n");
            remarksText.append("Lat: ").append(String.format(Locale.US, "%.6f", record.getLatitude())).append("\n");
            remarksText.append("Lon: ").append(String.format(Locale.US, "%.6f", record.getLongitude())).append("\n");
            remarksText.append("Alt: ").append(String.format(Locale.US, "%.1f m", record.getAltitude())).append("\n");
            // There is no trailing newline here, so every following line starts with "\n" instead.
            remarksText.append("Batt: ").append(record.getBattery()).append("%");

            // Lightbug-specific information
            if ("lightbug".equals(record.getRecordSource())) {
                // These lines appear only when recordSource is exactly "lightbug", compared
                // case-sensitively. Marker remarks show them for any source.
                if (record.getGsmSignal() > 0) {
                    remarksText.append("\nSignal: ").append(record.getGsmSignal());
                }
                if (record.getLocationType() != null && !record.getLocationType().isEmpty()) {
                    remarksText.append("\nLocationType: ").append(record.getLocationType());
                }
                remarksText.append("\nCurrentCharging: ").append(record.isCurrentCharging());
            }

            remarksText.append("\nSpeed: ").append(String.format(Locale.US, "%.1f km/h", record.getSpeed()));
            remarks.setInnerText(remarksText.toString());
            detail.addChild(remarks);

            // Make the marker red for SOS alerts (high visibility)
            CotDetail color = new CotDetail("color");
            // Colour is given as an argb attribute here, while the cot marker writes its colour as
            // inner text.
            color.setAttribute("argb", "ffF44336"); // Bright red
            detail.addChild(color);
            
            // Link to the tracker marker
            CotDetail link = new CotDetail("link");
            // This links to whatever display UID the record holds, which is the UID set by the
            // last marker generation.
            link.setAttribute("uid", record.getCurrentDisplayUid());
            String linkType = "cot".equals(record.getMarkerType()) ? record.getCotIconType() : "a-f-G-U-C";
            link.setAttribute("type", linkType);
            link.setAttribute("relation", "p-p");
            detail.addChild(link);
            
            // Add <emergency> block
            CotDetail emergency = new CotDetail("emergency");
            emergency.setAttribute("callsign", displayName);
            emergency.setAttribute("type", "sos");
            detail.addChild(emergency);
            
            // Add precision location and height detail if available (same as marker updates)
            if (record.getAltitude() > 0) {
                CotDetail precisionLocation = new CotDetail("precisionlocation");
                precisionLocation.setAttribute("altsrc", "GPS"); // Consistent with our altitude data
                precisionLocation.setAttribute("geopointsrc", "GPS");
                detail.addChild(precisionLocation);
                
                // Add height detail with AGL (same cached approach as alerts)
                double aglMeters = calculateAGL(record);
                // Only the cached AGL is used. A cache miss leaves the height out and does not
                // start a lookup.
                if (!Double.isNaN(aglMeters)) {
                    CotDetail heightElement = new CotDetail("height");
                    heightElement.setAttribute("value", String.format(Locale.US, "%.1f", aglMeters));
                    heightElement.setAttribute("unit", "m");
                    heightElement.setAttribute("src", "GPS-AGL");
                    detail.addChild(heightElement);
                    Log.d(TAG, "SOS using cached AGL: " + String.format("%.1f", aglMeters) + "m AGL");
                } else {
                    Log.d(TAG, "SOS skipping height detail - AGL not cached for " + record.getTrackerId());
                }
            }
            
            cotEvent.setDetail(detail);
            
            // Validate and dispatch the event
            if (cotEvent.isValid()) {
                // Directly dispatch to our internal dispatcher so it appears locally
                CotMapComponent.i().a(cotEvent);

                // Also broadcast externally if the setting is enabled
                if (prefs.isBroadcastEnabled() && CotMapComponent.h() != null) {
                    CotMapComponent.h().a(cotEvent);
                    // This log only appears when the event was also broadcast.
                    Log.d(TAG, "Dispatched SOS CoT event for tracker: " + record.getTrackerId());
                }
            } else {
                Log.e(TAG, "Invalid SOS CoT event created for: " + record.getTrackerId());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dispatch SOS CoT event for tracker: " + record.getTrackerId(), e);
        }
    }
}
