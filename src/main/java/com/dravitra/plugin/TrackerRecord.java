/*
 * Holds everything known about one tracker as plain mutable fields with getters and setters, so
 * each component can fill in what it has and leave the rest at their defaults. Several defaults
 * act as "no value" markers that readers must check for: markerType starts as "virtual", agl as
 * NaN, battery as -1 and temperature as null. Two derived views build on these fields:
 * getUidForType appends a display type to trackerId to make a marker UID, and getTagsAsList
 * flattens the tag fields and the extra attributes into "key:value" strings. No method is
 * synchronised.
 */
package com.dravitra.plugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data of one tracker, as passed between the API client, the network discovery, the database,
 * the map markers and the list views. trackerId is the key everywhere.
 */
public class TrackerRecord {

    // Identity / naming
    private String trackerId;
    private String name;
    private String nameTag;
    private String roleTag;
    /**
     * Holds a colour name: TrackerAdapter's dialog stores the spinner's choice from
     * ColorUtils.getAllColorNames here and matches it back ignoring case, and setColor writes this
     * same field.
     */
    private String colorTag;
    // "cot" or "virtual". CotUtils treats a missing value as "virtual", which is the default.
    private String markerType = "virtual";
    private String cotIconType;
    private String serial;
    private String hwId;
    private String numericId;
    private String modelTag;
    private String trackerType;
    private String version;
    /**
     * TrackerAdapter opens the Traccar details dialog only when this equals "traccar" exactly,
     * case included; any other value, null too, gets the generic tag dialog.
     */
    private String recordSource;
    private boolean networkDiscovered;
    private String currentDisplayUid;

    // Position / motion
    private double latitude;
    private double longitude;
    private double altitude;
    private double speed;       // km/h
    private double heading;
    private double course;
    private double agl = Double.NaN; // NaN = no height above ground
    private double distance;    // metres from self
    private String address;
    private String locationType;

    // Sensors
    private int battery = -1;   // -1 = no reading
    private Integer averageCharge;
    private boolean currentCharging;
    private int gsmSignal;
    private Double temperature; // null = no reading
    private boolean sosActive;

    // Time
    private Date timestamp;
    /**
     * Kept as the text received, apart from timestamp; nothing in this class parses it or keeps
     * the two in step.
     */
    private String rawLastConnectionString;

    // Ordering / tags
    private int displayOrder;
    /**
     * getTagsAsList walks this map, so it must not be set to null; as a HashMap it yields its
     * entries in no fixed order.
     */
    private Map<String, String> additionalAttributes = new HashMap<>();

    /**
     * All fields start at the defaults above; trackerId stays null until it is set.
     */
    public TrackerRecord() {
    }

    public String getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameTag() {
        return nameTag;
    }

    public void setNameTag(String nameTag) {
        this.nameTag = nameTag;
    }

    public String getRoleTag() {
        return roleTag;
    }

    public void setRoleTag(String roleTag) {
        this.roleTag = roleTag;
    }

    public String getColorTag() {
        return colorTag;
    }

    public void setColorTag(String colorTag) {
        this.colorTag = colorTag;
    }

    /**
     * The colour under another name: sets the colour tag.
     */
    public void setColor(String color) {
        this.colorTag = color;
    }

    public String getMarkerType() {
        return markerType;
    }

    public void setMarkerType(String markerType) {
        this.markerType = markerType;
    }

    public String getCotIconType() {
        return cotIconType;
    }

