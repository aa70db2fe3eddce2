// Stand-in for the host: its CoT timestamp type.
package com.atakmap.coremap.maps.time;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * An immutable instant in UTC. The add methods return new instances; toString is the
 * ISO-8601 UTC text that CoT uses for its time, start and stale attributes.
 */
public class CoordinatedTime {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final long milliseconds;

    /** The current time. */
    public CoordinatedTime() {
        this(System.currentTimeMillis());
    }

    /** The given time in epoch milliseconds. */
    public CoordinatedTime(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    /** A new instance the given number of minutes later (earlier when negative). */
    public CoordinatedTime addMinutes(int minutes) {
        return new CoordinatedTime(milliseconds + minutes * 60_000L);
    }

    /** A new instance the given number of seconds later (earlier when negative). */
    public CoordinatedTime addSeconds(int seconds) {
        return new CoordinatedTime(milliseconds + seconds * 1_000L);
    }

    /** Epoch milliseconds (UTC). */
    public long getMilliseconds() {
        return milliseconds;
    }

    /** ISO-8601 UTC text, e.g. 2024-05-01T10:00:00.000Z. */
    @Override
    public String toString() {
        return FORMAT.format(Instant.ofEpochMilli(milliseconds));
    }
}
