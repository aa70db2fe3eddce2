/*
 * Checks address shortening, battery voltage steps, reverse geocoding and the two ColorUtils
 * classes against fixed inputs. The geocoding test starts the servers from TestSupport. It stores
 * the geocoding URL setting again with a trailing slash, then stops the geocoder to check the
 * empty result.
 */
package com.dravitra.plugin.util;

import static com.dravitra.plugin.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.dravitra.plugin.FileStorage;
import com.dravitra.plugin.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Address formatting, battery steps, geocoding answers and the two color tables. */
@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    @Test
    public void addressFormatterDropsRegionsAndShortensCountries() {
        // Null and blank input both give empty text.
        assertEquals("", AddressFormatter.formatAddress(null));
        assertEquals("", AddressFormatter.formatAddress("  "));
        // The county part is dropped and "United States" becomes "USA". The missing space after
        // the first comma is handled too.
        assertEquals("Main St, Austin, USA",
                AddressFormatter.formatAddress("Main St,Travis County, Austin, United States"));
        // The district, the all-caps part and the region are dropped, and lower-case "espana"
        // becomes "Spain".
        assertEquals("1 Calle, Madrid, Spain", AddressFormatter.formatAddress(
                "1 Calle, Distrito Centro, CAMPOSTELLA, Madrid, Castilla La Mancha, espana"));
        // Both copies of the repeated "Kent Comarca" part are dropped, and "United Kingdom"
        // becomes "UK".
        assertEquals("London, UK", AddressFormatter.formatAddress(
                "Kent Comarca, London, Kent Comarca, United Kingdom"));
        // Capitalised "Espana" stays as written, unlike "espana" above. The prefecture part is
        // still dropped.
        assertEquals("Kyoto, Espana", AddressFormatter.formatAddress("Kyoto, Kyoto Prefecture, Espana"));
    }

    @Test
    public void batteryVoltsGoToPercentSteps() {
        // Neighbouring values sit on either side of a step: 4.2 gives 100 but 4.19 gives 80, and
        // 3.5 gives 5 but 3.49 gives 0. NaN also maps to 0.
        double[] volts = {5.0, 4.2, 4.19, 4.0, 3.9, 3.85, 3.7, 3.6, 3.5, 3.49, Double.NaN};
        int[] percent = {100, 100, 80, 80, 70, 50, 30, 15, 5, 0, 0};
        for (int i = 0; i < volts.length; i++) {
            assertEquals("at " + volts[i], percent[i], BatteryUtils.getBatteryPercentage(volts[i]));
        }
    }

    @Test
    public void geocodingGivesEmptyTextWithoutSettingPlaceOrServer() throws Exception {
        GeocodingClient client = new GeocodingClient();
        // With no server started yet, the lookup gives empty text.
        assertEquals("", client.reverseGeocode(51.5074, -0.1278));
        startServers(false);
        // The stored URL is written back with an extra trailing slash, and the lookup below still
        // succeeds with it.
        settings("pref_geocoding_url", new FileStorage(null).loadSetting("pref_geocoding_url", "") + "/");
        assertEquals("Trafalgar Square, St. James's, London, Greater London, England, WC2N 5DN, United Kingdom",
                client.reverseGeocode(51.5074, -0.1278));
        // Coordinates the server has no place for give empty text, not an error.
        assertEquals("", client.reverseGeocode(10.0, 10.0));
        // With the geocoder stopped, the query that just succeeded gives empty text again.
        geocoder.stop();
        geocoder = null;
        assertEquals("", client.reverseGeocode(51.5074, -0.1278));
    }

    @Test
    public void pluginColorUtilsIgnoresCaseAndFallsBackToWhite() {
        // This ColorUtils ignores case, treats null as invalid and maps unknown or empty names to
        // white.
        assertTrue(com.dravitra.plugin.ColorUtils.isValidColorName("cyan"));
        assertTrue(com.dravitra.plugin.ColorUtils.isValidColorName("CYAN"));
        assertFalse(com.dravitra.plugin.ColorUtils.isValidColorName("Teal"));
        assertFalse(com.dravitra.plugin.ColorUtils.isValidColorName(null));
        assertEquals(Color.rgb(255, 165, 0), com.dravitra.plugin.ColorUtils.getColorForName("orange"));
        assertEquals(Color.rgb(165, 42, 42), com.dravitra.plugin.ColorUtils.getColorForName("BROWN"));
        assertEquals(Color.WHITE, com.dravitra.plugin.ColorUtils.getColorForName("Teal"));
        assertEquals(Color.WHITE, com.dravitra.plugin.ColorUtils.getColorForName(""));
    }

    @Test
    public void utilsColorUtilsMatchesExactNamesBothWays() {
        // This ColorUtils matches only exact names, so "red" gives white. A colour with no name,
        // such as black, maps back to "White".
        assertEquals(Color.parseColor("#F44336"), com.dravitra.plugin.utils.ColorUtils.getColorForName("Red"));
        assertEquals(Color.parseColor("#1A237E"), com.dravitra.plugin.utils.ColorUtils.getColorForName("Dark Blue"));
        assertEquals(Color.WHITE, com.dravitra.plugin.utils.ColorUtils.getColorForName("red"));
        assertEquals(Color.WHITE, com.dravitra.plugin.utils.ColorUtils.getColorForName(null));
        assertTrue(com.dravitra.plugin.utils.ColorUtils.isValidColorName("Maroon"));
        assertFalse(com.dravitra.plugin.utils.ColorUtils.isValidColorName("maroon"));
        assertEquals("Teal", com.dravitra.plugin.utils.ColorUtils.getNameForColor(Color.parseColor("#009688")));
        assertEquals("White", com.dravitra.plugin.utils.ColorUtils.getNameForColor(Color.BLACK));
    }
}
