package com.dravitra.plugin.util;

import android.util.Log;

import com.atakmap.android.util.b;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.coords.GeoPointMetaData;
import com.atakmap.map.elevation.ElevationManager;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ElevationService - Service for getting ground elevation and calculating AGL
 *
 */
public class ElevationService {

    private static final String TAG = "ElevationService";
    private static final double DISTANCE_THRESHOLD_METERS = 100.0; // 100m threshold
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which fits in int before widening.
     */
    private static final long CACHE_DURATION_MS = 30 * 60 * 1000; // 30 minutes cache

    // Cache for previous elevation lookups to avoid repeated requests
    private static final Map<String, ElevationCacheEntry> elevationCache = new ConcurrentHashMap<>();
    /**
     * One last-fetch point per trackerId. It is cleared together with elevationCache when the size
     * limit forces a full clear.
     */
    private static final Map<String, LocationCache> lastFetchLocations = new ConcurrentHashMap<>();

    // Cache size limit to prevent memory issues
    private static final int MAX_CACHE_SIZE = 500;

    /**
     * Get ground elevation for a specific tracker at given latitude/longitude
     *
     * @param trackerId The tracker ID
     * @param latitude Latitude in degrees
     * @param longitude Longitude in degrees
     * @return CompletableFuture containing ground elevation in meters
     */
    public static CompletableFuture<Double> getGroundElevation(String trackerId, double latitude, double longitude) {
        // Runs on the common ForkJoinPool because no executor is passed. The future completes with
        // null, not exceptionally, when no elevation is found or a lookup throws.
        return CompletableFuture.supplyAsync(() -> {

            // Check if we should skip this elevation lookup
            if (shouldSkipElevationFetch(trackerId, latitude, longitude)) {
                // Try to get cached elevation for this tracker
                String cacheKey = getCacheKey(latitude, longitude, 0.001); // Larger tolerance for movement check
                // The skip path returns only on a cache hit. Otherwise it falls through to the
                // full lookup below.
                ElevationCacheEntry entry = elevationCache.get(cacheKey);
                if (entry != null && !entry.isExpired() && entry.isValid) {
                    Log.d(TAG, "Using cached elevation for " + trackerId + ": " + entry.elevation + "m");
                    return entry.elevation;
                }
            }

            // Clean up cache if it's getting too large
            cleanupCache();

            // Check cache first for exact location match
            String cacheKey = getCacheKey(latitude, longitude, 0.0001); // ~10m precision for exact match
            ElevationCacheEntry entry = elevationCache.get(cacheKey);
            // Entries with isValid false are never returned, so a failed location is retried on
            // the next call.
            if (entry != null && !entry.isExpired() && entry.isValid) {
                // Update last fetch location for this tracker
                updateLastFetchLocation(trackerId, latitude, longitude);
                Log.d(TAG, "Using exact cached elevation: " + entry.elevation + "m");
                return entry.elevation;
            }

            try {
                // Use ATAK's elevation data
                GeoPointMetaData geoPointMetaData = b.a(latitude, longitude);
                if (geoPointMetaData != null && geoPointMetaData.get() != null) {
                    double atakElevation = geoPointMetaData.get().getAltitude();
                    // NaN means this source had no value, so the next source is tried.
                    if (!Double.isNaN(atakElevation)) {
                        // Cache the result
                        elevationCache.put(cacheKey, new ElevationCacheEntry(atakElevation, true));
                        updateLastFetchLocation(trackerId, latitude, longitude);
                        Log.d(TAG, "ATAK elevation (ATAKUtilities) for " + trackerId +
                                " at " + latitude + "," + longitude + ": " + atakElevation + "m");
                        return atakElevation;
                    }
                }

                // Alternative method using b directly
                double directElevation = b.a(latitude, longitude, geoPointMetaData);
                if (!Double.isNaN(directElevation)) {
                    // Cache the result
                    elevationCache.put(cacheKey, new ElevationCacheEntry(directElevation, true));
                    updateLastFetchLocation(trackerId, latitude, longitude);
                    Log.d(TAG, "ATAK elevation (direct) for " + trackerId +
                            " at " + latitude + "," + longitude + ": " + directElevation + "m");
                    return directElevation;
                }

                // Fall back to the ElevationManager
                double elevation = ElevationManager.a(new GeoPoint(latitude, longitude), null);
                if (!Double.isNaN(elevation)) {
                    // Cache the result
                    elevationCache.put(cacheKey, new ElevationCacheEntry(elevation, true));
                    updateLastFetchLocation(trackerId, latitude, longitude);
                    Log.d(TAG, "ATAK elevation (ElevationManager) for " + trackerId +
                            " at " + latitude + "," + longitude + ": " + elevation + "m");
                    return elevation;
                }

                // Cache negative result
                elevationCache.put(cacheKey, new ElevationCacheEntry(0, false));
                Log.w(TAG, "No elevation data available from ATAK for " + trackerId + " at " + latitude + "," + longitude);

                // The stored negative entry counts toward the size limit and the stats but never
                // satisfies a lookup.
                return null; // No elevation data available

            } catch (Exception e) {
                // Any exception from the lookups ends here, so callers see null rather than a
                // failed future.
                Log.e(TAG, "Error getting elevation from ATAK for " + trackerId, e);

                // Cache error result
                elevationCache.put(cacheKey, new ElevationCacheEntry(0, false));
                return null;
            }
        });
    }

