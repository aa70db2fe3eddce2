/*
 * Runs the plugin's life inside the host: onCreate builds the preferences, database, Traccar
 * client and network discovery, registers two broadcast receivers, shows the saved trackers and
 * may start the periodic refresh. Every refresh runs on one scheduler thread, which merges Traccar
 * devices and network trackers, keeps their saved order, stores them, updates the map markers and
 * then posts the list to the main thread. The shown list `trackers` is only touched on the main
 * thread, while `lastRecords` and `lastPositions` belong to the scheduler thread. onCreate must
 * run before getPaneView, since the pane needs the map view and the preferences.
 */
package com.dravitra.plugin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.android.maps.MapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.log.Log;
import com.dravitra.plugin.api.TraccarApiClient;
import com.dravitra.plugin.util.CotUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The plugin's start, created by the host. It creates the parts, refreshes the trackers from the
 * Traccar server and the network every refresh interval, puts them on the map and in the pane.
 */
public class DraviTra implements MapComponent, NetworkDiscoveryManager.NetworkDiscoveryListener {
    private static final String TAG = "DraviTra";

    /**
     * Set by onCreate, so getInstance returns null before the host creates the plugin, and a later
     * onCreate replaces it.
     */
    private static DraviTra instance;

    private Context context;
    private MapView mapView;
    private Preferences preferences;
    private DBHandler dbHandler;
    private TrackerAdapter trackerAdapter;
    private TraccarApiClient traccarClient;
    private NetworkDiscoveryManager networkManager;

    /**
     * With a single thread, scheduled refreshes, credential-triggered refreshes and device updates
     * run one after another, so the refresh-only maps need no lock.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledFuture<?> refreshTask;

    /**
     * The shown list; changed only on the main thread.
     */
    private List<TrackerRecord> trackers = new ArrayList<>();

    // Refresh thread only: what the last refresh saw
    private final Map<String, String> lastKnownCoordinates = new HashMap<>();
    /**
     * Keyed by tracker id; the next refresh compares its ids against these to find trackers whose
     * markers must be removed.
     */
    private Map<String, TrackerRecord> lastRecords = new HashMap<>();
    /**
     * Holds "lat,lon" strings per tracker id, which are compared as text to decide on movement
     * alerts.
     */
    private Map<String, String> lastPositions = new HashMap<>();

    // The pane and the list view it shows
    private View paneView;
    private TertiaryTrackerAdapter tertiaryAdapter;
    private AlternateTrackerAdapter alternateAdapter;
    private DetectionTableFragment tableFragment;

