// Stand-in for the host: a map item with a position.
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

/**
 * A point map item.
 */
public class ay extends am {

    private volatile GeoPoint point;

    public ay(String uid, GeoPoint point) {
        super(uid);
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }
}
