/*
 * Declares an empty final class that has no fields or methods of its own.
 */
package com.dravitra.plugin;

public final class TertiaryTrackerAdapter$$ExternalSyntheticApiModelOutline0 {
}
