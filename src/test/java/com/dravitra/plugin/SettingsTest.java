/*
 * Drives the plugin's two settings screens through their change listeners and checks what each one
 * stores, shows and broadcasts. The dedicated settings activity raises the refresh interval to at
 * least five seconds, keeps the last good value on bad input and shows a toast. The host's
 * fragment raises it to at least one second and resets bad input to a default. A receiver
 * registered before each test records every INTERVAL_UPDATED or CREDENTIALS_UPDATED broadcast as
 * its action suffix and refresh_interval extra, so tests can assert on exactly what was sent.
 */
package com.dravitra.plugin;

import static com.dravitra.plugin.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.coremap.cot.event.CotEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Job 8: the settings activity and the host's settings fragment, each with its own rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Prefix shared by both watched actions; onReceive cuts it off, so entries read like
     * INTERVAL_UPDATED=5.
     */
    private static final String ACTION = "com.dravitra.plugin.";
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // A broadcast without a refresh_interval extra is recorded with the text null, which
            // is how the credential broadcasts appear.
            heard.add(i.getAction().substring(ACTION.length()) + "=" + i.getStringExtra("refresh_interval"));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runs first so the settings file is gone and the singletons are empty before the receiver
        // starts listening.
        TestSupport.setUp();
        IntentFilter filter = new IntentFilter(ACTION + "INTERVAL_UPDATED");
        filter.addAction(ACTION + "CREDENTIALS_UPDATED");
        AtakBroadcast.getInstance().registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        // The broadcast instance is obtained through getInstance and outlives this test object, so
        // the receiver is removed before the shared teardown.
        AtakBroadcast.getInstance().unregisterReceiver(receiver);
        TestSupport.tearDown();
    }

    /** Enters a value as the user does: the change listener first, then the stored value. */
    private static void enter(Preference p, Object value) {
        // Mirrors the preference framework: a listener returning false vetoes the store. When a
        // listener saves a raised value itself and returns false, the raw input never overwrites
        // it; otherwise entering 2 would leave the field showing 2 instead of 5.
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        if (l == null || l.onPreferenceChange(p, value)) {
            // Strings go to text fields and anything else is cast to Boolean for a two-state
            // switch, so a mismatched value type throws ClassCastException.
            if (value instanceof String) {
                ((EditTextPreference) p).setText((String) value);
            } else {
                ((TwoStatePreference) p).setChecked((Boolean) value);
            }
        }
    }

    private static String text(Preference p) {
        return ((EditTextPreference) p).getText();
    }

    private static PreferencesFragment hostSettings() {
        // A plain Activity run through its lifecycle; commitNow attaches the fragment
        // synchronously, so findPreference works as soon as this returns.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesFragment f = new PreferencesFragment(host);
        host.getFragmentManager().beginTransaction().add(f, null).commitNow();
        return f;
    }

    @Test
    public void activityClampsRefreshToFiveSecondsStoresHoursAsMinutesAndKeepsLastGoodValue() throws Exception {
        startPlugin("medium");
        PreferenceActivity s = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        Preferences p = Preferences.getInstance(activity);
        Preference refresh = s.findPreference("pref_refresh_interval");
        Preference stale = s.findPreference("pref_marker_timeout_minutes");

        // 2 is below the activity's five-second floor, so the preference, the field text and the
        // in-memory store all hold 5, and the broadcast carries 5.
        enter(refresh, "2");
        assertEquals("5/5/5", p.getRefreshInterval() + "/" + text(refresh) + "/"
                + InMemoryTrackerStore.getInstance().getRefreshInterval());
        assertTrue(heard.contains("INTERVAL_UPDATED=5"));
        // Non-numeric input leaves the stored 5 in place and only shows the toast.
        enter(refresh, "abc");
        assertEquals("5", p.getRefreshInterval());
        assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());

        // The field takes hours and the preference holds minutes: 0 hours is raised to 1, stored
        // as 60 minutes.
        enter(stale, "0");
        assertEquals("1", text(stale));
        assertEquals(60, p.getMarkerStaleTimeMinutes());
        // 2 hours becomes 120 minutes, and the timeout getter reports the same 120.
        enter(stale, "2");
        assertEquals(120, p.getMarkerTimeoutMinutes()); // the stale time is the markers' timeout at once
        // Bad text keeps the previous 120 minutes.
        enter(stale, "x");
        assertEquals(120, p.getMarkerStaleTimeMinutes());

        enter(s.findPreference("pref_api_username"), "bob");
        enter(s.findPreference("pref_api_password"), "pw");
        assertEquals("bob/pw", p.getApiUsername() + "/" + p.getApiPassword());
        // The store receives the credentials as a user, password pair, joined here as bob/pw.
        assertEquals("bob/pw", String.join("/", InMemoryTrackerStore.getInstance().getCredentials()));
        enter(s.findPreference("pref_auto_connect"), true);
        assertTrue(p.isAutoConnectEnabled());
        enter(s.findPreference("pref_alert_on_location_change"), true);
        // Read through the running plugin's own preferences object, so the switch reaches the live
        // plugin and not only the settings file.
        assertTrue(plugin.getPreferences().isAlertOnLocationChange());
    }

    @Test
    public void hostFragmentClampsRefreshToOneSecondResetsBadValuesBroadcastsAndAutoConnects() throws Exception {
        // Token mode; the settings point at the local servers before the plugin is created.
        startServers(false);
        plugin = new DraviTra();
        plugin.onCreate(activity, new Intent(), mapView);
        PreferenceFragment f = hostSettings();
        Preferences p = Preferences.getInstance(activity);
        Preference refresh = f.findPreference("pref_refresh_interval");
        Preference stale = f.findPreference("pref_marker_timeout_minutes");

        // The fragment's floor is one second, so 0 becomes 1.
        enter(refresh, "0");
        assertEquals("1/1", p.getRefreshInterval() + "/" + text(refresh));
        assertTrue(heard.contains("INTERVAL_UPDATED=1"));
        // Unlike the activity, bad input here resets both the preference and the field to 30.
        enter(refresh, "abc");
        assertEquals("30/30", p.getRefreshInterval() + "/" + text(refresh));

        // 0 hours resets to 24, which is stored as 24 × 60 = 1440 minutes.
        enter(stale, "0");
        assertEquals("24", text(stale));
        assertEquals(1440, p.getMarkerStaleTimeMinutes());
        enter(stale, "x");
        assertEquals("24", text(stale));
        enter(stale, "3");
        assertEquals(180, p.getMarkerStaleTimeMinutes());

        // Auto connect starts the plugin's refresh (by reflection); its markers carry the new stale time.
        try (DatagramSocket cot = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // receive gives up after ten seconds, so a marker that never arrives fails the test
            // instead of hanging it.
            cot.setSoTimeout(10000);
            // Sends the host's CoT output to this socket; TestSupport.tearDown clears the property
            // again.
            System.setProperty("host.cot.sendPort", String.valueOf(cot.getLocalPort()));
            enter(f.findPreference("pref_auto_connect"), true);
            assertTrue(p.isAutoConnectEnabled());
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            cot.receive(packet);
            CotEvent marker = CotEvent.parse(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            // Stale time minus event time must be 180 minutes in milliseconds: 180 × 60000 =
            // 10,800,000.
            assertEquals(180 * 60000L, marker.getStale().getMilliseconds() - marker.getTime().getMilliseconds());
        }

        // Drops the interval broadcasts heard so far, so only the credential ones are compared
        // below.
        heard.clear();
        enter(f.findPreference("pref_api_username"), "bob");
        enter(f.findPreference("pref_api_password"), "pw");
        assertEquals("bob/pw", p.getApiUsername() + "/" + p.getApiPassword());
        // Each credential field sends its own broadcast without a refresh_interval extra, hence
        // two entries with null.
        assertEquals("[CREDENTIALS_UPDATED=null, CREDENTIALS_UPDATED=null]", heard.toString());
        enter(f.findPreference("pref_alert_on_location_change"), true);
        assertTrue(p.isAlertOnLocationChange());
        assertFalse(new File(DIR, "gotak_credentials.txt").exists()); // the password stays off shared storage
        // With the singletons cleared, Preferences has to reload from storage, which shows the
        // credentials were persisted.
        resetSingletons();
        p = Preferences.getInstance(activity);
        assertEquals("bob/pw", p.getApiUsername() + "/" + p.getApiPassword());
    }

    @Test // the alert switch is read back from the settings file
    public void alertSwitchSurvivesRestart() throws Exception {
        enter(hostSettings().findPreference("pref_alert_on_location_change"), true);
        // Without this reset, the cached Preferences instance would answer without reading the
        // file.
        resetSingletons();
        assertTrue(Preferences.getInstance(activity).isAlertOnLocationChange());
    }
}