    private final BroadcastReceiver intervalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Only a running refresh is rescheduled.
            if (refreshTask != null) {
                // The extra must be a whole number of seconds; a missing extra makes
                // Long.parseLong throw inside the receiver.
                startRefresh(intent.getStringExtra("refresh_interval"));
            }
        }
    };

    private final BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Runs on the scheduler thread rather than here, so this refresh never overlaps a
            // scheduled one.
            executor.execute(DraviTra.this::refresh);
        }
    };

    public DraviTra() {
    }

    public static DraviTra getInstance() {
        return instance;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public TrackerAdapter getTrackerAdapter() {
        return trackerAdapter;
    }

    @Override
    public void onCreate(Context context, Intent intent, MapView view) {
        instance = this;
        this.context = context;
        this.mapView = view;
        preferences = Preferences.getInstance(context);
        dbHandler = DBHandler.getInstance();
        trackerAdapter = new TrackerAdapter(view.getContext());
        traccarClient = new TraccarApiClient();

        // Discovery starts only when enabled. The listener is set first, so no discovered tracker
        // is reported before this class can receive it.
        networkManager = new NetworkDiscoveryManager(context, null, preferences);
        networkManager.setNetworkDiscoveryListener(this);
        if (preferences.isNetworkDiscoveryEnabled()) {
            networkManager.startNetworkDiscovery();
        }

        AtakBroadcast.getInstance().registerReceiver(intervalReceiver,
                new IntentFilter("com.dravitra.plugin.INTERVAL_UPDATED"));
        AtakBroadcast.getInstance().registerReceiver(credentialsReceiver,
                new IntentFilter("com.dravitra.plugin.CREDENTIALS_UPDATED"));

        // The list is shown before any refresh, so saved trackers appear at once. The refresh
        // replaces the list later.
        trackers = dbHandler.getLatestTrackerRecords();
        showTrackers();

        if (preferences.isAutoConnectEnabled()) {
            startRefresh(preferences.getRefreshInterval());
        }
        Log.d(TAG, "Plugin created with " + trackers.size() + " saved trackers");
    }

    @Override
    public void onDestroy(Context context, MapView view) {
        // shutdownNow interrupts a refresh in progress. After this the executor rejects new tasks,
        // so startRefresh must not run again.
        executor.shutdownNow();
        networkManager.stopNetworkDiscovery();
        AtakBroadcast.getInstance().unregisterReceiver(intervalReceiver);
        AtakBroadcast.getInstance().unregisterReceiver(credentialsReceiver);
        Log.d(TAG, "Plugin destroyed");
    }

    /**
     * The pane the host shows. Made on the first call, which also starts the refresh when it is
     * not running yet.
     */
    public View getPaneView() {
        if (paneView == null) {
            // The pane is built from the map view's context. In the table mode that context is
            // cast to FragmentActivity.
            paneView = createPane(mapView.getContext());
            if (refreshTask == null) {
                startRefresh(preferences.getRefreshInterval());
            }
        }
        return paneView;
    }

    private View createPane(Context ctx) {
        View pane = LayoutInflater.from(ctx).inflate(R.layout.tracker_pane, null);

        pane.findViewById(R.id.pane_settings_button).setOnClickListener(v ->
                ctx.startActivity(new Intent(ctx, PreferenceActivity.class)));

        ((EditText) pane.findViewById(R.id.pane_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The detection table has no filter.
                if (tertiaryAdapter != null) tertiaryAdapter.filter(s.toString());
                if (alternateAdapter != null) alternateAdapter.filter(s.toString());
            }
        });

        RecyclerView list = pane.findViewById(R.id.pane_list);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        // The card size setting picks one of three views: "TERTIARY" gives a draggable, sortable
        // list, "ALTERNATE" gives a list with column headers, and any other value gives the
        // detection table.
        String size = preferences.getCardViewSize();
        if ("TERTIARY".equals(size)) {
            tertiaryAdapter = new TertiaryTrackerAdapter(ctx, trackers);
            // A finished drag replaces the shown list with the adapter's new order and saves that
            // order, so the next refresh reapplies it.
            tertiaryAdapter.setOnOrderChangedListener(newList -> {
                trackers = newList;
                dbHandler.updateTrackerOrder(newList);
            });
            list.setAdapter(tertiaryAdapter);
            new ItemTouchHelper(new ItemMoveCallback(tertiaryAdapter)).attachToRecyclerView(list);

            Spinner sort = pane.findViewById(R.id.pane_sort);
            sort.setVisibility(View.VISIBLE);
            sort.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item,
                    TertiaryTrackerAdapter.SortCriteria.values()));
            sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The position indexes the same SortCriteria.values() array the spinner was
                    // given, so the entries and the criteria line up.
                    tertiaryAdapter.sortBy(TertiaryTrackerAdapter.SortCriteria.values()[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else if ("ALTERNATE".equals(size)) {
            alternateAdapter = new AlternateTrackerAdapter(ctx);
            alternateAdapter.setTrackers(trackers);
            list.setAdapter(alternateAdapter);
            pane.findViewById(R.id.pane_header).setVisibility(View.VISIBLE);
            alternateAdapter.setColumnHeaderClickListeners(
                    pane.findViewById(R.id.header_device_id), pane.findViewById(R.id.header_name),
                    pane.findViewById(R.id.header_address), pane.findViewById(R.id.header_last_updated),
                    pane.findViewById(R.id.header_battery), pane.findViewById(R.id.header_type));
        } else {
            // In table mode both the list and the filter are hidden, because the table does not
            // use the filter.
            list.setVisibility(View.GONE);
            pane.findViewById(R.id.pane_filter).setVisibility(View.GONE);
            pane.findViewById(R.id.pane_table_container).setVisibility(View.VISIBLE);
            // The fragment manager finds the container through the activity, so the fragment is
            // added once the pane is in the activity's window.
            pane.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Attaching can happen more than once, and this guard keeps the fragment from
                    // being added a second time.
                    if (tableFragment != null) return;
                    tableFragment = new DetectionTableFragment();
                    ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                            .add(R.id.pane_table_container, tableFragment).commitNow();
                    showTrackers();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return pane;
    }

    /**
     * Hands the list to the adapters and the table. Main thread only.
     */
    private void showTrackers() {
        // The adapters get the list itself, while the table gets a copy. The table is skipped
        // until its view exists.
        if (tertiaryAdapter != null) tertiaryAdapter.setTrackers(trackers);
        if (alternateAdapter != null) alternateAdapter.setTrackers(trackers);
        if (tableFragment != null && tableFragment.getView() != null) {
            tableFragment.setTrackers(new ArrayList<>(trackers));
        }
    }

    /**
     * (Re)schedules the refresh every interval seconds, the first one at once.
     */
    private synchronized void startRefresh(String interval) {
        // cancel(false) lets a refresh that is already running finish. It only stops later runs.
        if (refreshTask != null) {
            refreshTask.cancel(false);
        }
        // With a fixed delay, the next run starts the given interval after the previous one ends.
        // For "30", the first refresh runs at once, and each later one starts 30 s after the
        // previous one finishes. The interval must be a positive whole number, because a
        // non-number makes parseLong throw and zero makes the scheduler reject the delay.
        refreshTask = executor.scheduleWithFixedDelay(this::refresh, 0, Long.parseLong(interval), TimeUnit.SECONDS);
        Log.d(TAG, "Refresh every " + interval + " s");
    }

    /**
     * Fetches the Traccar devices, adds the network trackers, saves them, puts them on the map and
     * shows them. Runs on the refresh thread.
     */
    private void refresh() {
        try {
            List<TrackerRecord> records = new ArrayList<>();
            String url = preferences.getTraccarUrl();
            // When no URL is set, the Traccar server is skipped and only network trackers are
            // shown.
            if (url != null && !url.isEmpty()) {
                boolean legacy = preferences.isTraccarLegacyApi();
                // In legacy mode the second argument is the username, and otherwise it is the
                // token. The password is passed in both cases.
                traccarClient.setCredentials(url, legacy ? preferences.getApiUsername() : preferences.getTraccarToken(),
                        preferences.getApiPassword(), legacy);
                records.addAll(traccarClient.getDevices(lastKnownCoordinates));
            }
            records.addAll(networkManager.getNetworkTrackers());

            // Each record keeps the display order saved in the database.
            Map<String, Integer> order = new HashMap<>();
            // Only the stored display order is taken from these saved records.
            for (TrackerRecord saved : dbHandler.getLatestTrackerRecords(true)) {
                order.put(saved.getTrackerId(), saved.getDisplayOrder());
            }
            for (TrackerRecord record : records) {
                Integer displayOrder = order.get(record.getTrackerId());
                // Records with no saved order keep the display order they came with.
                if (displayOrder != null) record.setDisplayOrder(displayOrder);
            }
            // List.sort is stable, so records with equal order keep their fetch order, with
            // Traccar devices before network trackers.
            records.sort(Comparator.comparingInt(TrackerRecord::getDisplayOrder));

            dbHandler.saveTrackers(records);
            InMemoryTrackerStore.getInstance().saveTrackers(records);

            Map<String, TrackerRecord> current = new HashMap<>();
            Map<String, String> positions = new HashMap<>();
            for (TrackerRecord record : records) {
                CotUtils.createTrackerMarker(context, record, preferences);
                String position = record.getLatitude() + "," + record.getLongitude();
                String last = lastPositions.get(record.getTrackerId());
                // A tracker seen for the first time has no previous position, so it never alerts.
                // For example, a change from "1.0,2.0" to "1.0,2.5" alerts only when
                // location-change alerts are enabled.
                if (preferences.isAlertOnLocationChange() && last != null && !last.equals(position)) {
                    CotUtils.createTrackerAlert(context, record, preferences);
                }
                current.put(record.getTrackerId(), record);
                positions.put(record.getTrackerId(), position);
            }
            // Trackers that were in the last refresh but are missing now lose their markers. The
            // stored display uid and icon type identify each marker.
            for (TrackerRecord gone : lastRecords.values()) {
                if (!current.containsKey(gone.getTrackerId())) {
                    CotUtils.removeTrackerMarker(gone.getCurrentDisplayUid(), gone.getCotIconType(), preferences);
                }
            }
            // These are only replaced after a refresh succeeds. If a refresh throws first, the
            // next one compares against the older state.
            lastRecords = current;
            lastPositions = positions;

            preferences.setLastUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            // The finished list is handed over on the main thread, so the UI never sees a list
            // still being built.
            mainHandler.post(() -> {
                trackers = records;
                showTrackers();
            });
            Log.d(TAG, "Refreshed " + records.size() + " trackers");
        } catch (Exception e) {
            // Catching every exception keeps the scheduled task alive, since a task that throws
            // would cancel all its later runs.
            Log.e(TAG, "Error refreshing trackers", e);
        }
    }

    /**
     * Edit dialog for a Traccar device: name, model and attributes, saved to the server.
     */
    public void showTraccarDeviceDetailsDialog(TrackerRecord record) {
        Context ctx = mapView.getContext();
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The four fixed attribute fields come first, and the record's additional attributes
        // follow in map order. A key already in the map keeps its place but gets the newer field.
        EditText name = addField(layout, "Name", record.getName());
        EditText model = addField(layout, "Model", record.getModelTag());
        Map<String, EditText> attributeFields = new LinkedHashMap<>();
        attributeFields.put("role", addField(layout, "role", record.getRoleTag()));
        attributeFields.put("color", addField(layout, "color", record.getColorTag()));
        attributeFields.put("markerType", addField(layout, "markerType", record.getMarkerType()));
        attributeFields.put("cotIconType", addField(layout, "cotIconType", record.getCotIconType()));
        for (Map.Entry<String, String> entry : record.getAdditionalAttributes().entrySet()) {
            attributeFields.put(entry.getKey(), addField(layout, entry.getKey(), entry.getValue()));
        }
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(layout);

        new AlertDialog.Builder(ctx)
                .setTitle(record.getName())
                .setView(scroll)
                .setPositiveButton("Save", (dialog, which) -> {
                    // The fields are read in the click handler on the main thread, before the work
                    // moves to the scheduler thread.
                    String newName = name.getText().toString();
                    String newModel = model.getText().toString();
                    Map<String, String> attributes = new LinkedHashMap<>();
                    for (Map.Entry<String, EditText> field : attributeFields.entrySet()) {
                        attributes.put(field.getKey(), field.getValue().getText().toString());
                    }
                    executor.execute(() -> {
                        String message;
                        try {
                            // A numeric id that cannot be parsed throws NumberFormatException. It
                            // is caught below and shown in the toast.
                            boolean ok = traccarClient.updateDevice(Long.parseLong(record.getNumericId()),
                                    newName, newModel, new JSONObject(attributes));
                            message = ok ? "Device updated" : "Device update failed";
                        } catch (Exception e) {
                            Log.e(TAG, "Error updating device " + record.getTrackerId(), e);
                            message = "Device update failed: " + e.getMessage();
                        }
                        String toast = message;
                        // A toast must be shown from the main thread, so it is posted there.
                        mainHandler.post(() -> Toast.makeText(ctx, toast, Toast.LENGTH_SHORT).show());
                        // Refreshes even after a failed update, so the list matches what the
                        // server now holds.
                        refresh();
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Adds a labelled text field to a dialog's layout; the dialogs of both adapters use it.
     */
    static EditText addField(LinearLayout layout, String label, String value) {
        TextView labelView = new TextView(layout.getContext());
        labelView.setText(label);
        layout.addView(labelView);
        EditText field = new EditText(layout.getContext());
        field.setText(value);
        // The label is added before the field, and the caller keeps the returned field so it can
        // read the value on save.
        layout.addView(field);
        return field;
    }

    /**
     * Called by reflection from PreferencesFragment.
     */
    public void saveAutoConnectPreference(boolean enabled) {
        preferences.setAutoConnectEnabled(enabled);
        // Turning auto-connect off only stores the flag. A refresh that is already running keeps
        // its schedule.
        if (enabled) {
            startRefresh(preferences.getRefreshInterval());
        }
    }

    // Network discovery callbacks, on the main thread

    @Override
    public void onNetworkTrackerDiscovered(TrackerRecord tracker) {
        putTracker(tracker);
    }

    @Override
    public void onNetworkTrackerUpdated(TrackerRecord tracker) {
        putTracker(tracker);
    }

    @Override
    public void onNetworkTrackerRemoved(TrackerRecord tracker) {
        // Drops every entry with this tracker id from the shown list.
        trackers.removeIf(t -> tracker.getTrackerId().equals(t.getTrackerId()));
        showTrackers();
    }

    private void putTracker(TrackerRecord tracker) {
        for (int i = 0; i < trackers.size(); i++) {
            if (tracker.getTrackerId().equals(trackers.get(i).getTrackerId())) {
                // An update replaces the entry in place, so it keeps its row. A new id is added at
                // the end. The next refresh replaces the whole list again.
                trackers.set(i, tracker);
                showTrackers();
                return;
            }
        }
        trackers.add(tracker);
        showTrackers();
    }
}