    /**
     * Check if we should skip elevation fetch based on movement distance
     */
    private static boolean shouldSkipElevationFetch(String trackerId, double latitude, double longitude) {
        LocationCache lastFetch = lastFetchLocations.get(trackerId);

        if (lastFetch == null) {
            return false; // No previous fetch, proceed
        }

        // Calculate distance moved since last fetch
        double distance = lastFetch.distanceTo(latitude, longitude);

        // Example: 0.0009 degrees of latitude is about 100.07 m, just over the threshold.
        if (distance < DISTANCE_THRESHOLD_METERS) {
            Log.d(TAG, "Tracker " + trackerId + " moved only " + String.format("%.1f", distance) +
                    "m since last elevation fetch - skipping");
            return true;
        }

        Log.d(TAG, "Tracker " + trackerId + " moved " + String.format("%.1f", distance) +
                "m since last elevation fetch - updating");
        return false;
    }

    /**
     * Update the last fetch location for a tracker
     */
    private static void updateLastFetchLocation(String trackerId, double latitude, double longitude) {
        lastFetchLocations.put(trackerId, new LocationCache(latitude, longitude));
    }

    /**
     * Generate cache key for location with given precision
     */
    private static String getCacheKey(double latitude, double longitude, double precision) {
        // Example: latitude 12.34567 at precision 0.0001 rounds to 123457 steps, giving "12.3457".
        // At 0.001 it gives "12.3460".
        double lat = Math.round(latitude / precision) * precision;
        double lon = Math.round(longitude / precision) * precision;
        return String.format("%.4f,%.4f", lat, lon);
    }

    /**
     * Clean up cache if it's getting too large
     */
    private static void cleanupCache() {
        // This only acts above 500 entries. Expired entries go first. If the cache is still over
        // the limit, both maps are emptied, and every tracker then does a fresh lookup.
        if (elevationCache.size() > MAX_CACHE_SIZE) {
            // Remove expired entries first
            elevationCache.entrySet().removeIf(entry -> entry.getValue().isExpired());

            // If still too large, clear everything
            if (elevationCache.size() > MAX_CACHE_SIZE) {
                elevationCache.clear();
                lastFetchLocations.clear();
                Log.d(TAG, "Cleared elevation cache due to size limit");
            }
        }
    }

    /**
     * Get cache statistics for monitoring
     */
    public static String getCacheStats() {
        // Iteration is weakly consistent, so under concurrent writes the counts may not add up to
        // totalEntries.
        int totalEntries = elevationCache.size();
        int validEntries = 0;
        int expiredEntries = 0;

        for (ElevationCacheEntry entry : elevationCache.values()) {
            // An entry can be counted as both valid and expired.
            if (entry.isValid) validEntries++;
            if (entry.isExpired()) expiredEntries++;
        }

        return String.format("Cache: %d total, %d valid, %d expired, %d locations tracked",
                totalEntries, validEntries, expiredEntries, lastFetchLocations.size());
    }

    /**
     * Calculate Altitude Above Ground Level (AGL)
     *
     * @param altitude Altitude in meters
     * @param groundElevation Ground elevation in meters
     * @return AGL in meters
     */
    public static double calculateAGL(double altitude, double groundElevation) {
        // Example: 350 m altitude over 120 m ground gives 230 m. The result is negative below
        // ground.
        return altitude - groundElevation;
    }

    /**
     * Cache entry for elevation data
     */
    private static class ElevationCacheEntry {
        final double elevation;
        final long timestamp;
        final boolean isValid;

        /**
         * The timestamp is taken at construction. Failures use elevation 0 with isValid false, so
         * that 0 is not a real height.
         */
        ElevationCacheEntry(double elevation, boolean isValid) {
            this.elevation = elevation;
            this.timestamp = System.currentTimeMillis();
            this.isValid = isValid;
        }

        boolean isExpired() {
            // Strictly greater than the limit, so an entry exactly 30 minutes old still counts as
            // live.
            return (System.currentTimeMillis() - timestamp) > CACHE_DURATION_MS;
        }
    }

    /**
     * Cache entry for tracking last fetch locations
     */
    private static class LocationCache {
        final double latitude;
        final double longitude;
        final long timestamp;

        LocationCache(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Calculate distance to another point using Haversine formula
         * @return Distance in meters
         */
        double distanceTo(double lat, double lon) {
            double R = 6371000; // Earth radius in meters
            double lat1Rad = Math.toRadians(latitude);
            double lat2Rad = Math.toRadians(lat);
            double deltaLatRad = Math.toRadians(lat - latitude);
            double deltaLonRad = Math.toRadians(lon - longitude);

            double a = Math.sin(deltaLatRad / 2) * Math.sin(deltaLatRad / 2) +
                    Math.cos(lat1Rad) * Math.cos(lat2Rad) *
                            Math.sin(deltaLonRad / 2) * Math.sin(deltaLonRad / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

            // Example: 0.0009 degrees of latitude is 6371000 * 0.0009 * pi / 180, or about 100.07
            // m.
            return R * c;
        }
    }
}
