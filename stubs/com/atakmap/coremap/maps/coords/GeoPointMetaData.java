// Stand-in for the host: its wrapper of a point with metadata (here only the point).
package com.atakmap.coremap.maps.coords;

/**
 * Holds a GeoPoint, as returned by the host's elevation lookups.
 */
public class GeoPointMetaData {

    private final GeoPoint point;

    public GeoPointMetaData(GeoPoint point) {
        this.point = point;
    }

    /** The wrapped point. */
    public GeoPoint get() {
        return point;
    }
}
