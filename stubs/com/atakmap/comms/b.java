// Stand-in for the host: the logger interface of its comms component.
package com.atakmap.comms;

import com.atakmap.coremap.cot.event.CotEvent;

/**
 * Told about CoT traffic once registered with CommsMapComponent.c().a(logger).
 */
public interface b {

    /** A received event, with the sender's contact uid and a description of the link. */
    void a(CotEvent event, String contactUID, String commsLinkDescription);

    /** An event sent to the given destinations. */
    void a(CotEvent event, String[] destinations);

    /** An event sent to one destination. */
    void a(CotEvent event, String destination);
}
