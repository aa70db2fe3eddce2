/*
 * Backs a RecyclerView table of tracker records. setTrackers keeps a full copy, filter rebuilds
 * the shown list from it, and sortByColumn orders that shown list before telling the view to
 * redraw. The stored query and sort column let each setTrackers call re-apply both to fresh data.
 * Each bound row shows a shortened address, a colored battery level and a color-tag dot, with text
 * scaled from the DraviTra font preference. Tapping the name or dot pans the map to the record,
 * tapping elsewhere opens a details dialog chosen by the record's source, and header taps sort,
 * flipping direction on a repeat.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.util.b;
import com.atakmap.coremap.maps.coords.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AlternateTrackerAdapter extends RecyclerView.Adapter<AlternateTrackerAdapter.ViewHolder> {
    private static final String LOGTAG = "AlternateTrackerAdapter";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
    
    private final Context context;
    /**
     * Rows currently shown, after filtering and sorting. Rows are bound by position from this
     * list, and getTrackers returns it as is, so callers see the live list.
     */
    private List<TrackerRecord> trackers;
    /**
     * Unfiltered copy of the last list given to setTrackers. filter always rebuilds the shown list
     * from here, so a narrower query never loses rows for a later, wider one.
     */
    private List<TrackerRecord> originalTrackers;
    private OnItemClickListener listener;
    /**
     * Last query, kept in lower case so setTrackers can re-apply it to fresh data; empty means
     * show everything.
     */
    private String currentFilter = "";
    
    private View deviceIdHeader;
    private View nameHeader;
    private View addressHeader;
    private View lastUpdatedHeader;
    private View batteryHeader;
    
    private View currentSortColumn;
    /**
     * Direction of the active sort; reset to ascending whenever a header tap picks a different
     * column.
     */
    private boolean isAscendingSortOrder = true;
    /**
     * Column constant of the active sort, or -1 while no column has been chosen; filter re-sorts
     * by it after each rebuild.
     */
    private int currentSortColumnId = -1;
    
    public static final int COLUMN_DEVICE_ID = 0;
    public static final int COLUMN_NAME = 1;
    public static final int COLUMN_ADDRESS = 2;
    public static final int COLUMN_LAST_UPDATED = 3;
    public static final int COLUMN_BATTERY = 4;
    
    /**
     * Holds the row's child views, looked up once when the row is inflated so each rebind only
     * sets their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView addressText;
        final TextView lastUpdatedText;
        final TextView batteryText;
        final View statusIndicator;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            addressText = itemView.findViewById(R.id.address);
            lastUpdatedText = itemView.findViewById(R.id.last_updated);
            batteryText = itemView.findViewById(R.id.battery);
            statusIndicator = itemView.findViewById(R.id.status_indicator);
        }
    }
    
    public interface OnItemClickListener {
        void onItemClick(TrackerRecord tracker, int position);
    }
    
    /**
     * Both lists start empty, so the table shows no rows until setTrackers is called.
     */
    public AlternateTrackerAdapter(Context context) {
        this.context = context;
        this.trackers = new ArrayList<>();
        this.originalTrackers = new ArrayList<>();
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView; the parent
        // is used only to build the row's layout parameters.
        View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.alternate_table_row, parent, false);
        return new ViewHolder(view);
    }
    
    /**
     * A row's name: the name tag first, then the name, then the serial. TrackerAdapter's rows and
     * both list filters use it too.
     */
    static String displayName(TrackerRecord tracker) {
        String displayName = tracker.getNameTag();
        // An empty tag counts as missing. When the name is also null or empty the serial is
        // returned, whatever it holds.
        if (displayName == null || displayName.isEmpty()) {
            if (tracker.getName() != null && !tracker.getName().isEmpty()) {
                displayName = tracker.getName();
            } else {
                displayName = tracker.getSerial();
            }
        }
        return displayName;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrackerRecord tracker = trackers.get(position);
        
        holder.nameText.setText(displayName(tracker));
        
        // Country names in the address are shortened for the narrow column. Order matters:
        // replacing "United States" before "United States of America" would turn the long form
        // into "USA of America", and the later "America" rule would then make it "USA of USA".
        String address = tracker.getAddress();
        if (address != null) {
            address = address.replace("United Kingdom", "UK")
                             .replace("United States of America", "USA")
                             .replace("United States", "USA")
                             .replace("America", "USA")
                             .replace("Great Britain", "UK")
                             .replace("England", "UK")
                             .replace("Scotland", "UK")
                             .replaceAll("(?<!New South )Wales", "UK") // the Australian state keeps its name
                             .replace("Northern Ireland", "UK");
            holder.addressText.setText(address);
        } else {
            holder.addressText.setText("");
        }
        
        holder.lastUpdatedText.setText(tracker.getFormattedTime());
        
        // A negative battery value means no reading and shows "--". Otherwise the level picks a
        // color: above 50 is green, 15 or less is red, and 16 to 50 is orange, so 50 shows orange
        // and 15 red.
        int battery = tracker.getBattery();
        if (battery >= 0) {
            holder.batteryText.setText(String.format(Locale.US, "%d%%", battery));
            
            if (battery > 50) {
                holder.batteryText.setTextColor(Color.GREEN);
            } else if (battery <= 15) {
                holder.batteryText.setTextColor(Color.RED);
            } else {
                holder.batteryText.setTextColor(Color.rgb(255, 165, 0));
            }
        } else {
            holder.batteryText.setText("--");
            holder.batteryText.setTextColor(Color.WHITE);
        }
        
        // A missing or unknown color tag falls back to a cyan dot. Both branches set the
        // background, tint and visibility because recycled rows keep whatever a previous record
        // left.
        String colorTag = tracker.getColorTag();
        
        if (colorTag != null && !colorTag.isEmpty() && ColorUtils.isValidColorName(colorTag)) {
            int color = ColorUtils.getColorForName(colorTag);
            
            holder.statusIndicator.setBackgroundResource(R.drawable.circle_indicator);
            holder.statusIndicator.setBackgroundTintList(ColorStateList.valueOf(color));
            holder.statusIndicator.setVisibility(View.VISIBLE);
        } else {
            int statusColor = ColorUtils.getColorForName("Cyan");
            
            holder.statusIndicator.setBackgroundResource(R.drawable.circle_indicator);
            holder.statusIndicator.setBackgroundTintList(ColorStateList.valueOf(statusColor));
            holder.statusIndicator.setVisibility(View.VISIBLE);
        }
        
        // Listeners are replaced on every bind since holders are reused for other records; the
        // name and dot lambdas capture this bind's tracker.
        holder.itemView.setOnClickListener(null);
        holder.nameText.setOnClickListener(null);
        holder.statusIndicator.setOnClickListener(null);

        holder.nameText.setOnClickListener(v -> {
            Log.d(LOGTAG, "Alternate view Name clicked, panning map to: " + tracker.getTrackerId());
            panMapToTrackerWithScale(tracker);
        });
        holder.statusIndicator.setOnClickListener(v -> {
            Log.d(LOGTAG, "Alternate view Status Indicator clicked, panning map to: " + tracker.getTrackerId());
            panMapToTrackerWithScale(tracker);
        });

        // The row tap reads the position at click time instead of the captured record, so it acts
        // on whatever record the row holds now. NO_POSITION means the row has no current place in
        // the adapter, and the tap is ignored.
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            final TrackerRecord clickedTracker = trackers.get(adapterPosition);

            DraviTra instance = DraviTra.getInstance();
            if (instance == null) {
                Log.e(LOGTAG, "DraviTra instance is null, cannot handle click.");
                return;
            }

            // Only a source exactly equal to "traccar" gets DraviTra's own dialog. Every other
            // source, null included, goes to the main TrackerAdapter's dialog.
            if ("traccar".equals(clickedTracker.getRecordSource())) {
                instance.showTraccarDeviceDetailsDialog(clickedTracker);
            } else {
                 TrackerAdapter trackerAdapter = instance.getTrackerAdapter();
                 if (trackerAdapter != null) {
                     trackerAdapter.showDeviceDetailsDialog(clickedTracker);
                 } else {
                     Log.e(LOGTAG, "Cannot show details, main TrackerAdapter not available.");
                     Toast.makeText(context, "Cannot show details, adapter not ready.", Toast.LENGTH_SHORT).show();
                 }
            }
        });
        
        // Text sizes and padding are set last and on every bind, so a changed font-scale
        // preference reaches rows as they are rebound.
        applyFontScale(holder);
    }
    
    @Override
    public int getItemCount() {
        return trackers.size();
    }
    
    /**
     * Keeps its own copy of the given list, so later changes to the caller's list don't reach the
     * table; null leaves it empty. Re-running the stored filter then rebuilds the shown rows and
     * re-applies the sort.
     */
    public void setTrackers(List<TrackerRecord> trackers) {
        this.originalTrackers.clear();
        if (trackers != null) {
            this.originalTrackers.addAll(trackers);
        }
        
        filter(currentFilter);
    }
    
    /**
     * query must not be null. It is lower-cased with the default locale and kept as the current
     * filter.
     */
    public void filter(String query) {
        currentFilter = query.toLowerCase(Locale.getDefault());

        List<TrackerRecord> filteredList = new ArrayList<>();
        if (currentFilter.isEmpty()) {
            filteredList.addAll(originalTrackers);
        } else if ("no gps".equals(currentFilter)) {
             for (TrackerRecord tracker : originalTrackers) {
                 String locType = tracker.getLocationType();
                 if (locType != null && (locType.equalsIgnoreCase("gsm") || locType.equalsIgnoreCase("wifi") || locType.equalsIgnoreCase("invalid"))) {
                     filteredList.add(tracker);
                 }
             }
        } else {
             // Any other query keeps a record when the query is a substring of an extra
             // attribute's key or value, the shown name, the address, serial, hardware id or
             // battery number. For example "5" keeps a record at 45% battery, and "-" keeps one
             // whose battery is -1.
             for (TrackerRecord tracker : originalTrackers) {
                 boolean matchesAttribute = false;
                 if (tracker.getAdditionalAttributes() != null) {
                     for(Map.Entry<String, String> entry : tracker.getAdditionalAttributes().entrySet()) {
                         boolean keyMatches = (entry.getKey() != null && entry.getKey().toLowerCase(Locale.getDefault()).contains(currentFilter));
                         boolean valueMatches = (entry.getValue() != null && entry.getValue().toLowerCase(Locale.getDefault()).contains(currentFilter));
                         if (keyMatches || valueMatches) {
                             matchesAttribute = true;
                             break;
                         }
                     }
                 }

                String shownName = displayName(tracker); // the row's name: the name tag, else the name
                if (matchesAttribute ||
                    (shownName != null && shownName.toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                    (tracker.getAddress() != null && tracker.getAddress().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                    (tracker.getSerial() != null && tracker.getSerial().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                    (tracker.getHwId() != null && tracker.getHwId().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                    String.valueOf(tracker.getBattery()).contains(currentFilter)) {
                    filteredList.add(tracker);
                }
            }
        }

        // The shown list is cleared and refilled in place rather than replaced, so the reference
        // handed out by getTrackers stays current.
        this.trackers.clear();
        this.trackers.addAll(filteredList);

        // With a sort column chosen, the list is re-sorted with doToggle false so the direction is
        // kept, and that call also notifies the view. An empty result skips sorting and just
        // notifies.
        if (currentSortColumnId != -1 && !trackers.isEmpty()) {
            sortByColumn(currentSortColumnId, false);
        } else {
            notifyDataSetChanged();  
        }
    }
    
    /**
     * All five header views must be non-null, since a listener is set on each without a check. The
     * views are kept so updateSortIndicators can reach them.
     */
    public void setColumnHeaderClickListeners(View deviceIdHeader, View nameHeader, 
                                             View addressHeader, View lastUpdatedHeader, 
                                             View batteryHeader, View typeHeader) {
        this.deviceIdHeader = deviceIdHeader;
        this.nameHeader = nameHeader;
        this.addressHeader = addressHeader;
        this.lastUpdatedHeader = lastUpdatedHeader;
        this.batteryHeader = batteryHeader;
        
        // A header tap goes through the toggling sortByColumn, so tapping the same header again
        // flips the order.
        deviceIdHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_DEVICE_ID);
            updateSortIndicators();
        });
        
        nameHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_NAME);
            updateSortIndicators();
        });
        
        addressHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_ADDRESS);
            updateSortIndicators();
        });
        
        lastUpdatedHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_LAST_UPDATED);
            updateSortIndicators();
        });
        
        batteryHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_BATTERY);
            updateSortIndicators();
        });
        
        updateSortIndicators();
    }
    
    /**
     * Entry point for header taps. It always toggles, unlike the re-sort done by filter.
     */
    public void sortByColumn(int columnId) {
        sortByColumn(columnId, true);
    }

    public void sortByColumn(int columnId, boolean doToggle) {
        // An empty list returns before any state changes, so a tap then neither records the column
        // nor flips the direction.
        if (trackers == null || trackers.isEmpty()) {
            Log.d(LOGTAG, "Cannot sort: trackers list is empty or null");
            return;
        }
        
        Log.d(LOGTAG, "Sorting by column: " + columnId + ", current sort column: " + currentSortColumnId);
        
        // Tracing taps: name once gives ascending, name again gives descending, then battery
        // resets to ascending. With doToggle false the direction is left as is and only the column
        // is recorded.
        if (doToggle && currentSortColumnId == columnId) {
            isAscendingSortOrder = !isAscendingSortOrder;
            Log.d(LOGTAG, "Toggling sort direction to: " + (isAscendingSortOrder ? "ascending" : "descending"));
        } else {
            if (doToggle) {
                isAscendingSortOrder = true;
                Log.d(LOGTAG, "New sort column, resetting to ascending");
            }
            currentSortColumnId = columnId;
        }
        
        Comparator<TrackerRecord> comparator = null;
        
        if (columnId == COLUMN_DEVICE_ID) {
            // Serials compare with String ordering, which is case-sensitive, so upper-case letters
            // come before lower-case ones.
            comparator = Comparator.comparing(TrackerRecord::getSerial);
            Log.d(LOGTAG, "Using device ID comparator");
        } else if (columnId == COLUMN_NAME) {
            // The sort key is the name tag, or the serial when the tag is null or empty; the plain
            // name is not consulted here.
            comparator = Comparator.comparing(tracker -> {
                String name = tracker.getNameTag();
                return (name == null || name.isEmpty()) ? tracker.getSerial() : name;
            });
            Log.d(LOGTAG, "Using name comparator");
        } else if (columnId == COLUMN_ADDRESS) {
            // Null addresses become empty text and so come first in ascending order.
            comparator = Comparator.comparing(tracker -> {
                String addr = tracker.getAddress();
                return addr == null ? "" : addr;
            });
            Log.d(LOGTAG, "Using address comparator");
        } else if (columnId == COLUMN_LAST_UPDATED) {
            // Expects text like yyyy-MM-dd'T'HH:mm:ss.SSS with an offset (+00:00 or Z). Empty or
            // unparseable values become epoch 0, so they sort oldest.
            comparator = Comparator.comparing(tracker -> {
                String lastConnectionString = tracker.getRawLastConnectionString();
                if (lastConnectionString != null && !lastConnectionString.isEmpty()) {
                    try {
                        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
                        parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return parseFormat.parse(lastConnectionString);
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Error parsing date: " + e.getMessage());
                        return new Date(0);
                    }
                }
                return new Date(0);
            });
            Log.d(LOGTAG, "Using last updated comparator");
        } else if (columnId == COLUMN_BATTERY) {
            // Missing readings are negative, so they sort before 0% in ascending order, as in -1,
            // 10, 80.
            comparator = Comparator.comparingInt(TrackerRecord::getBattery);
            Log.d(LOGTAG, "Using battery comparator");
        }
        
        // An unrecognized column id leaves the list in its current order and does not notify the
        // view.
        if (comparator != null) {
            if (!isAscendingSortOrder) {
                // Descending reverses the whole comparator. Collections.sort is stable, so records
                // with equal keys keep their previous relative order either way.
                comparator = comparator.reversed();
            }
            
            Collections.sort(trackers, comparator);
            
            notifyDataSetChanged(); 
            updateSortIndicators();
            
            Log.d(LOGTAG, "Sort applied - column: " + columnId + 
                  ", direction: " + (isAscendingSortOrder ? "ascending" : "descending") + 
                  ", items: " + trackers.size());
        } else {
            Log.e(LOGTAG, "No comparator found for column: " + columnId);
        }
    }
    
    /**
     * Clears the background of every stored header by setting resource 0; headers not yet set are
     * skipped.
     */
    private void updateSortIndicators() {
        if (deviceIdHeader != null) deviceIdHeader.setBackgroundResource(0);
        if (nameHeader != null) nameHeader.setBackgroundResource(0);
        if (addressHeader != null) addressHeader.setBackgroundResource(0);
        if (lastUpdatedHeader != null) lastUpdatedHeader.setBackgroundResource(0);
        if (batteryHeader != null) batteryHeader.setBackgroundResource(0);
    }
    
    /**
     * Returns the adapter's own shown list, not a copy; it changes with every filter and sort.
     */
    public List<TrackerRecord> getTrackers() {
        return trackers;
    }

    private void panMapToTrackerWithScale(TrackerRecord tracker) {
        if (tracker == null) {
            Log.w(LOGTAG, "panMapToTrackerWithScale: Cannot pan map, tracker record is null.");
            return;
        }
        
        // A latitude and longitude of exactly 0,0 are taken as no location. In that case the pan
        // is skipped and a toast names the tracker.
        double lat = tracker.getLatitude();
        double lon = tracker.getLongitude();
        String trackerId = (tracker.getTrackerId() != null) ? tracker.getTrackerId() : "UNKNOWN";
        
        Log.d(LOGTAG, "panMapToTrackerWithScale: Attempting to pan for tracker " + trackerId + 
              " at Lat=" + lat + ", Lon=" + lon);

        if (lat == 0.0 && lon == 0.0) {
            Log.w(LOGTAG, "panMapToTrackerWithScale: Skipping map pan for tracker " + trackerId + " - Coordinates are (0,0)");
            Toast.makeText(context, "Tracker " + trackerId + " has no valid location.", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            MapView mapView = MapView.getMapView(); 
            if (mapView != null) {
                GeoPoint point = new GeoPoint(lat, lon);
                // Create an array with the single point
                GeoPoint[] points = new GeoPoint[]{point};
                
                Log.d(LOGTAG, "panMapToTrackerWithScale: Panning using ATAKUtilities.scaleToFit with point: " + point.toString());
                // Call the static scaleToFit method with the map view, points array, width, and height
                int padding = 3000; // Subtracted from the map dimensions
                int mapWidth = mapView.getWidth();
                int mapHeight = mapView.getHeight();
                // Each map dimension minus the padding is floored at 100 when it would be zero or
                // less. A map 2400 pixels wide gives 100, and one 3500 pixels wide gives 500.
                int availableWidth = mapWidth - padding;
                int availableHeight = mapHeight - padding;
                
                // Ensure minimum dimensions
                if (availableWidth <= 0) availableWidth = 100;
                if (availableHeight <= 0) availableHeight = 100;
                
                // The single point and the adjusted width and height are passed in that order. An
                // exception from here is caught below and reported with a toast.
                b.a(mapView, points, availableWidth, availableHeight);
                Log.i(LOGTAG, "panMapToTrackerWithScale: Successfully called scaleToFit for tracker " + trackerId);
            } else {
                Log.e(LOGTAG, "panMapToTrackerWithScale: MapView is null.");
                Toast.makeText(context, "Error: MapView not available.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "panMapToTrackerWithScale: Exception occurred while calling scaleToFit for tracker " + trackerId, e);
            Toast.makeText(context, "Error focusing map.", Toast.LENGTH_SHORT).show();
        }
    }
    
    // Apply font scaling to all text elements in the item view
    private void applyFontScale(ViewHolder holder) {
        // Get the DraviTra instance and font scale
        DraviTra instance = DraviTra.getInstance();
        // Stays at 1.0 when DraviTra or its preferences are not available.
        float fontScale = 1.0f; // Default scale
        
        if (instance != null && instance.getPreferences() != null) {
            fontScale = instance.getPreferences().getFontScale();
        }
        
        // Apply dynamic text sizing for all TextViews
        final float BASE_NAME_SIZE = 14.0f;
        final float BASE_ADDRESS_SIZE = 12.0f;
        final float BASE_DETAILS_SIZE = 11.0f;
        
        // Sizes are scale-independent pixels times the preference. At a scale of 1.5 the name is
        // 21sp, the address and battery 18sp, and the time 16.5sp.
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_NAME_SIZE * fontScale);
        holder.addressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_ADDRESS_SIZE * fontScale);
        holder.lastUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_DETAILS_SIZE * fontScale);
        holder.batteryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_ADDRESS_SIZE * fontScale);
        
        // Adjust padding around elements based on font scale
        final int BASE_ROW_PADDING = 8; // in dp
        // Row padding is 8dp turned into pixels with the screen density and then scaled. Density
        // 2.0 and scale 1.5 give round(24.0) = 24 pixels on each side.
        int scaledPadding = Math.round(BASE_ROW_PADDING * holder.itemView.getContext().getResources().getDisplayMetrics().density * fontScale);
        holder.itemView.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
    }
    
    // Utility method to convert km/h to mph
    private double convertKmhToMph(double kmh) {
        // For example, 100 km/h gives 62.1371 mph.
        return kmh * 0.621371;
    }
}
