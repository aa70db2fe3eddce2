// Stand-in for the host: the base type of an item on the map.
package com.atakmap.android.maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A map item: string metadata under keys such as "uid", "type" and "callsign".
 */
public class am {

    private final Map<String, String> meta = Collections.synchronizedMap(new HashMap<>());

    public am(String uid) {
        meta.put("uid", uid);
    }

    public String getUID() {
        return meta.get("uid");
    }

    /** The item's CoT type (meta "type"). */
    public String getType() {
        return meta.get("type");
    }

    public void setMetaString(String key, String value) {
        meta.put(key, value);
    }

    /** The metadata value under key, or dflt when there is none. */
    public String getMetaString(String key, String dflt) {
        String value = meta.get(key);
        return value != null ? value : dflt;
    }

    /** The metadata value under key read as a boolean, or dflt when there is none. */
    public boolean getMetaBoolean(String key, boolean dflt) {
        String value = meta.get(key);
        return value != null ? Boolean.parseBoolean(value) : dflt;
    }
}
