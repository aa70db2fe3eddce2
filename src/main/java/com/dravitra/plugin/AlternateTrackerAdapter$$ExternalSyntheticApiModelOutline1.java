/*
 * An empty final class that declares no members at all.
 */
package com.dravitra.plugin;

public final class AlternateTrackerAdapter$$ExternalSyntheticApiModelOutline1 {
}
