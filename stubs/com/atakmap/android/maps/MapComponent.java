// Stand-in for the host: the life cycle of a component the host adds to its map.
package com.atakmap.android.maps;

import android.content.Context;
import android.content.Intent;

/**
 * A map component: created with the host's context and map view, destroyed when the host closes.
 */
public interface MapComponent {

    void onCreate(Context context, Intent intent, MapView view);

    void onDestroy(Context context, MapView view);
}
