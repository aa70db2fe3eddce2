package com.dravitra.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.am;
import com.atakmap.android.maps.ay;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.dravitra.plugin.DraviTra;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example host: does the host's part under Robolectric. It makes the host activity and the map
 * view, starts the plugin, shows its pane and prints what lands on the map, the map focus and the
 * pane's rows whenever they change, until it is stopped or the given time is up.
 *
 * <p>Arguments: {@code [seconds]} (default 120). The host stand-in's UDP ports come from the system
 * properties {@code host.cot.receivePort} (CoT received) and {@code host.cot.sendPort} (CoT sent).
 * The plugin reads its settings from its settings file itself.
 */
public class ExampleHost {
    private static final String TAG = "ExampleHost";
    private static final String SECONDS_PROPERTY = "example.seconds";
    private static final String RECEIVE_PORT_PROPERTY = "host.cot.receivePort";

    public static void main(String[] args) {
        // Handed to the test class through a system property: Robolectric loads that class anew.
        System.setProperty(SECONDS_PROPERTY, args.length > 0 ? args[0] : "120");
        // The host stand-in listens for CoT on this port once the plugin starts.
        if (System.getProperty(RECEIVE_PORT_PROPERTY) == null) {
            System.setProperty(RECEIVE_PORT_PROPERTY, "4242");
        }
        // The same setting the build gives the tests.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Ends the plugin's and the host stand-in's remaining threads too.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host loop, as the single test of a Robolectric test class.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Host {

        @Test
        public void host() throws Exception {
            long seconds = Long.parseLong(System.getProperty(SECONDS_PROPERTY, "120"));
            System.out.println(TAG + ": receiving CoT on UDP port "
                    + System.getProperty(RECEIVE_PORT_PROPERTY) + " for " + seconds + " s");

            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            MapView mapView = new MapView(activity);
            DraviTra draviTra = new DraviTra();
            draviTra.onCreate(activity, new Intent(), mapView);
            View pane = draviTra.getPaneView();
            activity.setContentView(pane);

            Map<String, String> items = new LinkedHashMap<>();
            String focus = "";
            List<String> rows = new ArrayList<>();
            long end = System.currentTimeMillis() + seconds * 1000;
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                // Runs what the background threads posted; the looper's clock follows the real one,
                // so delayed posts run on time too.
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;

                Map<String, String> nowItems = mapItems();
                for (Map.Entry<String, String> item : nowItems.entrySet()) {
                    if (!item.getValue().equals(items.get(item.getKey()))) {
                        System.out.println("map: " + item.getValue());
                    }
                }
                for (String uid : items.keySet()) {
                    if (!nowItems.containsKey(uid)) {
                        System.out.println("map: removed " + uid);
                    }
                }
                items = nowItems;

                GeoPoint point = mapView.getFocusPoint();
                String nowFocus = point == null ? "" : point.getLatitude() + ", " + point.getLongitude();
                if (!nowFocus.equals(focus)) {
                    System.out.println("focus: " + nowFocus);
                    focus = nowFocus;
                }

                List<String> nowRows = paneRows(pane);
                if (!nowRows.equals(rows)) {
                    System.out.println("pane: " + nowRows.size() + " rows");
                    for (String row : nowRows) {
                        System.out.println("  " + row);
                    }
                    rows = nowRows;
                }

                Thread.sleep(200);
            }
            draviTra.onDestroy(activity, mapView);
        }

        /**
         * The map's items by uid: uid | type | callsign | lat | lon.
         */
        private static Map<String, String> mapItems() {
            Map<String, String> items = new LinkedHashMap<>();
            for (am item : new ArrayList<>(MapView.getMapView().getRootGroup().getItems())) {
                String line = item.getUID() + " | " + item.getType() + " | "
                        + item.getMetaString("callsign", "");
                if (item instanceof ay) {
                    GeoPoint point = ((ay) item).getPoint();
                    line += " | " + point.getLatitude() + " | " + point.getLongitude();
                }
                items.put(item.getUID(), line);
            }
            return items;
        }

        /**
         * The rows of the first list shown in the pane, each row's texts joined with " | ".
         */
        private static List<String> paneRows(View pane) {
            List<String> rows = new ArrayList<>();
            RecyclerView list = findList(pane);
            if (list != null) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    List<String> texts = new ArrayList<>();
                    collectTexts(list.getChildAt(i), texts);
                    rows.add(String.join(" | ", texts));
                }
            }
            return rows;
        }

        private static RecyclerView findList(View view) {
            if (view instanceof RecyclerView && view.isShown()) {
                return (RecyclerView) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    RecyclerView found = findList(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static void collectTexts(View view, List<String> texts) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectTexts(group.getChildAt(i), texts);
                }
            }
        }
    }
}
