/*
 * Reads devices and their latest positions from a Traccar server over its REST API, turns them
 * into TrackerRecord objects with reverse-geocoded addresses, and writes device and
 * computed-attribute changes back with PUT requests. setCredentials must run first, because its
 * mode flag picks Bearer or Basic auth for every request that follows. Reads go through
 * performApiCall, which joins the base URL and endpoint, sends a GET and throws on any non-200
 * status. The PUT methods build their own connections with the same URL joining and auth header. A
 * caller-supplied map of tracker id to "lat,lon" text is carried across calls to decide whether to
 * run geocoding again.
 */
package com.dravitra.plugin.api;

import android.util.Base64;
import android.util.Log;

import com.dravitra.plugin.TrackerRecord;
import com.dravitra.plugin.util.AddressFormatter;
import com.dravitra.plugin.util.BatteryUtils;
import com.dravitra.plugin.util.GeocodingClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client that fetches device and position data from a Traccar server via REST API.
 */
public class TraccarApiClient {
    private static final String TAG = "TraccarApiClient";
    /**
     * Server root, with or without a trailing slash; every request builder adds one when it is
     * missing before appending the endpoint path.
     */
    private String baseUrl;
    /**
     * Bearer token; set and read only when isLegacy is false.
     */
    private String token;
    /**
     * Basic-auth user name; set and used only in legacy mode.
     */
    private String username;
    /**
     * Basic-auth password, paired with username only in legacy mode.
     */
    private String password;
    /**
     * Picks the auth scheme for every request and decides which credential getDeviceIds and
     * getDevices require before contacting the server; the default false means Bearer.
     */
    private boolean isLegacy = false;
    private final Map<String, String> lastKnownCoordinates;

    /**
     * Constructs a new Traccar API client.
     */
    public TraccarApiClient() {
        this.lastKnownCoordinates = new HashMap<>();
    }

    /**
     * Sets the Traccar server base URL and authentication credentials.
     * For modern Token-based auth, the username parameter carries the token.
     * For Legacy Basic auth, sets username/password.
     *
     * @param baseUrl   the base URL of the Traccar server
     * @param username  the token or username
     * @param password  the password or nothing
     */
    public void setCredentials(String baseUrl, String username, String password, boolean isLegacy) {
        // The credential set that the chosen mode does not use keeps its old value, so switching
        // from legacy to token mode leaves the old username and password in the fields; they are
        // ignored because every request branches on isLegacy.
        this.baseUrl = baseUrl;
        this.isLegacy = isLegacy;
        
        if (isLegacy) {
            this.username = username;
            this.password = password;
        } else { // modern bearer token
            this.token = username; // the token is passed in the username parameter
        }
    }

    /**
     * Gets the list of unique IDs of all enabled devices from Traccar.
     *
     * @return A list of device unique IDs
     */
    public List<String> getDeviceIds() {
        // Configuration is checked before any network call, and each failed check returns a fresh
        // empty list instead of throwing, so only the log shows a missing setting apart from a
        // server with no enabled devices.
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.e(TAG, "Traccar API URL is not set.");
            return new ArrayList<>();
        }
        if (!isLegacy && (token == null || token.isEmpty())) {
            Log.e(TAG, "Traccar API token is not set for non-legacy mode.");
            return new ArrayList<>();
        }
        if (isLegacy && (username == null || username.isEmpty())) {
            Log.e(TAG, "Traccar API username is not set for legacy mode.");
            return new ArrayList<>();
        }

