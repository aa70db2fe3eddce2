// Stand-in for the host: its terrain elevation service, which has no data here.
package com.atakmap.map.elevation;

import com.atakmap.coremap.maps.coords.GeoPoint;

/**
 * Terrain elevation lookups. The stand-in has no terrain data and answers NaN.
 */
public final class ElevationManager {

    private ElevationManager() {
    }

    /** Terrain elevation in metres at the point: NaN (no data). The options are not used. */
    public static double a(GeoPoint point, Object options) {
        return Double.NaN;
    }
}
