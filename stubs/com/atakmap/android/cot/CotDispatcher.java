// Stand-in for the host: a dispatcher of CoT events.
package com.atakmap.android.cot;

import com.atakmap.coremap.cot.event.CotEvent;

/**
 * Hands a CoT event on: to the local map (CotMapComponent.i()) or out to the network
 * (CotMapComponent.h()).
 */
public interface CotDispatcher {

    void a(CotEvent event);
}
