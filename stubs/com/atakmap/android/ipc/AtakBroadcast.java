// Stand-in for the host: its in-app broadcast hub.
package com.atakmap.android.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.atakmap.android.maps.MapView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers intents to the receivers registered with it, synchronously on the sender's thread.
 */
public class AtakBroadcast {

    private static final AtakBroadcast INSTANCE = new AtakBroadcast();

    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private AtakBroadcast() {
    }

    public static AtakBroadcast getInstance() {
        return INSTANCE;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Calls onReceive of each receiver whose filter matches the intent's action, with the map
     * view's context (null when there is no map view).
     */
    public void sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().matchAction(intent.getAction())) {
                    matching.add(entry.getKey());
                }
            }
        }
        MapView mapView = MapView.getMapView();
        Context context = mapView == null ? null : mapView.getContext();
        for (BroadcastReceiver receiver : matching) {
            receiver.onReceive(context, intent);
        }
    }
}
