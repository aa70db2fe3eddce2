/*
 * Holds two nullable flags read from the JSON keys "move" and "geofence"; DeviceConfig carries a
 * list of these under "reasonsToWake".
 */
package com.dravitra.plugin.data;

import com.google.gson.annotations.SerializedName;

public class ReasonsToWake {
    @SerializedName("move")
    private Boolean move;

    @SerializedName("geofence")
    private Boolean geofence;

    public Boolean getMove() { return move; }
    public Boolean getGeofence() { return geofence; }

    public void setMove(Boolean move) { this.move = move; }
    public void setGeofence(Boolean geofence) { this.geofence = geofence; }
}
