// Stand-in for the host: a group of map items (the map's root group).
package com.atakmap.android.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the items on the map. Synchronized, as the network thread and the main thread both use it.
 */
public class MapGroup {

    private final List<am> items = new ArrayList<>();

    /** The item with the given uid, or null. */
    public synchronized am b(String uid) {
        return c("uid", uid);
    }

    /** The first item whose metadata under metaKey equals value, or null. */
    public synchronized am c(String metaKey, String value) {
        for (am item : items) {
            if (value.equals(item.getMetaString(metaKey, null))) {
                return item;
            }
        }
        return null;
    }

    /** A copy of the items now on the map. */
    public synchronized List<am> getItems() {
        return new ArrayList<>(items);
    }

    public synchronized void addItem(am item) {
        items.add(item);
    }

    public synchronized void removeItem(am item) {
        items.remove(item);
    }
}
