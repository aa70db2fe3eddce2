// Stand-in for the host: its CoT map component, with the internal and the external dispatcher.
package com.atakmap.android.cot;

import com.atakmap.android.maps.MapGroup;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.ar;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.coords.GeoPoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * i() puts events on the local map; h() sends them as UDP to 127.0.0.1 on the port in the system
 * property host.cot.sendPort, and is null while that property is unset (no external link).
 */
public final class CotMapComponent {

    private static final String TAG = "CotMapComponent";

    private static final CotDispatcher INTERNAL = new MapDispatcher();
    private static UdpDispatcher external;

    private CotMapComponent() {
    }

    /** The internal dispatcher: puts each event on the local map. */
    public static CotDispatcher i() {
        return INTERNAL;
    }

    /** The external dispatcher, or null when host.cot.sendPort is unset. */
    public static synchronized CotDispatcher h() {
        String setting = System.getProperty("host.cot.sendPort");
        if (setting == null) {
            return null;
        }
        int port = Integer.parseInt(setting);
        if (external == null || external.port != port) {
            external = new UdpDispatcher(port);
        }
        return external;
    }

    /**
     * Adds or updates an ar marker under the event's uid (type, callsign, point, colour), and
     * removes the marker when the event is already stale.
     */
    private static final class MapDispatcher implements CotDispatcher {

        @Override
        public void a(CotEvent event) {
            MapView mapView = MapView.getMapView();
            if (mapView == null) {
                Log.w(TAG, "No map view, event not shown: " + event.getUID());
                return;
            }
            MapGroup group = mapView.getRootGroup();
            synchronized (group) {
                ar marker = (ar) group.b(event.getUID());
                if (event.getStale().getMilliseconds() < System.currentTimeMillis()) {
                    if (marker != null) {
                        group.removeItem(marker);
                        Log.d(TAG, "Removed stale marker: " + event.getUID());
                    }
                    return;
                }
                CotPoint cotPoint = event.getCotPoint();
                if (cotPoint == null) {
                    Log.d(TAG, "Event without a point, nothing to show: " + event.getUID());
                    return;
                }
                GeoPoint point = new GeoPoint(cotPoint.getLat(), cotPoint.getLon(), cotPoint.getHae());
                if (marker == null) {
                    marker = new ar(event.getUID(), point);
                    group.addItem(marker);
                } else {
                    marker.setPoint(point);
                }
                marker.setMetaString("type", event.getType());
                CotDetail detail = event.getDetail();
                if (detail != null) {
                    CotDetail contact = detail.getFirstChildByName(0, "contact");
                    if (contact != null && contact.getAttribute("callsign") != null) {
                        marker.setMetaString("callsign", contact.getAttribute("callsign"));
                    }
                    CotDetail color = detail.getFirstChildByName(0, "color");
                    if (color != null && color.getAttribute("argb") != null) {
                        try {
                            marker.setColor((int) Long.parseLong(color.getAttribute("argb"), 16));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Colour is not hex ARGB: " + color.getAttribute("argb"));
                        }
                    }
                }
                Log.d(TAG, "Marker on map: " + event.getUID());
            }
        }
    }

    /** Sends each event's XML as one UDP datagram to 127.0.0.1 on its port. */
    private static final class UdpDispatcher implements CotDispatcher {

        private final int port;

        UdpDispatcher(int port) {
            this.port = port;
        }

        @Override
        public void a(CotEvent event) {
            byte[] data = event.toString().getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
            } catch (IOException e) {
                Log.e(TAG, "Could not send CoT to port " + port, e);
            }
        }
    }
}