    public void setCotIconType(String cotIconType) {
        this.cotIconType = cotIconType;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getHwId() {
        return hwId;
    }

    public void setHwId(String hwId) {
        this.hwId = hwId;
    }

    /**
     * The Traccar numeric device id, as text.
     */
    public String getNumericId() {
        return numericId;
    }

    public void setNumericId(String numericId) {
        this.numericId = numericId;
    }

    public String getModelTag() {
        return modelTag;
    }

    public void setModelTag(String modelTag) {
        this.modelTag = modelTag;
    }

    public String getTrackerType() {
        return trackerType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRecordSource() {
        return recordSource;
    }

    public void setRecordSource(String recordSource) {
        this.recordSource = recordSource;
    }

    public void setNetworkDiscovered(boolean networkDiscovered) {
        this.networkDiscovered = networkDiscovered;
    }

    public String getCurrentDisplayUid() {
        return currentDisplayUid;
    }

    public void setCurrentDisplayUid(String currentDisplayUid) {
        this.currentDisplayUid = currentDisplayUid;
    }

    /**
     * The marker UID for a display type, e.g. "abc.cot" or "abc.virtual".
     */
    public String getUidForType(String type) {
        // String concatenation turns a null trackerId into the text "null", so a record without an
        // id still gets a UID such as "null.virtual".
        return trackerId + "." + type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public double getCourse() {
        return course;
    }

    public void setCourse(double course) {
        this.course = course;
    }

    /**
     * NaN marks no reading; test it with Double.isNaN, because NaN compares unequal even to
     * itself, so agl == Double.NaN is always false.
     */
    public double getAgl() {
        return agl;
    }

    public void setAgl(double agl) {
        this.agl = agl;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public Integer getAverageCharge() {
        return averageCharge;
    }

    public boolean isCurrentCharging() {
        return currentCharging;
    }

    public void setCurrentCharging(boolean currentCharging) {
        this.currentCharging = currentCharging;
    }

    public int getGsmSignal() {
        return gsmSignal;
    }

    public void setGsmSignal(int gsmSignal) {
        this.gsmSignal = gsmSignal;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public boolean isSosActive() {
        return sosActive;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Sets the timestamp from epoch milliseconds.
     */
    public void setTimestamp(long timestampMillis) {
        // Wraps the millis in a new Date, so 2000L is two seconds after the epoch; unlike the Date
        // overload it can never leave the timestamp null.
        this.timestamp = new Date(timestampMillis);
    }

    /**
     * The time last seen: the timestamp.
     */
    public Date getLastSeenDate() {
        // Returns the stored Date object itself, so it is null when no timestamp was set, and a
        // caller that mutates it changes this record.
        return timestamp;
    }

    /**
     * The timestamp for display ("MM/dd HH:mm:ss"), or "--" when there is none.
     */
    public String getFormattedTime() {
        // A missing timestamp prints as the same "--" that rows use for a missing battery.
        if (timestamp == null) {
            return "--";
        }
        // A new formatter on each call, in the device's default time zone; the pattern has no
        // year, so the same day and time in different years print alike.
        return new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(timestamp);
    }

    public String getRawLastConnectionString() {
        return rawLastConnectionString;
    }

    public void setRawLastConnectionString(String rawLastConnectionString) {
        this.rawLastConnectionString = rawLastConnectionString;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * The live attribute map; callers put into it directly.
     */
    public Map<String, String> getAdditionalAttributes() {
        return additionalAttributes;
    }

    public void setAdditionalAttributes(Map<String, String> additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    /**
     * The tags as "key:value" strings: the tag fields that are set (name, role, color,
     * markerType, cotIconType), then each additional attribute.
     */
    public List<String> getTagsAsList() {
        // The named tags come in a fixed order, then the map's own order; only null fields are
        // skipped, so an empty nameTag still gives "name:". Example: nameTag "Nova" plus attribute
        // Team=Red gives name:Nova, markerType:virtual, Team:Red.
        List<String> tags = new ArrayList<>();
        if (nameTag != null) tags.add("name:" + nameTag);
        if (roleTag != null) tags.add("role:" + roleTag);
        if (colorTag != null) tags.add("color:" + colorTag);
        // markerType defaults to "virtual", so even a fresh record yields one tag,
        // "markerType:virtual", unless the field is set to null.
        if (markerType != null) tags.add("markerType:" + markerType);
        if (cotIconType != null) tags.add("cotIconType:" + cotIconType);
        for (Map.Entry<String, String> entry : additionalAttributes.entrySet()) {
            // Keys and values are joined as they are, with no escaping, so a colon inside either
            // stays in the string.
            tags.add(entry.getKey() + ":" + entry.getValue());
        }
        return tags;
    }
}
