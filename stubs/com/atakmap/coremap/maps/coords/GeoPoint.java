// Stand-in for the host: its geographic point type.
package com.atakmap.coremap.maps.coords;

/**
 * A latitude/longitude in degrees with an altitude in metres (NaN when unknown).
 */
public class GeoPoint {

    private static final double EARTH_RADIUS_METERS = 6_371_000.0;

    private final double latitude;
    private final double longitude;
    private final double altitude;

    /** A point with an unknown altitude. */
    public GeoPoint(double latitude, double longitude) {
        this(latitude, longitude, Double.NaN);
    }

    public GeoPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Altitude in metres, NaN when unknown. */
    public double getAltitude() {
        return altitude;
    }

    /** True when latitude and longitude are finite and in range. */
    public boolean isValid() {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /** Great-circle distance to the other point in metres (haversine). */
    public double distanceTo(GeoPoint other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
