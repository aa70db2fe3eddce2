/*
 * Holds one device configuration record as Gson maps it from and to JSON. Each private field is
 * bound to a JSON key by its @SerializedName annotation. The public getters and setters read and
 * replace those fields with no checks or conversion. Every field uses a wrapper or reference type,
 * so a key missing from the JSON leaves null rather than zero or false. Nested data arrives as a
 * list of ReasonsToWake objects and an untyped list.
 */
package com.dravitra.plugin.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field null. Gson fills
 * the private fields directly by reflection, so the setters are not called during parsing, and any
 * logic added to them would not run for parsed data.
 */
public class DeviceConfig {
    /**
     * Here and for several other fields ("otaFW", "interval", "modified", "receivedAt", "id",
     * "timed", "reset") the JSON key differs from the field name. Renaming the field is harmless,
     * but changing the annotation value changes which JSON key is read and written.
     */
    @SerializedName("currentFW")
    private String currentFirmware;

    @SerializedName("otaFW")
    private String otaFirmware;

    @SerializedName("interval")
    private Integer updateIntervalSeconds;

    @SerializedName("sleepInterval")
    private Integer sleepIntervalSeconds;

    @SerializedName("gpsTimeout")
    private Integer gpsTimeoutSeconds;

    @SerializedName("transmitTimeout")
    private Integer transmitTimeoutSeconds;

    @SerializedName("gpsStabilize")
    private Integer gpsStabilizeSeconds;

    @SerializedName("gpsCheckInterval")
    private Integer gpsCheckIntervalSeconds;

    @SerializedName("stopTimeout")
    private Integer stopTimeoutSeconds;

    /**
     * Both timestamps stay as the raw JSON strings; nothing here parses or checks their format.
     */
    @SerializedName("modified")
    private String lastModified;

    @SerializedName("receivedAt")
    private String lastReceivedAt;

    @SerializedName("homeWifiNetwork")
    private String homeWifiNetwork;

    @SerializedName("wakeAction")
    private String wakeAction;

    @SerializedName("alertAction")
    private String alertAction;

    @SerializedName("id")
    private Long configId;

    @SerializedName("deviceId")
    private Long deviceId;

    @SerializedName("packing")
    private Integer packing;

    @SerializedName("movementSensitivity")
    private Integer movementSensitivity;

    @SerializedName("debounce")
    private Integer debounce;

    @SerializedName("movementSensitivity2")
    private Integer movementSensitivity2;

    @SerializedName("behavior")
    private Integer behavior;

    @SerializedName("modeControl")
    private Integer modeControl;

    @SerializedName("modeControl2")
    private Integer modeControl2;

    @SerializedName("tolerancePercentage")
    private Integer tolerancePercentage;

    /**
     * Null when the key is absent, while an empty JSON array gives an empty list, so callers must
     * check for both.
     */
    @SerializedName("reasonsToWake")
    private List<ReasonsToWake> reasonsToWake;

    /**
     * The elements are untyped. With Gson's default handling, a JSON object element arrives as a
     * Map and a JSON number as a Double, so readers must cast and check each element.
     */
    @SerializedName("timed")
    private List<Object> timedActions;

    /**
     * Using Boolean keeps an absent key distinct from false. Unboxing a null from getForceFw
     * inside a condition throws NullPointerException.
     */
    @SerializedName("forceFw")
    private Boolean forceFw;

    /**
     * This key spelling must match the JSON exactly, because Gson matches names as written.
     * Correcting the spelling here alone would stop the value from being read.
     */
    @SerializedName("updateAvailibility")
    private Integer updateAvailibility;

    @SerializedName("reset")
    private Integer resetValue;

    @SerializedName("flashTryCount")
    private Integer flashTryCount;

    @SerializedName("command")
    private Integer command;

    @SerializedName("safeZoneId")
    private Long safeZoneId;

