// Stand-in for the host: a marker on the map.
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

/**
 * A marker: a point map item with an icon colour (ARGB, 0 while unset).
 */
public class ar extends ay {

    private volatile int color;

    public ar(String uid, GeoPoint point) {
        super(uid, point);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getIconColor() {
        return color;
    }
}
