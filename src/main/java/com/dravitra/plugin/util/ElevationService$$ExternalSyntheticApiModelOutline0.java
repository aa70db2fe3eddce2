/*
 * Declares an empty final class with no fields or methods.
 */
package com.dravitra.plugin.util;

public final class ElevationService$$ExternalSyntheticApiModelOutline0 {
}
