package com.dravitra.plugin.util;

/**
 * BatteryUtils - Utility class for battery calculations
 */
public class BatteryUtils {

    /**
     * Converts voltage to approximate battery percentage using fixed voltage steps.
     */
    public static int getBatteryPercentage(double voltage) {
        // Steps, not interpolation: 3.85 V gives 50. NaN fails every comparison and gives 0.
        if (voltage >= 4.2) return 100;
        if (voltage >= 4.0) return 80;
        if (voltage >= 3.9) return 70;
        if (voltage >= 3.8) return 50;
        if (voltage >= 3.7) return 30;
        if (voltage >= 3.6) return 15;
        if (voltage >= 3.5) return 5;
        return 0;
    }
}
