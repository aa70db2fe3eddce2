/*
 * Holds one immutable drone sighting (identifiers, type, signal strength, frequency, position and
 * time) and formats its time for display. Equality and hashing use only droneId and timestamp, so
 * two records of the same drone at the same instant match even when signal or position differ.
 */
package com.dravitra.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a drone detection record.
 */
public class DetectionRecord {
    private final String droneId;
    private final String deviceId;
    private final String droneType;
    private final int rssi;
    private final int frequency;
    private final double latitude;
    private final double longitude;
    private final Date timestamp;

    // Date formatters for display
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Both formatters are shared by every instance and take the default locale when the class
     * loads; the time format prints a value such as 14:05:09.
     */
    private static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());

    public DetectionRecord(String droneId, String deviceId, String droneType,
            int rssi, int frequency, double latitude, double longitude, Date timestamp) {
        this.droneId = droneId;
        this.deviceId = deviceId;
        this.droneType = droneType;
        this.rssi = rssi;
        this.frequency = frequency;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    public String getDroneId() {
        return droneId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDroneType() {
        return droneType;
    }

    public int getRssi() {
        return rssi;
    }

    public int getFrequency() {
        return frequency;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the time portion of the timestamp for display.
     */
    public String getFormattedTime() {
        // Needs a non-null timestamp; the text follows the formatter's time zone, so the same Date
        // can print differently on devices set to different zones.
        return TIME_FORMAT.format(timestamp);
    }

    /**
     * Returns the full formatted date/time for display.
     */
    public String getFullFormattedTime() {
        return FULL_DATE_FORMAT.format(timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DetectionRecord that = (DetectionRecord) o;

        // droneId and timestamp are dereferenced here and in hashCode, so records must be built
        // with non-null values for both.
        if (!droneId.equals(that.droneId))
            return false;
        return timestamp.equals(that.timestamp);
    }

    @Override
    public int hashCode() {
        int result = droneId.hashCode();
        // Combines the same two fields equals compares, with the usual 31 multiplier, so equal
        // records give equal hashes.
        result = 31 * result + timestamp.hashCode();
        return result;
    }
}
