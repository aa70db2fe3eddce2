package com.dravitra.plugin.utils;

import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for color operations and conversions.
 * Centralizes all color mapping.
 */
public class ColorUtils {

    private static final String TAG = "ColorUtils";

    // Map color names to Android color integers
    private static final Map<String, Integer> COLOR_MAP = new HashMap<>();

    static {
        // Standard colors
        COLOR_MAP.put("White", Color.WHITE);

        // Warm colors
        COLOR_MAP.put("Yellow", Color.parseColor("#FFEB3B"));
        COLOR_MAP.put("Orange", Color.parseColor("#FF9800"));

        // Red spectrum
        COLOR_MAP.put("Magenta", Color.parseColor("#E91E63"));
        COLOR_MAP.put("Red", Color.parseColor("#F44336"));
        COLOR_MAP.put("Maroon", Color.parseColor("#800000"));

        // Purple and Blue
        COLOR_MAP.put("Purple", Color.parseColor("#9C27B0"));
        COLOR_MAP.put("Dark Blue", Color.parseColor("#1A237E"));
        COLOR_MAP.put("Blue", Color.parseColor("#2196F3"));

        // Cool colors
        COLOR_MAP.put("Cyan", Color.parseColor("#00BCD4"));
        COLOR_MAP.put("Teal", Color.parseColor("#009688"));

        // Green spectrum
        COLOR_MAP.put("Green", Color.parseColor("#4CAF50"));
        COLOR_MAP.put("Dark Green", Color.parseColor("#1B5E20"));

        // Earth tone
        COLOR_MAP.put("Brown", Color.parseColor("#795548"));
    }

    /**
     * Gets the Android color integer for a given color name
     *
     * @param colorName The name of the color (e.g., "Red", "Blue")
     * @return The Android color integer, or white if the name is unknown
     */
    public static int getColorForName(String colorName) {
        // Null or empty input returns white without logging a warning.
        if (colorName == null || colorName.isEmpty()) {
            return Color.WHITE;
        }

        // Lookup is exact and case-sensitive, so "red" falls through to white.
        Integer color = COLOR_MAP.get(colorName);
        if (color != null) {
            return color;
        }

        Log.w(TAG, "Color not found in map: " + colorName);
        return Color.WHITE;
    }

    /**
     * Gets the color name for a given Android color integer
     *
     * @param color The Android color integer
     * @return The name of the color
     */
    public static String getNameForColor(int color) {
        for (Map.Entry<String, Integer> entry : COLOR_MAP.entrySet()) {
            // getValue() is unboxed here, so this compares color values rather than Integer
            // identities. Each name needs a distinct value: if two shared one, HashMap's unordered
            // iteration would decide which name comes back.
            if (entry.getValue() == color) {
                return entry.getKey();
            }
        }
        // Any color not in the map, including custom ARGB values, reads back as "White".
        return "White";
    }

    /**
     * Checks if a color name is valid
     *
     * @param colorName The name to check
     * @return True if the color exists in the map
     */
    public static boolean isValidColorName(String colorName) {
        return COLOR_MAP.containsKey(colorName);
    }

    /**
     * Gets all available color names
     *
     * @return Array of color names
     */
    public static String[] getAllColorNames() {
        // HashMap keeps no defined order, so the array does not follow the grouping in the static
        // block.
        return COLOR_MAP.keySet().toArray(new String[0]);
    }
}
