package com.dravitra.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.atakmap.android.maps.MapView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.GeocoderServer;
import standin.TraccarServer;

/**
 * What the tests share: the plugin's files under /sdcard (kept aside and put back), its
 * singletons, the stand-in servers on 127.0.0.1 with the example data, the host activity with its
 * map view, and a started plugin.
 */
public final class TestSupport {
    public static final String TOKEN = "test-token";
    public static final File DIR = new File("/sdcard/atak/tools/trackers");
    private static final String[] FILES = {"gotak_settings.txt"};
    private static final byte[][] saved = new byte[FILES.length][];

    /** The host stand-in's CoT receive port, fixed once: its receiver binds on first use. */
    public static final int COT_PORT;

    static {
        if (System.getProperty("host.cot.receivePort") == null) {
            System.setProperty("host.cot.receivePort", String.valueOf(freeUdpPort()));
        }
        COT_PORT = Integer.parseInt(System.getProperty("host.cot.receivePort"));
    }

    public static TraccarServer traccar;
    public static File traccarData;
    public static GeocoderServer geocoder;
    public static FragmentActivity activity;
    public static MapView mapView;
    public static DraviTra plugin;

    private TestSupport() {
    }

    /** Keeps the settings files aside, empties the singletons and makes the host's activity and map. */
    public static void setUp() throws Exception {
        for (int i = 0; i < FILES.length; i++) {
            File f = new File(DIR, FILES[i]);
            saved[i] = f.exists() ? Files.readAllBytes(f.toPath()) : null;
            f.delete();
        }
        resetSingletons();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mapView = new MapView(activity);
    }

    /** Stops what a test started and puts the settings files back as they were. */
    public static void tearDown() throws Exception {
        if (plugin != null) {
            plugin.onDestroy(activity, mapView);
            plugin = null;
        }
        if (traccar != null) {
            traccar.stop();
            traccar = null;
        }
        if (geocoder != null) {
            geocoder.stop();
            geocoder = null;
        }
        System.clearProperty("host.cot.sendPort");
        resetSingletons();
        for (int i = 0; i < FILES.length; i++) {
            File f = new File(DIR, FILES[i]);
            f.delete();
            if (saved[i] != null) {
                Files.write(f.toPath(), saved[i]);
            }
        }
    }

    /** Writes the settings file from key, value pairs. */
    public static void settings(String... keyValues) throws IOException {
        Properties props = new Properties();
        File f = new File(DIR, FILES[0]);
        if (f.exists()) {
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                props.load(in);
            }
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            props.store(out, null);
        }
    }

    /** Starts the Traccar stand-in on the example data (a copy) and the geocoder, and points the settings at them. */
    public static void startServers(boolean legacy) throws IOException {
        traccarData = File.createTempFile("traccar", ".json");
        traccarData.deleteOnExit();
        Files.copy(new File("example/traccar.json").toPath(), traccarData.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        traccar = legacy ? new TraccarServer(traccarData, null, "user", "secret")
                : new TraccarServer(traccarData, TOKEN, null, null);
        int traccarPort = traccar.start(0);
        geocoder = new GeocoderServer(new File("example/places.txt"));
        int geocoderPort = geocoder.start(0);
        settings(Preferences.PREF_TRACCAR_URL, "http://127.0.0.1:" + traccarPort,
                Preferences.PREF_TRACCAR_TOKEN, TOKEN,
                Preferences.PREF_TRACCAR_LEGACY_API, String.valueOf(legacy),
                "pref_geocoding_url", "http://127.0.0.1:" + geocoderPort);
    }

    /** Creates the plugin as the host does, with the given card view size. */
    public static DraviTra startPlugin(String cardViewSize) throws IOException {
        settings(Preferences.PREF_CARD_VIEW_SIZE, cardViewSize);
        plugin = new DraviTra();
        plugin.onCreate(activity, new Intent(), mapView);
        activity.setContentView(plugin.getPaneView());
        return plugin;
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void resetSingletons() throws Exception {
        DBHandler.releaseInstance();
        for (Class<?> c : new Class<?>[] {Preferences.class, InMemoryTrackerStore.class, DraviTra.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static int freeUdpPort() {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
