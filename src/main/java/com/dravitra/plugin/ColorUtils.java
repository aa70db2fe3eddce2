/*
 * Turns eleven fixed color names, matched without regard to case, into Android color ints. It
 * finds the name's index in one array and reads the value at the same index in a parallel array.
 */
package com.dravitra.plugin;

import android.graphics.Color;
import android.util.Log;

public class ColorUtils {
    
    private static final String TAG = "ColorUtils";
    
    /**
     * Entry i here names color i in COLOR_VALUES, so both arrays must keep the same order and
     * length.
     */
    private static final String[] COLOR_NAMES = {
        "Red", "Green", "Blue", "Yellow", "Cyan", "Magenta", 
        "Orange", "Purple", "Pink", "Brown", "White"
    };
    
    private static final int[] COLOR_VALUES = {
        Color.RED,
        Color.GREEN,
        Color.BLUE,
        Color.YELLOW,
        Color.CYAN,
        Color.MAGENTA,
        Color.rgb(255, 165, 0),
        Color.rgb(128, 0, 128),
        Color.rgb(255, 192, 203),
        Color.rgb(165, 42, 42),
        Color.WHITE
    };
    
    /**
     * Null, empty or unknown names give false; "cyan" and "CYAN" both match.
     */
    public static boolean isValidColorName(String colorName) {
        if (colorName == null || colorName.isEmpty()) {
            return false;
        }
        
        for (String validName : COLOR_NAMES) {
            if (validName.equalsIgnoreCase(colorName)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * For example, "orange" is entry 6 and gives rgb(255, 165, 0). Null, empty or unknown names
     * log a warning and give white, the same value "White" returns.
     */
    public static int getColorForName(String colorName) {
        if (colorName == null || colorName.isEmpty()) {
            Log.w(TAG, "Invalid color name: null or empty");
            return Color.WHITE; // Default color
        }
        
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equalsIgnoreCase(colorName)) {
                return COLOR_VALUES[i];
            }
        }
        
        Log.w(TAG, "Invalid color name: " + colorName);
        return Color.WHITE; // Default color for invalid names
    }
    
    public static String[] getAllColorNames() {
        return COLOR_NAMES.clone(); // Return a copy to prevent modification
    }
}