        // Any network, HTTP status or JSON error from here on is caught below and also yields an
        // empty list.
        try {
            // fetch Device Information
            String devicesResponse = performApiCall("/api/devices");
            JSONArray devicesArray = new JSONArray(devicesResponse);

            List<String> deviceIds = new ArrayList<>();

            for (int i = 0; i < devicesArray.length(); i++) {
                JSONObject deviceObj = devicesArray.getJSONObject(i);

                // Skip disabled devices
                if (deviceObj.has("disabled") && deviceObj.getBoolean("disabled")) {
                    // A device counts as disabled only when the key is present and true; a missing
                    // key means enabled.
                    continue;
                }

                // Devices without a uniqueId are left out of the result rather than failing the
                // whole list.
                if (deviceObj.has("uniqueId")) {
                    deviceIds.add(deviceObj.getString("uniqueId"));
                }
            }

            Log.d(TAG, "Found " + deviceIds.size() + " enabled Traccar devices");
            return deviceIds;

        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch Traccar device list", e);
            return new ArrayList<>();
        }
    }

    /**
     * Processes a single Traccar device by its unique ID.
     *
     * @param deviceUniqueId The unique ID of the device to process
     * @param lastKnownCoordinates Map of tracker ID to last known coordinates for geocoding
     * @return A TrackerRecord for the device, or null if not found or disabled
     */
    public TrackerRecord processIndividualDevice(String deviceUniqueId, Map<String, String> lastKnownCoordinates) {
        // Unlike getDevices, this method does not check baseUrl or credentials first; a missing
        // base URL makes performApiCall throw, and the catch at the end turns that into a null
        // result. Each call costs two requests: the full device list, then the positions for the
        // matched numeric id.
        try {
            // Fetch all devices to find the specific one
            String devicesResponse = performApiCall("/api/devices");
            JSONArray devicesArray = new JSONArray(devicesResponse);

            JSONObject targetDevice = null;
            long deviceId = -1;

            // Find the specific device by uniqueId
            for (int i = 0; i < devicesArray.length(); i++) {
                JSONObject deviceObj = devicesArray.getJSONObject(i);
                // Matches uniqueId exactly and stops at the first hit; the numeric id found here,
                // not the uniqueId, is what the positions endpoint takes.
                if (deviceObj.has("uniqueId") && deviceObj.getString("uniqueId").equals(deviceUniqueId)) {
                    targetDevice = deviceObj;
                    deviceId = deviceObj.getLong("id");
                    break;
                }
            }

            if (targetDevice == null) {
                Log.w(TAG, "Device not found: " + deviceUniqueId);
                return null;
            }

            // Skip disabled devices
            if (targetDevice.has("disabled") && targetDevice.getBoolean("disabled")) {
                Log.d(TAG, "Skipping disabled Traccar device: " + deviceUniqueId);
                return null;
            }

            // Fetch position for this specific device
            String positionsResponse = performApiCall("/api/positions?deviceId=" + deviceId);
            JSONArray positionsArray = new JSONArray(positionsResponse);

            JSONObject targetPosition = null;
            // Only the first element of the positions array is used. An empty array leaves
            // targetPosition null, and the record is then returned with device data only: no
            // coordinates, address or battery reading.
            if (positionsArray.length() > 0) {
                targetPosition = positionsArray.getJSONObject(0);
            }

            TrackerRecord record = new TrackerRecord();
            // uniqueId fills the tracker id, hardware id and serial alike; the tracker id is also
            // the key into lastKnownCoordinates below.
            record.setTrackerId(targetDevice.getString("uniqueId"));
            record.setHwId(targetDevice.getString("uniqueId"));
            record.setSerial(targetDevice.getString("uniqueId"));
            record.setNumericId(String.valueOf(targetDevice.getLong("id")));
            
            if (targetDevice.has("name")) {
                record.setName(targetDevice.getString("name"));
                record.setNameTag(targetDevice.getString("name"));
            }
            // isNull catches a JSON null, and the equalsIgnoreCase check also drops a model stored
            // as the literal text null, so the model tag stays unset in both cases.
            if (targetDevice.has("model") && !targetDevice.isNull("model")) {
                String modelStr = targetDevice.getString("model");
                if (!modelStr.equalsIgnoreCase("null")) {
                    record.setModelTag(modelStr);
                }
            }
            record.setRecordSource("traccar");

            // Extract attributes
            if (targetDevice.has("attributes")) {
                JSONObject attributes = targetDevice.getJSONObject("attributes");
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns non-string values such as numbers or booleans into their
                    // text form, so every attribute ends up stored as a string.
                    String value = attributes.optString(key, "");

                    // Keys are matched after lowercasing with Locale.US, so markerType, MARKERTYPE
                    // and markertype all reach the same setter. A name attribute is applied after
                    // the device name was copied, so it replaces only the name tag: a device named
                    // Truck with attribute name Alpha keeps name Truck and gets name tag Alpha.
                    // Keys with no case here go to the additional attributes under their original
                    // spelling.
                    switch (key.toLowerCase(Locale.US)) {
                        case "role":
                            record.setRoleTag(value);
                            break;
                        case "color":
                            record.setColorTag(value);
                            break;
                        case "markertype":
                            record.setMarkerType(value);
                            break;
                        case "coticontype":
                            record.setCotIconType(value);
                            break;
                        case "name":
                            record.setNameTag(value);
                            break;
                        case "alive":
                            // ignored
                            break;
                        default:
                            record.getAdditionalAttributes().put(key, value);
                            break;
                    }
                }
            }

            // Parse device lastUpdate as fallback timestamp
            if (targetDevice.has("lastUpdate")) {
                String lastUpdateString = targetDevice.getString("lastUpdate");
                try {
                    // The pattern needs a dot, three fraction digits and an offset such as Z or
                    // +02:00. A value without milliseconds fails to parse, is logged, and leaves
                    // the timestamp unset unless fixTime supplies one.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
                    Date lastUpdateDate = sdf.parse(lastUpdateString);
                    record.setTimestamp(lastUpdateDate);
                    record.setRawLastConnectionString(lastUpdateString);
                } catch (ParseException e) {
                    Log.e(TAG, "Could not parse Traccar lastUpdate: " + lastUpdateString, e);
                }
            }

            // Set before the position is read, so a position without a battery attribute leaves
            // this marker in place.
            record.setBattery(-1); // Initialize to "Not available"

            if (targetPosition != null) {
                // Parse Position's fixTime
                if (targetPosition.has("fixTime")) {
                    // fixTime is parsed after lastUpdate and overwrites both the timestamp and the
                    // raw string when it parses, so lastUpdate survives only when fixTime is
                    // absent or malformed.
                    String fixTimeString = targetPosition.getString("fixTime");
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
                        Date fixTimeDate = sdf.parse(fixTimeString);
                        record.setTimestamp(fixTimeDate);
                        record.setRawLastConnectionString(fixTimeString);
                    } catch (ParseException e) {
                        Log.w(TAG, "Could not parse Traccar fixTime: " + fixTimeString, e);
                    }
                }
                
                // Latitude and longitude use getDouble, so a position lacking either throws and
                // the whole device yields null; altitude, speed and course fall back to 0.0.
                record.setLatitude(targetPosition.getDouble("latitude"));
                record.setLongitude(targetPosition.getDouble("longitude"));
                record.setAltitude(targetPosition.optDouble("altitude", 0.0));
                record.setSpeed(targetPosition.optDouble("speed", 0.0));
                record.setCourse(targetPosition.optDouble("course", 0.0));

                if (targetPosition.has("attributes")) {
                    JSONObject attributes = targetPosition.getJSONObject("attributes");
                    if (attributes.has("battery")) {
                        // The battery attribute is read as a voltage and converted by
                        // BatteryUtils; a non-numeric value throws here and the device yields
                        // null.
                        double batteryVoltage = attributes.getDouble("battery");
                        record.setBattery(BatteryUtils.getBatteryPercentage(batteryVoltage));
                    }
                }

                // Geocode if coordinates changed or address is missing
                String newCoords = record.getLatitude() + "," + record.getLongitude();
                String existingAddress = record.getAddress();
                // newCoords joins the two doubles with a comma, so 48.5 and 2.25 give 48.5,2.25.
                // It is compared as text with the string stored under this tracker id, so the map
                // must hold values built the same way for a match.
                boolean coordsChanged = !newCoords.equals(lastKnownCoordinates.get(record.getTrackerId()));

                // Reverse geocoding is skipped when either coordinate is exactly 0, so a fix on
                // the equator or the prime meridian gets no address. Otherwise it runs when the
                // coordinate text differs from the stored string or the record has no address.
                if ((record.getLatitude() != 0 && record.getLongitude() != 0) && 
                    (coordsChanged || existingAddress == null || existingAddress.isEmpty())) {
                    // A new GeocodingClient is built for each geocode here, whereas getDevices
                    // shares one across all devices.
                    GeocodingClient geocodingClient = new GeocodingClient();
                    String rawAddress = geocodingClient.reverseGeocode(record.getLatitude(), record.getLongitude());
                    record.setAddress(AddressFormatter.formatAddress(rawAddress));
                    // The map is written only after a geocode, so the stored coordinates are the
                    // ones the last address lookup used for this tracker.
                    lastKnownCoordinates.put(record.getTrackerId(), newCoords);
                }
            }

            Log.d(TAG, "Processed individual Traccar device: " + deviceUniqueId);
            return record;

        } catch (Exception e) {
            Log.e(TAG, "Failed to process individual Traccar device: " + deviceUniqueId, e);
            return null;
        }
    }

    /**
     * Fetches device data from Traccar and converts to a list of {@link TrackerRecord}.
     * Uses the provided coordinates map to perform reverse geocoding when needed.
     *
     * @param lastKnownCoordinates map of tracker ID to last known coordinates for geocoding
     * @return list of TrackerRecord objects, or empty list if configuration is missing or request fails
     */
    public List<TrackerRecord> getDevices(Map<String, String> lastKnownCoordinates) {
        // Same configuration checks as getDeviceIds, each returning an empty list.
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.e(TAG, "Traccar API URL is not set.");
            return new ArrayList<>();
        }
        if (!isLegacy && (token == null || token.isEmpty())) {
            Log.e(TAG, "Traccar API token is not set for non-legacy mode.");
            return new ArrayList<>();
        }
        if (isLegacy && (username == null || username.isEmpty())) {
            Log.e(TAG, "Traccar API username is not set for legacy mode.");
            return new ArrayList<>();
        }

        // Two requests cover every device: one for all devices and one for all positions, joined
        // in memory by numeric device id instead of one positions request per device.
        try {
            // fetch Device Information
            String devicesResponse = performApiCall("/api/devices");
            JSONArray devicesArray = new JSONArray(devicesResponse);

            // fetch position Information
            String positionsResponse = performApiCall("/api/positions");
            JSONArray positionsArray = new JSONArray(positionsResponse);

            // One geocoding client is shared by every device in the loop.
            GeocodingClient geocodingClient = new GeocodingClient();

            // Map positions by deviceId for easy matching
            Map<Long, JSONObject> positionMap = new HashMap<>();
            // If the array holds several positions for one deviceId, the later entry replaces the
            // earlier one in the map.
            for (int i = 0; i < positionsArray.length(); i++) {
                JSONObject posObj = positionsArray.getJSONObject(i);
                long deviceId = posObj.getLong("deviceId");
                positionMap.put(deviceId, posObj);
            }

            List<TrackerRecord> trackerRecords = new ArrayList<>();

            for (int i = 0; i < devicesArray.length(); i++) {
                JSONObject deviceObj = devicesArray.getJSONObject(i);

                Log.d(TAG, "Processing Traccar Device JSON: " + deviceObj.toString());

                // skip disabled devices
                if (deviceObj.has("disabled") && deviceObj.getBoolean("disabled")) {
                    Log.d(TAG, "Skipping disabled Traccar device: " + deviceObj.optString("name"));
                    continue;
                }

                TrackerRecord record = new TrackerRecord();
                // Unlike processIndividualDevice, uniqueId and name are optional here, so a device
                // lacking uniqueId still yields a record, just without tracker id, hardware id or
                // serial.
                if (deviceObj.has("uniqueId")) {
                    record.setTrackerId(deviceObj.getString("uniqueId"));
                    record.setHwId(deviceObj.getString("uniqueId"));
                    record.setSerial(deviceObj.getString("uniqueId"));
                }
                if (deviceObj.has("id")) {
                    record.setNumericId(String.valueOf(deviceObj.getLong("id")));
                }
                if (deviceObj.has("name")) {
                    record.setName(deviceObj.getString("name"));
                    record.setNameTag(deviceObj.getString("name"));
                }
                if (deviceObj.has("model") && !deviceObj.isNull("model")) {
                    String modelStr = deviceObj.getString("model");
                    if (!modelStr.equalsIgnoreCase("null")) {
                        record.setModelTag(modelStr);
                    }
                }
                record.setRecordSource("traccar");

                // Extract attributes
                if (deviceObj.has("attributes")) {
                    // Same case-insensitive attribute mapping as in processIndividualDevice; an
                    // edit to one switch needs the matching edit in the other for both paths to
                    // build the same records.
                    JSONObject attrs = deviceObj.getJSONObject("attributes");
                    Iterator<String> keys = attrs.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String value = attrs.optString(key, "");
                        
                        switch (key.toLowerCase(Locale.US)) {
                            case "role":
                                record.setRoleTag(value);
                                break;
                            case "color":
                                record.setColorTag(value);
                                break;
                            case "markertype":
                                record.setMarkerType(value);
                                break;
                            case "coticontype":
                                record.setCotIconType(value);
                                break;
                            case "name":
                                record.setNameTag(value);
                                break;
                            case "alive":
                                // ignored
                                break;
                            default:
                                record.getAdditionalAttributes().put(key, value);
                                break;
                        }
                    }
                }

                // lastUpdate is the timestamp fallback for devices whose position is missing or
                // whose fixTime does not parse.
                if (deviceObj.has("lastUpdate")) {
                    String lastUpdateString = deviceObj.getString("lastUpdate");
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
                        Date lastUpdateDate = sdf.parse(lastUpdateString);
                        record.setTimestamp(lastUpdateDate);
                        record.setRawLastConnectionString(lastUpdateString);
                    } catch (ParseException e) {
                        Log.e(TAG, "Could not parse Traccar lastUpdate: " + lastUpdateString, e);
                    }
                }

                // Reset before the position lookup, so records with no position, or with no
                // battery attribute, report -1.
                record.setBattery(-1); // initialize to "Not available"

                // A device with no id makes getLong throw here; the outer catch then returns an
                // empty list for the whole call, not just without that device.
                JSONObject posObj = positionMap.get(deviceObj.getLong("id"));
                if (posObj != null) {
                    // As in processIndividualDevice, a parsed fixTime overrides the lastUpdate
                    // timestamp and raw string set above.
                    if (posObj.has("fixTime")) {
                        String fixTimeString = posObj.getString("fixTime");
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
                            Date fixTimeDate = sdf.parse(fixTimeString);
                            record.setTimestamp(fixTimeDate);
                            record.setRawLastConnectionString(fixTimeString);
                        } catch (ParseException e) {
                            Log.w(TAG, "Could not parse Traccar fixTime: " + fixTimeString + ", using lastUpdate as fallback.", e);
                        }
                    }

                    Log.d(TAG, "Found Position for device " + deviceObj.getLong("id") + ": " + posObj.toString());
                    // A position missing latitude or longitude throws here and, through the outer
                    // catch, also empties the whole result.
                    record.setLatitude(posObj.getDouble("latitude"));
                    record.setLongitude(posObj.getDouble("longitude"));
                    record.setAltitude(posObj.optDouble("altitude", 0.0));
                    record.setSpeed(posObj.optDouble("speed", 0.0));
                    record.setCourse(posObj.optDouble("course", 0.0));

                    // extract battery from attributes if available
                    if (posObj.has("attributes")) {
                        JSONObject attrs = posObj.getJSONObject("attributes");
                        // Only a present battery attribute replaces the -1 marker with the
                        // percentage from BatteryUtils.
                        if (attrs.has("battery")) {
                            double batteryVoltage = attrs.getDouble("battery");
                            record.setBattery(BatteryUtils.getBatteryPercentage(batteryVoltage));
                        }
                    }

                    // check if coordinates or address need update
                    String newCoords = record.getLatitude() + "," + record.getLongitude();
                    
                    String existingAddress = record.getAddress();
                    // Compared as text against the caller's map, so a tracker whose coordinates
                    // print identically counts as unmoved.
                    boolean coordsChanged = !newCoords.equals(lastKnownCoordinates.get(record.getTrackerId()));

                    // Same zero-coordinate and change-or-missing-address rule as in
                    // processIndividualDevice.
                    if ((record.getLatitude() != 0 && record.getLongitude() != 0) && (coordsChanged || existingAddress == null || existingAddress.isEmpty())) {
                        String rawAddress = geocodingClient.reverseGeocode(record.getLatitude(), record.getLongitude());
                        record.setAddress(AddressFormatter.formatAddress(rawAddress));
                        // Written back into the caller's map, so a later call with the same map
                        // skips geocoding for trackers whose coordinate text is unchanged and
                        // which already carry an address.
                        lastKnownCoordinates.put(record.getTrackerId(), newCoords);
                    }
                }

                trackerRecords.add(record);
            }

            return trackerRecords;

        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch or parse Traccar data", e);
            return new ArrayList<>();
        }
    }

    /**
     * Performs a GET API call to the Traccar server.
     * Sends a Bearer token, or Basic Authorization if using legacy credentials.
     *
     * @param endpoint the API endpoint to append to the base URL
     * @return the response body content as a string
     * @throws Exception if there is a network problem or a non-200 response
     */
    private String performApiCall(String endpoint) throws Exception {
        // Joins base and endpoint with exactly one slash: a base without a trailing slash gets
        // one, and a leading slash on the endpoint is dropped. A null baseUrl throws
        // NullPointerException here, which the callers' catch blocks treat like any other failure.
        String finalUrl = baseUrl;
        if (!finalUrl.endsWith("/")) {
            finalUrl += "/";
        }
        if (endpoint.startsWith("/")) {
            endpoint = endpoint.substring(1);
        }
        finalUrl += endpoint;

        URL url = new URL(finalUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        // Basic credentials are username:password in Base64; NO_WRAP keeps the encoded value on
        // one line so no line break ends up in the header. getBytes here uses the platform default
        // charset.
        if (isLegacy) {
            String credentials = username + ":" + password;
            String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + auth);
        } else {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.setRequestProperty("Accept", "application/json");

        // getResponseCode sends the request, so every header has to be set before this point.
        int responseCode = conn.getResponseCode();
        BufferedReader reader;
        StringBuilder response = new StringBuilder();

        // A 2xx body comes from the input stream and anything else from the error stream, so the
        // server's error text can go into the exception below.
        if (responseCode >= 200 && responseCode < 300) {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } else {
            reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
        }

        String inputLine;
        // Lines are appended without separators; JSON is unaffected, but line breaks inside an
        // error body are lost.
        while ((inputLine = reader.readLine()) != null) {
            response.append(inputLine);
        }
        reader.close();

        // Only exactly 200 counts as success, so another 2xx status such as 204 is read and then
        // still thrown as a failure.
        if (responseCode != 200) {
            String errorMessage = "URL: " + url + ", Response Code: " + responseCode + ", Response: " + response.toString();
            Log.e(TAG, "Traccar API call failed. " + errorMessage);
            throw new Exception("GET request not worked. " + errorMessage);
        }

        return response.toString();
    }

    /**
     * Posts an update to a device on the Traccar server via PUT request.
     * Uses Bearer token auth if modern mode, or Basic authentication if legacy mode.
     *
     * @param deviceId   the numeric Traccar device ID
     * @param name       the new device name
     * @param model      the new device model
     * @param attributes a JSONObject containing custom attributes
     * @return true if successful, false otherwise
     * @throws Exception if a JSON parsing or network problem occurs
     */
    public boolean updateDevice(long deviceId, String name, String model, JSONObject attributes) throws Exception {
        // Read-modify-write: the current device is fetched first so the PUT carries every existing
        // field, such as id and uniqueId, with only name, model and attributes replaced. The GET
        // goes through performApiCall and throws on a non-200 status before any PUT is sent.
        String endpoint = "/api/devices/" + deviceId;
        
        // fetch the existing device first
        String getResponse = performApiCall(endpoint);
        JSONObject deviceObj = new JSONObject(getResponse);
        
        deviceObj.put("name", name);
        deviceObj.put("model", model);
        // The whole attributes object is replaced rather than merged key by key, so callers must
        // pass the full set they want kept.
        deviceObj.put("attributes", attributes);

        // The URL joining and auth header below repeat performApiCall's rules, since that helper
        // only issues GET requests.
        String finalUrl = baseUrl;
        if (!finalUrl.endsWith("/")) {
            finalUrl += "/";
        }
        if (endpoint.startsWith("/")) {
            endpoint = endpoint.substring(1);
        }
        finalUrl += endpoint;

        URL url = new URL(finalUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");

        if (isLegacy) {
            String credentials = username + ":" + password;
            String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + auth);
        } else {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }

        // setDoOutput must be true before getOutputStream so the JSON body can be written;
        // try-with-resources closes the stream before the response code is read.
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            // The body is encoded explicitly as UTF-8, whereas the Basic credentials above use the
            // platform default charset.
            byte[] input = deviceObj.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        int responseCode = conn.getResponseCode();
        // Success means exactly 200. Any other status is logged with the sent payload and the
        // server's error text, and the method returns false rather than throwing; network and
        // stream errors still propagate as exceptions.
        if (responseCode == 200) {
            Log.d(TAG, "Successfully updated device: " + deviceId);
            return true;
        } else {
            String errorMessage = "URL: " + url + ", Response Code: " + responseCode + ", Payload: " + deviceObj.toString();
            Log.e(TAG, "Failed to update device. " + errorMessage);
            
            StringBuilder errorResponse = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getErrorStream(), "utf-8"))) {
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    errorResponse.append(responseLine.trim());
                }
                Log.e(TAG, "Error response: " + errorResponse.toString());
            }
            
            return false;
        }
    }

    /**
     * Fetches the list of all computed attributes from the Traccar server.
     *
     * @return JSONArray containing all computed attributes
     * @throws Exception if a network or JSON parsing error occurs
     */
    public JSONArray getComputedAttributes() throws Exception {
        // Errors are not caught here: a non-200 status or bad JSON propagates to the caller,
        // unlike the device listing methods.
        String response = performApiCall("/api/attributes/computed");
        return new JSONArray(response);
    }

    /**
     * Overwrites an existing computed attribute.
     *
     * @param id        the computed attribute ID
     * @param attribute the new computed attribute object
     * @return true if successful, false otherwise
     * @throws Exception if a network error occurs
     */
    public boolean updateComputedAttribute(long id, JSONObject attribute) throws Exception {
        // No GET precedes this PUT, so the attribute object is sent exactly as given and must
        // already hold every field the server needs; id only selects the URL path.
        String endpoint = "/api/attributes/computed/" + id;
        String finalUrl = baseUrl;
        if (!finalUrl.endsWith("/")) {
            finalUrl += "/";
        }
        if (endpoint.startsWith("/")) {
            endpoint = endpoint.substring(1);
        }
        finalUrl += endpoint;

        URL url = new URL(finalUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");

        if (isLegacy) {
            String credentials = username + ":" + password;
            String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + auth);
        } else {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }

        // Same output handling as updateDevice: the body is written and its stream closed before
        // getResponseCode sends the request.
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = attribute.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        int responseCode = conn.getResponseCode();
        // A 200 returns true; any other status logs the payload and the error body and returns
        // false.
        if (responseCode == 200) {
            Log.d(TAG, "Successfully updated computed attribute for device: " + id);
            return true;
        } else {
            String errorMessage = "URL: " + url + ", Response Code: " + responseCode + ", Payload: " + attribute.toString();
            Log.e(TAG, "Failed to update computed attribute. " + errorMessage);
            
            StringBuilder errorResponse = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getErrorStream(), "utf-8"))) {
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    errorResponse.append(responseLine.trim());
                }
                Log.e(TAG, "Error response: " + errorResponse.toString());
            }
            
            return false;
        }
    }
}
