// Stand-in for the host: its static map utilities (scale to fit, self marker, elevation).
package com.atakmap.android.util;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.ar;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.coords.GeoPointMetaData;

/**
 * Static map utilities. The stand-in has no terrain data, so the elevation lookups answer NaN.
 */
public final class b {

    private b() {
    }

    /**
     * Scale to fit: moves the map's focus to the centre of the points. The stand-in has no zoom,
     * so the width and height of the box are not used.
     */
    public static void a(MapView mapView, GeoPoint[] points, int width, int height) {
        double minLat = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY;
        double minLon = Double.POSITIVE_INFINITY;
        double maxLon = Double.NEGATIVE_INFINITY;
        for (GeoPoint point : points) {
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
        }
        mapView.setFocusPoint(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
    }

    /** Terrain elevation at the position: a point whose altitude is NaN (no data). */
    public static GeoPointMetaData a(double latitude, double longitude) {
        return new GeoPointMetaData(new GeoPoint(latitude, longitude));
    }

    /** Terrain elevation in metres at the position: NaN (no data). */
    public static double a(double latitude, double longitude, GeoPointMetaData metaData) {
        return Double.NaN;
    }

    /** This device's own marker, or null when there is no map view. */
    public static ar b(MapView mapView) {
        return mapView == null ? null : mapView.getSelfMarker();
    }
}
