package com.dravitra.plugin.util;

import android.util.Log;

import com.dravitra.plugin.FileStorage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reverse geocoding over HTTP. Asks the service named by the setting pref_geocoding_url in the
 * settings file for {url}/reverse?format=json&lat=..&lon=.. and returns its display_name, a
 * comma-separated address with the country last (the form AddressFormatter expects).
 */
public class GeocodingClient {
    private static final String TAG = "GeocodingClient";

    private static final String PREF_GEOCODING_URL = "pref_geocoding_url";

    private final FileStorage fileStorage;

    public GeocodingClient() {
        // The settings file's path does not depend on the context.
        this.fileStorage = new FileStorage(null);
    }

    /**
     * Looks up the address of a position.
     *
     * @return the service's display name, or "" when no service is set, it has no answer or the
     *         request fails
     */
    public String reverseGeocode(double latitude, double longitude) {
        String baseUrl = fileStorage.loadSetting(PREF_GEOCODING_URL, "");
        if (baseUrl.isEmpty()) {
            Log.d(TAG, "No geocoding URL set");
            return "";
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        try {
            URL url = new URL(baseUrl + "/reverse?format=json&lat=" + latitude + "&lon=" + longitude);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                Log.e(TAG, "Reverse geocoding failed. URL: " + url + ", Response Code: " + responseCode);
                conn.disconnect();
                return "";
            }

            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            conn.disconnect();

            return new JSONObject(response.toString()).optString("display_name", "");
        } catch (Exception e) {
            Log.e(TAG, "Reverse geocoding failed for " + latitude + "," + longitude, e);
            return "";
        }
    }
}