    // Getters
    public String getCurrentFirmware() { return currentFirmware; }
    public String getOtaFirmware() { return otaFirmware; }
    /**
     * Integer getters return null when the key was absent. Assigning that result to an int unboxes
     * it and throws NullPointerException, so callers that need a number must check for null or
     * supply a default.
     */
    public Integer getUpdateIntervalSeconds() { return updateIntervalSeconds; }
    public Integer getSleepIntervalSeconds() { return sleepIntervalSeconds; }
    public Integer getGpsTimeoutSeconds() { return gpsTimeoutSeconds; }
    public Integer getTransmitTimeoutSeconds() { return transmitTimeoutSeconds; }
    public Integer getGpsStabilizeSeconds() { return gpsStabilizeSeconds; }
    public Integer getGpsCheckIntervalSeconds() { return gpsCheckIntervalSeconds; }
    public Integer getStopTimeoutSeconds() { return stopTimeoutSeconds; }
    public String getLastModified() { return lastModified; }
    public String getLastReceivedAt() { return lastReceivedAt; }
    public String getHomeWifiNetwork() { return homeWifiNetwork; }
    public String getWakeAction() { return wakeAction; }
    public String getAlertAction() { return alertAction; }
    public Long getConfigId() { return configId; }
    public Long getDeviceId() { return deviceId; }
    public Integer getPacking() { return packing; }
    public Integer getMovementSensitivity() { return movementSensitivity; }
    public Integer getDebounce() { return debounce; }
    public Integer getMovementSensitivity2() { return movementSensitivity2; }
    public Integer getBehavior() { return behavior; }
    public Integer getModeControl() { return modeControl; }
    public Integer getModeControl2() { return modeControl2; }
    public Integer getTolerancePercentage() { return tolerancePercentage; }
    public List<ReasonsToWake> getReasonsToWake() { return reasonsToWake; }
    public List<Object> getTimedActions() { return timedActions; }
    public Boolean getForceFw() { return forceFw; }
    public Integer getUpdateAvailibility() { return updateAvailibility; }
    public Integer getResetValue() { return resetValue; }
    public Integer getFlashTryCount() { return flashTryCount; }
    public Integer getCommand() { return command; }
    public Long getSafeZoneId() { return safeZoneId; }

    // Setters
    public void setCurrentFirmware(String currentFirmware) { this.currentFirmware = currentFirmware; }
    /**
     * Setters store the given value as is, including null, with no range or format check. A
     * changed value reaches JSON only when this object is serialized again.
     */
    public void setOtaFirmware(String otaFirmware) { this.otaFirmware = otaFirmware; }
    public void setUpdateIntervalSeconds(Integer updateIntervalSeconds) { this.updateIntervalSeconds = updateIntervalSeconds; }
    public void setSleepIntervalSeconds(Integer sleepIntervalSeconds) { this.sleepIntervalSeconds = sleepIntervalSeconds; }
    public void setPacking(Integer packing) { this.packing = packing; }
    public void setMovementSensitivity(Integer movementSensitivity) { this.movementSensitivity = movementSensitivity; }
    public void setDebounce(Integer debounce) { this.debounce = debounce; }
    public void setMovementSensitivity2(Integer movementSensitivity2) { this.movementSensitivity2 = movementSensitivity2; }
    public void setBehavior(Integer behavior) { this.behavior = behavior; }
    public void setGpsTimeoutSeconds(Integer gpsTimeoutSeconds) { this.gpsTimeoutSeconds = gpsTimeoutSeconds; }
    public void setTransmitTimeoutSeconds(Integer transmitTimeoutSeconds) { this.transmitTimeoutSeconds = transmitTimeoutSeconds; }
    public void setGpsStabilizeSeconds(Integer gpsStabilizeSeconds) { this.gpsStabilizeSeconds = gpsStabilizeSeconds; }
    public void setGpsCheckIntervalSeconds(Integer gpsCheckIntervalSeconds) { this.gpsCheckIntervalSeconds = gpsCheckIntervalSeconds; }
    public void setStopTimeoutSeconds(Integer stopTimeoutSeconds) { this.stopTimeoutSeconds = stopTimeoutSeconds; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public void setLastReceivedAt(String lastReceivedAt) { this.lastReceivedAt = lastReceivedAt; }
    public void setHomeWifiNetwork(String homeWifiNetwork) { this.homeWifiNetwork = homeWifiNetwork; }
    public void setWakeAction(String wakeAction) { this.wakeAction = wakeAction; }
    public void setAlertAction(String alertAction) { this.alertAction = alertAction; }
    public void setConfigId(Long configId) { this.configId = configId; }
    public void setDeviceId(Long deviceId) { this.deviceId = deviceId; }
    public void setModeControl(Integer modeControl) { this.modeControl = modeControl; }
    public void setModeControl2(Integer modeControl2) { this.modeControl2 = modeControl2; }
    public void setTolerancePercentage(Integer tolerancePercentage) { this.tolerancePercentage = tolerancePercentage; }
    /**
     * Stores the caller's list itself rather than a copy, so later edits to that list show up
     * here.
     */
    public void setReasonsToWake(List<ReasonsToWake> reasonsToWake) { this.reasonsToWake = reasonsToWake; }
    public void setTimedActions(List<Object> timedActions) { this.timedActions = timedActions; }
    public void setForceFw(Boolean forceFw) { this.forceFw = forceFw; }
    public void setUpdateAvailibility(Integer updateAvailibility) { this.updateAvailibility = updateAvailibility; }
    public void setResetValue(Integer resetValue) { this.resetValue = resetValue; }
    public void setFlashTryCount(Integer flashTryCount) { this.flashTryCount = flashTryCount; }
    public void setCommand(Integer command) { this.command = command; }
    public void setSafeZoneId(Long safeZoneId) { this.safeZoneId = safeZoneId; }
}
