// Stand-in for the host: the map view, made by the host with its activity's context.
package com.atakmap.android.maps;

import android.content.Context;
import android.view.View;

import com.atakmap.coremap.maps.coords.GeoPoint;

/**
 * The host's map. The last one made is the app-wide map returned by getMapView(). This device's
 * uid, callsign and position come from the system properties host.uid, host.callsign, host.lat
 * and host.lon.
 */
public class MapView extends View {

    private static volatile MapView mapView;

    private final MapGroup rootGroup = new MapGroup();
    private final ar selfMarker;
    private volatile GeoPoint focusPoint;

    public MapView(Context context) {
        super(context);
        selfMarker = new ar(getDeviceUid(), new GeoPoint(
                Double.parseDouble(System.getProperty("host.lat", "0")),
                Double.parseDouble(System.getProperty("host.lon", "0"))));
        selfMarker.setMetaString("type", "a-f-G-U-C");
        selfMarker.setMetaString("callsign", getDeviceCallsign());
        mapView = this;
    }

    /** The app-wide map view, or null before the host made one. */
    public static MapView getMapView() {
        return mapView;
    }

    /** This device's uid. */
    public static String getDeviceUid() {
        return System.getProperty("host.uid", "HOST-1");
    }

    /** This device's callsign. */
    public String getDeviceCallsign() {
        return System.getProperty("host.callsign", "HOST");
    }

    /** This device's own marker. */
    public ar getSelfMarker() {
        return selfMarker;
    }

    public MapGroup getRootGroup() {
        return rootGroup;
    }

    /** Where the map was last moved to, or null before it was moved. */
    public GeoPoint getFocusPoint() {
        return focusPoint;
    }

    public void setFocusPoint(GeoPoint focusPoint) {
        this.focusPoint = focusPoint;
    }
}
