// Stand-in for the host: the point element of a CoT event.
package com.atakmap.coremap.cot.event;

import com.atakmap.coremap.maps.coords.GeoPoint;

/**
 * A CoT point: lat/lon in degrees, hae in metres, ce/le errors in metres.
 * 9999999.0 is the CoT value for "unknown".
 */
public class CotPoint {

    /** The CoT value for an unknown hae, ce or le. */
    private static final double UNKNOWN = 9_999_999.0;

    final double lat;
    final double lon;
    final double hae;
    final double ce;
    final double le;

    public CotPoint(double lat, double lon, double hae, double ce, double le) {
        this.lat = lat;
        this.lon = lon;
        this.hae = hae;
        this.ce = ce;
        this.le = le;
    }

    /** The point's position and altitude; an unknown (NaN) altitude and the errors become 9999999.0. */
    public CotPoint(GeoPoint point) {
        this(point.getLatitude(), point.getLongitude(),
                Double.isNaN(point.getAltitude()) ? UNKNOWN : point.getAltitude(), UNKNOWN, UNKNOWN);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getHae() {
        return hae;
    }
}
