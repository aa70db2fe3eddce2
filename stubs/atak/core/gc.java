// Stand-in for the host: its helper that gives a marker's map icon.
package atak.core;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.ar;

/**
 * The icon of a marker. The stand-in draws no symbols: the icon is a plain drawable in the
 * marker's colour.
 */
public class gc {

    private final ar marker;

    public gc(MapView mapView, ar marker) {
        this.marker = marker;
    }

    public Drawable getIconDrawable() {
        return new ColorDrawable(marker.getIconColor());
    }
}
