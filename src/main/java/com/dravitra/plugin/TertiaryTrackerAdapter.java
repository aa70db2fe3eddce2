package com.dravitra.plugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import atak.core.gc;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.am;
import com.atakmap.android.maps.ar;
import com.atakmap.android.util.b;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.dravitra.plugin.util.CotUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows tracker rows and supports drag reordering. trackerList holds what is shown, after
 * filtering and sorting. originalList holds every record and is the source each filter pass
 * rebuilds from.
 */
public class TertiaryTrackerAdapter extends RecyclerView.Adapter<TertiaryTrackerAdapter.ViewHolder> implements ItemMoveCallback.ItemTouchHelperAdapter {
    private static final String LOGTAG = "TertiaryTrackerAdapter";

    /**
     * Both lists are copied from the caller in the constructor, so filtering, sorting and dragging
     * never change the caller's list.
     */
    private List<TrackerRecord> trackerList;
    private final Context context;
    private OnItemClickListener listener;
    private final Preferences preferences;

    private OnOrderChangedListener orderListener;

    private SortCriteria currentSort = SortCriteria.DEFAULT;
    private boolean isAscending = true;

    // Keep a copy of the original list for filtering
    private final List<TrackerRecord> originalList = new ArrayList<>();
    /**
     * Stored lowercased so setTrackers can re-apply the same query to new data.
     */
    private String currentFilter = "";

    // Reordering can be turned on/off depending on the filter state
    private boolean isDragEnabled = true;

    // Listeners
    public interface OnOrderChangedListener {
        void onOrderChanged(List<TrackerRecord> newList);
    }

    public void setOnOrderChangedListener(OnOrderChangedListener listener) {
        this.orderListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(TrackerRecord tracker, int position);
    }

    public TertiaryTrackerAdapter(Context context, List<TrackerRecord> trackerList) {
        this.context = context;
        this.preferences = Preferences.getInstance(context);
        // trackerList and originalList are separate copies, so clearing one inside filter() cannot
        // empty the other.
        this.trackerList = new ArrayList<>(trackerList);
        this.originalList.addAll(trackerList);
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tertiary_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Holders are recycled, so every optional view below is set to VISIBLE or GONE on each
        // bind. Otherwise a row would keep whatever the previous tracker left there.
        final TrackerRecord tracker = trackerList.get(position);

        applyFontScale(holder);

        String displayName = (tracker.getNameTag() != null && !tracker.getNameTag().isEmpty()) ? tracker.getNameTag() : tracker.getName();
        int batteryLevel = tracker.getBattery();

        // DEBUG: Track which devices get battery status appended
        String deviceSource = tracker.getRecordSource();
        boolean isNetworkDevice = "network".equals(deviceSource);
        boolean hasBatteryData = batteryLevel >= 0;
        
        // Name suffix thresholds: a battery below 10 gets " (CHARGE)" and 10 to 19 gets " (LOW
        // BAT)". Network records and negative readings, meaning no sensor, get no suffix.
        if (!isNetworkDevice && hasBatteryData) {
            // Only non-network devices with battery data get battery status
            if (batteryLevel < 10) {
                displayName = displayName + " (CHARGE)";
                Log.d(LOGTAG, "\u26a0\ufe0f Appending (CHARGE) to device '" + tracker.getName() + "': source=" + deviceSource + ", battery=" + batteryLevel);
            } else if (batteryLevel < 20) {
                displayName = displayName + " (LOW BAT)";
                Log.d(LOGTAG, "\u26a0\ufe0f Appending (LOW BAT) to device '" + tracker.getName() + "': source=" + deviceSource + ", battery=" + batteryLevel);
            }
        } else {
            String reason = isNetworkDevice ? "network discovered device (excluded)" : 
                          (!hasBatteryData ? "no battery sensor (battery=" + batteryLevel + ")" : "unknown exclusion");
            Log.d(LOGTAG, "\u2705 NO battery status appended to '" + tracker.getName() + "': source=" + deviceSource + ", battery=" + batteryLevel + " (" + reason + ")");
        }

        // Check for charging conditions
        boolean isCharging = tracker.getAverageCharge() != null && tracker.getAverageCharge() == 255 || 
                            (tracker.isCurrentCharging() && !isNetworkDevice);
        
        // Special case: Network devices need battery data to show charging indicator
        if (!isCharging && tracker.isCurrentCharging() && isNetworkDevice) {
            // A charging network record shows the bolt only when it also reports a battery value
            // of 0 or more.
            if (tracker.getBattery() >= 0) {
                isCharging = true; // Network device actually has battery readings
                Log.d(LOGTAG, "\u26a1 Network device '" + tracker.getName() + "' showing charging indicator: has battery data (" + tracker.getBattery() + "%)");
            } else {
                Log.d(LOGTAG, "\ud83d\udeab Network device '" + tracker.getName() + "' NOT showing charging indicator: no battery data (battery=" + tracker.getBattery() + ")");
            }
        }

        // The isCharging expression above groups as (average charge == 255) or (currently charging
        // and not network), because && binds tighter than ||.
        if (isCharging) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(displayName);
            ssb.append(" \u26a1\ufe0e");
            // Color the original name with the default text color.
            int originalColor = holder.nameText.getCurrentTextColor();
            // The span covers only the name, so the appended bolt can take its own color.
            ssb.setSpan(new ForegroundColorSpan(originalColor), 0, displayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Color the bolt with green.
            ssb.setSpan(new ForegroundColorSpan(Color.GREEN), displayName.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.nameText.setText(ssb);
        } else {
            // If not charging, just set the plain text.
            holder.nameText.setText(displayName);
        }

        // Contact Role (Tertiary)
        String role = tracker.getRoleTag();
        if (role != null && !role.isEmpty()) {
            holder.roleText.setText(role);
            holder.roleText.setVisibility(View.VISIBLE);
        } else {
            holder.roleText.setVisibility(View.GONE);
        }

        // Address (Tertiary)
        String address = tracker.getAddress();
        // The replacements run longest first. If "United States" ran first, "United States of
        // America" would end up as "USA of USA".
        if (address != null && !address.isEmpty()) {
            // Shorten the address here
            String shortenedAddress = address
                    .replace("United States of America", "USA")
                    .replace("United States", "USA")
                    .replace("America", "USA");
            holder.addressText.setText(shortenedAddress);
            holder.addressText.setVisibility(View.VISIBLE);
        } else {
            holder.addressText.setVisibility(View.GONE);
        }

        // Last Updated (Tertiary)
        String lastUpdated = tracker.getFormattedTime();
        holder.lastUpdatedText.setText("Seen " + lastUpdated);

        // No GPS Assist status indicator
        String locationType = tracker.getLocationType();
        // Hidden for null or "gps". "wifi" and "gsm" show in yellow; any other value shows "(No
        // GPS)" in red.
        if (locationType != null && !locationType.equalsIgnoreCase("gps")) {
            String warningText;
            int textColor;
            if (locationType.equalsIgnoreCase("wifi")) {
                warningText = " (WIFI Assist / No GPS)";
                textColor = Color.YELLOW;
            } else if (locationType.equalsIgnoreCase("gsm")) {
                warningText = " (GSM Assist / No GPS)";
                textColor = Color.YELLOW;
            } else { // any other location type
                warningText = " (No GPS)";
                textColor = Color.RED;
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder(warningText);
            ssb.setSpan(new ForegroundColorSpan(textColor), 0, warningText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.locationStatusText.setText(ssb);
            holder.locationStatusText.setVisibility(View.VISIBLE);
        } else {
            // If locationType is "gps" or null, hide the indicator
            holder.locationStatusText.setVisibility(View.GONE);
        }

        // SOS / Emergency Indicator
        if (tracker.isSosActive()) {
            // The red tint is set on the shared row background. The else branch must clear it, or
            // a recycled row would stay red after SOS ends.
            holder.sosIndicatorText.setVisibility(View.VISIBLE);

            // Apply red 50% opacity overlay to the whole item via the root view's background
            holder.itemView.getBackground().setColorFilter(Color.parseColor("#80FF0000"), PorterDuff.Mode.SRC_ATOP);

        } else {
            // When SOS is not active, hide the indicator
            holder.sosIndicatorText.setVisibility(View.GONE);

            // Remove the red overlay by clearing the color filter
            holder.itemView.getBackground().clearColorFilter();
        }

        // --- Extract Speed and Altitude ---
        double speedKph = tracker.getSpeed();
        // Speed is stored in km/h and converted only for display. For example, 100 km/h shows as
        // "62.1 mph".
        String speedUnit = preferences.isSpeedUnitMph() ? "mph" : "km/h";
        double displaySpeed = preferences.isSpeedUnitMph() ? convertKmhToMph(speedKph) : speedKph;

        String altitudeUnit;
        double displayAltitude;
        if (preferences.isDistanceUnitFeet()) {
            altitudeUnit = "ft";
            // For example, 100 m shows as "328 ft".
            displayAltitude = tracker.getAltitude() * 3.28084; // Meters to feet
        } else { // Default to meters
            altitudeUnit = "m";
            displayAltitude = tracker.getAltitude(); // Already in meters
        }

        // Line 4: Speed & Altitude (or Speed, Altitude, Distance)
        String speedAltText = String.format(Locale.US, "Speed: %.1f %s / Alt: %s", displaySpeed, speedUnit, altitudeUnit.equals("ft") ? String.format(Locale.US, "%.0f ft", displayAltitude) : String.format(Locale.US, "%.0f m", displayAltitude));

        // Add Distance to SpeedAltitude text
        MapView mapView = MapView.getMapView();
        // Distance is appended only when the map, a valid self location and a valid tracker point
        // are all available. Otherwise the line ends at altitude.
        if (mapView != null) {
            GeoPoint myLocation = mapView.getSelfMarker().getPoint();
            if (myLocation != null && myLocation.isValid()) {
                GeoPoint trackerLocation = new GeoPoint(tracker.getLatitude(), tracker.getLongitude());
                if (trackerLocation.isValid()) {
                    double distanceMeters = myLocation.distanceTo(trackerLocation);
                    String distanceString;
                    if (preferences.isDistanceUnitFeet()) {
                        // Feet are shown below one mile (5280 ft), miles from there up. For
                        // example, 1000 m is about 3281 ft and shows as "3281 ft", while 2000 m is
                        // about 6562 ft and shows as "1.2 mi".
                        double distanceFeet = distanceMeters * 3.28084;
                        // Use miles if distance is large, otherwise feet
                        if (distanceFeet < 5280) {
                            distanceString = String.format(Locale.US, " / Dist: %.0f ft", distanceFeet);
                        } else {
                            double distanceMiles = distanceFeet / 5280;
                            distanceString = String.format(Locale.US, " / Dist: %.1f mi", distanceMiles);
                        }
                    } else { // metric
                        // Use kilometers if distance is large, otherwise meters
                        if (distanceMeters < 1000) {
                            // For example, 999 m shows as "999 m" and 1500 m shows as "1.5 km".
                            distanceString = String.format(Locale.US, " / Dist: %.0f m", distanceMeters);
                        } else {
                            double distanceKm = distanceMeters / 1000;
                            distanceString = String.format(Locale.US, " / Dist: %.1f km", distanceKm);
                        }
                    }
                    speedAltText += distanceString;
                }
            }
        }
        holder.speedAltitudeText.setText(speedAltText);
        // --- End Speed / Alt / Distance Line ---

        // --- Line 5: Course Arrow, AGL, and Temperature (Lightbug and network devices with altitude) ---
        if (("lightbug".equals(tracker.getRecordSource()) || "network".equals(tracker.getRecordSource())) && tracker.getAltitude() > 0.0) {
            // This row appears only for "lightbug" and "network" records with altitude above 0. In
            // every other case both the container and the arrow are hidden.
            boolean hasTemp = false;
            boolean hasHeight = false;
            boolean hasCourse = false;
            StringBuilder infoBuilder = new StringBuilder();
            
            // Temperature (for Lightbug and network devices)
            Double tempCelsius = tracker.getTemperature();
            if (tempCelsius != null) {
                hasTemp = true;
                if (preferences.isTemperatureUnitFahrenheit()) {
                    // For example, 20.0 °C shows as "68.0°F".
                    double tempFahrenheit = (tempCelsius * 9.0 / 5.0) + 32.0;
                    infoBuilder.append(String.format(Locale.US, "Temp: %.1f\u00b0F", tempFahrenheit));
                } else {
                    infoBuilder.append(String.format(Locale.US, "Temp: %.1f\u00b0C", tempCelsius));
                }
            }

            // Height Above Ground (AGL) - handle differently for Lightbug vs Network
            double agl = Double.NaN;
            // Network records carry AGL directly. Other records get it from CotUtils. NaN from
            // either source means there is no height to show.
            if ("network".equals(tracker.getRecordSource())) {
                // For network devices, use AGL directly from the tracker record
                agl = tracker.getAgl();
            } else {
                // For Lightbug devices, calculate AGL
                agl = CotUtils.calculateAGL(tracker);
            }
            
            // Each part adds a " / " separator only if an earlier part was written, so the text
            // never starts with a separator.
            if (!Double.isNaN(agl)) {
                hasHeight = true;
                if (hasTemp) infoBuilder.append(" / ");
                if (preferences.isDistanceUnitFeet()) {
                    double aglFt = agl * 3.28084; // meters to feet
                    infoBuilder.append(String.format(Locale.US, "Height: %.0f ft", aglFt));
                } else { // metric
                    infoBuilder.append(String.format(Locale.US, "Height: %.0f m", agl));
                }
            }

            // Course for arrow (for Lightbug and network devices)
            double courseDegrees = tracker.getCourse();
            // Only a course in (0, 360] counts. A course of exactly 0 is treated as absent and
            // hides the arrow.
            if (courseDegrees > 0 && courseDegrees <= 360) {
                hasCourse = true;
                if (hasTemp || hasHeight) infoBuilder.append(" / ");
                infoBuilder.append(String.format(Locale.US, "Course: %.0f\u00b0", courseDegrees));
            }

            if (infoBuilder.length() > 0) {
                holder.aglText.setText(infoBuilder.toString());
                holder.courseAglContainer.setVisibility(View.VISIBLE);

                if (hasCourse) {
                    holder.courseArrow.setVisibility(View.VISIBLE);
                    // The arrow is rotated by the course in degrees clockwise.
                    holder.courseArrow.setRotation((float) courseDegrees);
                } else {
                    holder.courseArrow.setVisibility(View.GONE);
                }
            } else {
                holder.courseAglContainer.setVisibility(View.GONE);
                holder.courseArrow.setVisibility(View.GONE);
            }
        } else {
            holder.courseAglContainer.setVisibility(View.GONE);
            holder.courseArrow.setVisibility(View.GONE);
        }

        // Battery (Tertiary)
        if ("network".equals(tracker.getRecordSource()) && batteryLevel < 0) {
            // A network record with no sensor gets empty text. Its color is left as it was.
            holder.batteryText.setText(""); // No battery sensor
        } else {
            // Colors: above 50 is green, 16 to 50 is orange, and 0 to 15 is red.
            String batteryText = (batteryLevel >= 0) ? batteryLevel + "%" : "";
            int batteryColor = Color.WHITE; // Default for cases where no battery % is shown or if some other logic leads here
            if (batteryLevel >= 0) { // Only determine color if there is a battery percentage
                if (batteryLevel > 50) {
                    batteryColor = Color.GREEN;
                } else if (batteryLevel > 15) { // This condition will not be met if batteryLevel is 0
                    batteryColor = Color.rgb(255, 165, 0); // Orange
                } else {
                    batteryColor = Color.RED;
                }
            } // If batteryLevel < 0 (and not the "network" case above), batteryColor remains Color.WHITE and batteryText is ""
            holder.batteryText.setText(batteryText);
            holder.batteryText.setTextColor(batteryColor);
        }

        // Dynamic CoT/Mil-STD icon rendering
        renderCotIcon(tracker, holder.statusIndicator);

        // Tapping the row pans the map. The registered OnItemClickListener is not called here.
        holder.itemView.setOnClickListener(v -> {
            Log.d(LOGTAG, "Tertiary item clicked, panning map to: " + tracker.getTrackerId());
            panMapToTrackerWithScale(tracker);
        });

        // Setup Settings Button Click Listener - Open device details dialog
        if ("network".equals(tracker.getRecordSource())) {
            // For network devices, show a different icon and disable the button
            holder.settingsButton.setImageResource(R.drawable.ic_wifi); // Use WiFi icon instead of gear
            // Network rows get a non-clickable, dimmed Wi-Fi icon.
            holder.settingsButton.setOnClickListener(null); // Remove click listener
            holder.settingsButton.setClickable(false);
            holder.settingsButton.setAlpha(0.6f); // 60% opacity for disabled state
        } else {
            // For other devices, use the gear icon and enable the button
            holder.settingsButton.setImageResource(R.drawable.ic_gear); // Reset to gear icon
            // Icon, clickability and alpha are all reset because this holder may last have shown a
            // network row.
            holder.settingsButton.setClickable(true);
            holder.settingsButton.setAlpha(1.0f); // Full opacity for enabled state
            holder.settingsButton.setOnClickListener(v -> {
                DraviTra plugin = DraviTra.getInstance();
                if (plugin == null) {
                    Log.e(LOGTAG, "DraviTra instance is null, cannot open details dialog.");
                    return;
                }

                // "traccar" records open the plugin's own dialog. All other non-network records go
                // through the main TrackerAdapter, which may not exist yet.
                if ("traccar".equals(tracker.getRecordSource())) {
                    plugin.showTraccarDeviceDetailsDialog(tracker);
                } else {
                    // Properly get TrackerAdapter from DraviTra plugin
                    TrackerAdapter trackerAdapter = plugin.getTrackerAdapter();
                    if (trackerAdapter != null) {
                        trackerAdapter.showDeviceDetailsDialog(tracker);
                    } else {
                        Log.e(LOGTAG, "Cannot show Lightbug details, main TrackerAdapter is not available.");
                        Toast.makeText(context, "Cannot show details, main adapter not ready.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // --- Populate Model Type (all devices) and Serial/ID (all devices) ---
        // Always show the device's technical type in the model field for all tracker types.
        // For legacy/unknown records, fall back to GoTAK type mapping for display.
        String modelDisplay = tracker.getModelTag();
        // The literal string "null" is treated the same as a missing model tag.
        if (modelDisplay == null || modelDisplay.isEmpty() || modelDisplay.equalsIgnoreCase("null")) {
            modelDisplay = translateDeviceType(tracker.getTrackerType());
        }
        holder.modelTypeText.setText(modelDisplay);

        String serialDisplay = tracker.getSerial();
        // Falls back to the hardware ID when there is no serial.
        if (serialDisplay == null || serialDisplay.isEmpty()) {
            serialDisplay = tracker.getHwId();
        }
        holder.serialText.setText(serialDisplay);

        // --- Populate Additional Attributes or Tags ---
        holder.additionalAttributesContainer.removeAllViews();

        // The container was emptied just above because recycled holders still contain the views
        // added for a previous tracker.
        List<String> itemsToDisplay = new ArrayList<>();
        if ("traccar".equals(tracker.getRecordSource()) || "network".equals(tracker.getRecordSource())) {
            // Attribute keys are sorted so rows keep a stable order. "alive" and "markertype" are
            // skipped in any letter case.
            Map<String, String> attributes = tracker.getAdditionalAttributes();
            if (attributes != null && !attributes.isEmpty()) {
                // Sort keys for consistent display order
                List<String> sortedKeys = new ArrayList<>(attributes.keySet());
                Collections.sort(sortedKeys);

                for (String key : sortedKeys) {
                    // Check if the key is one we want to exclude
                    if ("alive".equalsIgnoreCase(key) ||
                        "markertype".equalsIgnoreCase(key) ||
                        "markerType".equalsIgnoreCase(key)) {
                        continue; // Skip this attribute
                    }

                    String value = attributes.get(key);
                    itemsToDisplay.add(key + ":" + value);
                }
            }
        } else { // For non-Traccar devices, use tagsAsList
            List<String> rawTagsList = tracker.getTagsAsList();
            if (rawTagsList != null) {
                for (String rawTag : rawTagsList) {
                    // Only the "alive:" check ignores case. The other prefixes must match exactly,
                    // so "Name:x" would still be shown.
                    if (rawTag.toLowerCase(Locale.US).startsWith("alive:") ||
                        rawTag.startsWith("name:") ||
                        rawTag.startsWith("role:") ||
                        rawTag.startsWith("color:") ||
                        rawTag.startsWith("markerType:") ||
                        rawTag.startsWith("cotIconType:")) { 
                        continue; 
                    }
                    itemsToDisplay.add(rawTag);
                }
                // Sort tags for consistent display order
                Collections.sort(itemsToDisplay);
            }
        }

        boolean tagsOrAttributesToShow = !itemsToDisplay.isEmpty();

        if (tagsOrAttributesToShow) {
            holder.additionalAttributesContainer.setVisibility(View.VISIBLE);
            float fontScale = preferences.getFontScale();
            int baseTertiaryTextSizeSp = 12;

            for (String item : itemsToDisplay) {
                String key;
                String value = "";
                // Splits on the first colon only, so "time:12:30" gives key "time" and value
                // "12:30". A tag with no colon has an empty value and is skipped below.
                String[] parts = item.split(":", 2);
                key = parts[0];
                if (parts.length > 1) {
                    value = parts[1];
                }

                // Do not display item if value is empty or whitespace
                if (value == null || value.trim().isEmpty()) {
                    continue;
                }

                TextView attributeTextView = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                attributeTextView.setLayoutParams(params);
                attributeTextView.setTextColor(Color.parseColor("#AAAAAA")); 
                // Uses the same 12 sp base size and user font scale as the fixed text views.
                attributeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTertiaryTextSizeSp * fontScale);
                attributeTextView.setText(String.format("%s: %s", key, value)); 
                holder.additionalAttributesContainer.addView(attributeTextView);
            }
        } else {
            holder.additionalAttributesContainer.setVisibility(View.GONE);
        }

        // --- Populate Signal Strength (for Lightbug and network devices) ---
        if (("lightbug".equals(tracker.getRecordSource()) || "network".equals(tracker.getRecordSource())) && tracker.getGsmSignal() > 0) {
            // Only called with a signal value above 0. Other records and non-positive values hide
            // the bars.
            holder.signalStrengthContainer.setVisibility(View.VISIBLE);
            updateSignalStrengthView(holder, tracker.getGsmSignal());
        } else {
            holder.signalStrengthContainer.setVisibility(View.GONE);
        }
    } // end of onBindViewHolder

    @Override
    public int getItemCount() {
        // Always reports 0 when trackerList is null.
        return trackerList != null ? trackerList.size() : 0;
    }

    /**
     * Replaces the source list and re-runs the current filter. That also re-sorts and refreshes
     * the view.
     */
    public void setTrackers(List<TrackerRecord> trackers) {
        this.originalList.clear();
        if (trackers != null) {
            this.originalList.addAll(trackers);
        }
        // Now filter against the new data set
        filter(currentFilter);
    }

    // Text filter; "no gps" shows only devices located by GSM/WiFi or without a valid fix
    public void filter(String query) {
        // Must not be null. An empty query restores everything and re-enables drag under the
        // default sort. Any non-empty query disables drag.
        currentFilter = query.toLowerCase(Locale.getDefault());
        trackerList.clear();

        if (currentFilter.isEmpty()) {
            // If no filter, show everything from the original list
            trackerList.addAll(originalList);
            isDragEnabled = currentSort == SortCriteria.DEFAULT;
        } else {
            // If searching for "no gps", show only devices with no GPS location
            if ("no gps".equals(currentFilter)) {
                // Only the whole phrase selects this branch, which lists only records with location
                // type gsm, wifi or invalid. A shorter query such as "n" is searched as text.
                for (TrackerRecord tracker : originalList) {
                    String locType = tracker.getLocationType();
                    if (locType != null && (locType.equalsIgnoreCase("gsm") || locType.equalsIgnoreCase("wifi") || locType.equalsIgnoreCase("invalid"))) {
                        trackerList.add(tracker);
                    }
                }
                isDragEnabled = false;
            } else { // Default text-based filter
                for (TrackerRecord tracker : originalList) {
                    boolean attributeMatch = false;
                    if (tracker.getAdditionalAttributes() != null) {
                        for (Map.Entry<String, String> entry : tracker.getAdditionalAttributes().entrySet()) {
                            // Attribute keys and values are searched as well as the fixed fields
                            // checked below.
                            if ((entry.getKey() != null && entry.getKey().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                                    (entry.getValue() != null && entry.getValue().toLowerCase(Locale.getDefault()).contains(currentFilter))) {
                                attributeMatch = true;
                                break;
                            }
                        }
                    }

                    // If an attribute matched, or if standard fields match, add the tracker to the filtered list.
                    String shownName = AlternateTrackerAdapter.displayName(tracker); // the name tag, else the name
                    if (attributeMatch ||
                            (shownName != null && shownName.toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                            (tracker.getRoleTag() != null && tracker.getRoleTag().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                            (tracker.getAddress() != null && tracker.getAddress().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                            (tracker.getSerial() != null && tracker.getSerial().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                            (tracker.getHwId() != null && tracker.getHwId().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                            (tracker.getModelTag() != null && tracker.getModelTag().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                            (tracker.getTrackerType() != null && tracker.getTrackerType().toLowerCase(Locale.getDefault()).contains(currentFilter)) ||
                            (String.valueOf(tracker.getBattery()).contains(currentFilter)))
                    {
                        // Battery is matched as text. For example, "5" matches 5, 15 and 50, and
                        // "-" matches every record whose battery is negative.
                        trackerList.add(tracker);
                    }
                }
                isDragEnabled = false;
            }
        }

        // Apply sort after filtering
        performSort();
    }

    // Drag/drop (order is only changed on the unfiltered list)
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Positions outside the visible list are ignored instead of throwing.
        if (fromPosition < 0 || fromPosition >= trackerList.size() ||
                toPosition < 0 || toPosition >= trackerList.size()) return;

        TrackerRecord item = trackerList.remove(fromPosition);
        trackerList.add(toPosition, item);
        // Notifies only the single move, so the item being dragged keeps its animation.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onOrderFinished() {
        if (orderListener != null) {
            // The listener receives a copy, so keeping it cannot be affected by later changes to
            // trackerList.
            orderListener.onOrderChanged(new ArrayList<>(trackerList));
        }
    }

    /**
     * Expose the current ordering to other components
     */
    public List<TrackerRecord> getTrackers() {
        // Returns the live list itself. Later filtering or sorting changes it in place.
        return trackerList;
    }

    /**
     * Does not re-filter. The visible rows stay unchanged until filter() or setTrackers runs.
     */
    public void updateOriginalTrackers(List<TrackerRecord> newList) {
        originalList.clear();
        originalList.addAll(newList);
    }



    private String translateDeviceType(String deviceType) {
        // A null type shows "Unknown". Types not listed here are shown unchanged.
        if (deviceType == null) return "Unknown";
        switch (deviceType) {
            case "ZeroN":
                return "GoTAK Tracker V1";
            case "ProN":
                return "GoTAK Tracker XL";
            default:
                return deviceType;
        }
    }

    // Focus the map on the tracker, invoked by user tapping the item
    private void panMapToTrackerWithScale(TrackerRecord tracker) {
        // Latitude and longitude of exactly 0,0 are treated as "no location" here, in DISTANCE
        // sorting and in icon rendering.
        if (tracker == null || (tracker.getLatitude() == 0.0 && tracker.getLongitude() == 0.0)) {
            Toast.makeText(context, "Tracker has no valid location.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            MapView mapView = MapView.getMapView();
            if (mapView == null) {
                Log.e(LOGTAG, "panMapToTrackerWithScale: MapView is null.");
                Toast.makeText(context, "Error: MapView not available.", Toast.LENGTH_SHORT).show();
                return;
            }

            GeoPoint trackerPoint = new GeoPoint(tracker.getLatitude(), tracker.getLongitude());
            GeoPoint[] pointsToPan = {trackerPoint};

            Log.d(LOGTAG, "panMapToTrackerWithScale: Panning to " + trackerPoint);

            int mapWidth = mapView.getWidth();
            int mapHeight = mapView.getHeight();
            // 200 px is taken from each side. For example, a 1080x1920 map gives 680x1520. Any
            // side at or below 0 becomes 100.
            int padding = 200; // Use 200px padding for a more zoomed-in view

            // Ensure width/height are positive to avoid errors
            int effectiveWidth = mapWidth - 2 * padding;
            int effectiveHeight = mapHeight - 2 * padding;
            if (effectiveWidth <= 0) effectiveWidth = 100; // small fallback
            if (effectiveHeight <= 0) effectiveHeight = 100; // small fallback

            b.a(mapView, pointsToPan, effectiveWidth, effectiveHeight);

        } catch (Exception e) {
            Log.e(LOGTAG, "Exception in panMapToTrackerWithScale", e);
            Toast.makeText(context, "Error focusing map.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * DEFAULT keeps the current list order, which is the only order that dragging changes.
     */
    public enum SortCriteria {
        DEFAULT,
        NAME,
        LAST_SEEN,
        BATTERY,
        ADDRESS,
        SPEED,
        ALTITUDE,
        DISTANCE
    }

    /**
     * Choosing the same criterion again flips the direction. Choosing a new one starts ascending.
     * Dragging is allowed only under DEFAULT with no filter.
     */
    public void sortBy(SortCriteria criteria) {
        if (this.currentSort == criteria) {
            // If user taps the same criteria again, reverse the order
            isAscending = !isAscending;
        } else {
            // If a new criteria is selected, set it and reset to ascending
            this.currentSort = criteria;
            isAscending = true;
        }

        // Enable drag only for default sort on the unfiltered list
        this.isDragEnabled = (this.currentSort == SortCriteria.DEFAULT) && currentFilter.isEmpty();

        performSort();
    }

    /**
     * Sorts trackerList in place and redraws every row.
     */
    private void performSort() {
        if (trackerList == null) return;

        // SOS devices always come first; the default order otherwise keeps the current list order
        Comparator<TrackerRecord> sortComparator = (t1, t2) -> {
            // Active SOS always sorts first. The direction flag applies only to the criterion
            // chained after this, so SOS stays on top in both directions.
            boolean sos1 = t1.isSosActive();
            boolean sos2 = t2.isSosActive();
            if (sos1 && !sos2) return -1;
            if (!sos1 && sos2) return 1;
            return 0;
        };

        // Only a non-default sort reads the self location, and it reads it once per pass.
        if (currentSort != SortCriteria.DEFAULT) {
            Comparator<TrackerRecord> comparator = null;
            GeoPoint myLocation = (MapView.getMapView() != null) ? MapView.getMapView().getSelfMarker().getPoint() : null;

            switch (currentSort) {
                case NAME:
                    comparator = Comparator.comparing(t -> (t.getNameTag() != null && !t.getNameTag().isEmpty()) ? t.getNameTag() : t.getName(), String.CASE_INSENSITIVE_ORDER);
                    break;
                case LAST_SEEN:
                    // Records with no last-seen date go last in ascending order and first when
                    // reversed.
                    comparator = Comparator.comparing(TrackerRecord::getLastSeenDate, Comparator.nullsLast(Date::compareTo));
                    break;
                case BATTERY:
                    // Battery, speed and altitude are already reversed here, so "ascending" lists
                    // the highest value first.
                    comparator = Comparator.comparingInt(TrackerRecord::getBattery).reversed();
                    break;
                case ADDRESS:
                    comparator = Comparator.comparing(TrackerRecord::getAddress, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                    break;
                case SPEED:
                    comparator = Comparator.comparingDouble(TrackerRecord::getSpeed).reversed();
                    break;
                case ALTITUDE:
                    comparator = Comparator.comparingDouble(TrackerRecord::getAltitude).reversed();
                    break;
                case DISTANCE:
                    // Records at 0,0, and every record when there is no valid self location, get
                    // Double.MAX_VALUE. They sort last in ascending order.
                    comparator = Comparator.comparingDouble(t -> {
                        if (t.getLatitude() == 0.0 && t.getLongitude() == 0.0) {
                            return Double.MAX_VALUE;
                        }
                        if (myLocation == null || !myLocation.isValid()) {
                            return Double.MAX_VALUE;
                        }
                        GeoPoint trackerLocation = new GeoPoint(t.getLatitude(), t.getLongitude());
                        return myLocation.distanceTo(trackerLocation);
                    });
                    break;
            }

            if (comparator != null) {
                if (!isAscending) {
                    comparator = comparator.reversed();
                }
                sortComparator = sortComparator.thenComparing(comparator);
            }
        }

        try {
            // Collections.sort is stable, so under DEFAULT records with the same SOS state keep
            // their current relative order. A failed sort is logged and the list is left as it
            // was.
            Collections.sort(trackerList, sortComparator);
        } catch (Exception e) {
            Log.e(LOGTAG, "Error while sorting tracker list", e);
        }

        notifyDataSetChanged();
    }

    // Drag is only allowed on the unfiltered list in default order
    @Override
    public boolean isDragEnabled() {
        return isDragEnabled;
    }

    /**
     * For example, 50 km/h gives about 31.07 mph.
     */
    private double convertKmhToMph(double kmh) {
        return kmh * 0.621371;
    }

    private void updateSignalStrengthView(ViewHolder holder, int gsmSignalValue) {
        View[] bars = {
                holder.signalBar1,
                holder.signalBar2,
                holder.signalBar3,
                holder.signalBar4,
                holder.signalBar5
        };

        // Signal value 1 to 6 gives 1 bar, 7 to 12 gives 2, 13 to 18 gives 3, 19 to 24 gives 4,
        // and above 24 gives 5. For example, 15 shows 3 orange bars.
        int activeBars = 1;
        if (gsmSignalValue > 6)  activeBars = 2;
        if (gsmSignalValue > 12) activeBars = 3;
        if (gsmSignalValue > 18) activeBars = 4;
        if (gsmSignalValue > 24) activeBars = 5;

        int activeColor;
        if (activeBars <= 2) {
            activeColor = Color.RED;
        } else if (activeBars == 3) {
            activeColor = Color.rgb(255, 165, 0); // Orange
        } else { // 4 or 5 bars
            activeColor = Color.GREEN;
        }
        int inactiveColor = Color.parseColor("#444444");

        for (int i = 0; i < bars.length; i++) {
            if (i < activeBars) {
                bars[i].setBackgroundColor(activeColor);
            } else {
                bars[i].setBackgroundColor(inactiveColor);
            }
        }

        // A value of 0 or below leaves all five bars inactive, even though the count above starts
        // at 1.
        if (gsmSignalValue <= 0) {
            for (View bar : bars) {
                bar.setBackgroundColor(inactiveColor);
            }
        }
    }

    /**
     * Render the tracker's icon from its map marker, looking up a few known UID variants.
     * Falls back to a simple colored shape when no marker is found.
     */
    private void renderCotIcon(TrackerRecord tracker, ImageView statusIndicator) {
        // Priority order: no location (0,0) icon, then a role icon, then the marker's tactical
        // symbol, then a colored shape. Any exception falls back to a circle in the tag color.
        try {
            // Get MapView instance
            MapView mapView = MapView.getMapView();
            if (mapView == null) {
                Log.d(LOGTAG, "MapView not available, falling back to simple color icon");
                renderSimpleColorIcon(statusIndicator, ColorUtils.getColorForName(tracker.getColorTag()), false);
                return;
            }

            String uid = tracker.getCurrentDisplayUid();
            if (uid == null || uid.isEmpty()) {
                // Final fallback to ensure we always check the base Tracker ID.
                uid = tracker.getTrackerId();
            }

            // The current display UID is tried first, and the base tracker ID is used when that
            // UID is empty.
            am mapItem = mapView.getRootGroup().b(uid);

            // If the primary UID yields no marker, try a few other possibilities without the full search.
            // This is more efficient than iterating through all markers on the map.
            if (mapItem == null) {
                String[] lightweightVariants = {
                        tracker.getTrackerId(), // Exact base ID first
                        tracker.getTrackerId() + ".cot", // .cot suffix
                        tracker.getTrackerId() + ".virtual", // .virtual suffix
                        tracker.getTrackerId() + ".drone", // .drone suffix
                        tracker.getTrackerId() + ".vehicle" // .vehicle suffix
                };

                for (String variant : lightweightVariants) {
                    // Skips a variant already tried as the primary UID. The first hit wins.
                    if (!variant.equals(uid)) { // Don't re-check the primary display UID
                        mapItem = mapView.getRootGroup().b(variant);
                        if (mapItem != null) {
                            Log.d(LOGTAG, "\u2705 Found marker with alternative UID: " + variant);
                            break; // Found a marker, stop looking
                        }
                    }
                }
            }

            // Only use the item if it is an ar
            ar marker = null;
            // Any other type of item found under the UID is treated as "no marker".
            if (mapItem != null && mapItem instanceof ar) {
                marker = (ar) mapItem;
            }
            if (marker == null) {
                Log.d(LOGTAG, "\u274c No marker found for " + tracker.getName() + ", falling back to simple color icon");
                renderSimpleColorIcon(statusIndicator, ColorUtils.getColorForName(tracker.getColorTag()), false);
                return;
            }

            // Successfully found marker - use its actual icon
            gc markerIconUtil = new gc(mapView, marker);
            // The drawable is read before the role checks, but only the tactical branch uses it.
            Drawable cotIconDrawable = markerIconUtil.getIconDrawable();

            // STRICT milspec detection - only for genuine tactical symbols
            String markerType = marker.getMetaString("type", "");
            // A tactical type starts with "a-" or "b-" or contains "mil-". Otherwise the "mil2525"
            // meta flag decides. An empty type is never treated as tactical.
            boolean isTacticalSymbolCandidate = false;
            if (markerType != null && !markerType.isEmpty()) {
                if (markerType.startsWith("a-") || markerType.startsWith("b-") || markerType.contains("mil-")) {
                    isTacticalSymbolCandidate = true;
                }
                if (!isTacticalSymbolCandidate) {
                    isTacticalSymbolCandidate = marker.getMetaBoolean("mil2525", false);
                }
            }

            // No-location detection
            boolean hasNoValidLocation = (tracker.getLatitude() == 0.0 && tracker.getLongitude() == 0.0);

            // The no-location icon takes precedence over role icons. The marker color is not
            // changed on this path.
            if (hasNoValidLocation) {
                Log.d(LOGTAG, "\ud83d\udccd No location data for " + tracker.getName() + ", showing no-location icon");
                Drawable noLocationIcon = ContextCompat.getDrawable(context, R.drawable.ic_no_location);
                if (noLocationIcon != null) {
                    // mutate() keeps bounds and filters set here from affecting other users of the
                    // same resource.
                    noLocationIcon = noLocationIcon.mutate();
                    int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density);
                    noLocationIcon.setBounds(0, 0, iconSizePx, iconSizePx);
                    statusIndicator.setImageDrawable(noLocationIcon);
                    statusIndicator.setVisibility(View.VISIBLE);
                    statusIndicator.setBackground(null);
                    return;
                }
                // If no-location icon fails, fall through to the normal icon logic
            }

            // Get tracker's color for consistent coloring
            String colorTag = tracker.getColorTag();
            // A missing or unknown color tag becomes "Cyan" here. The fallback paths pass the raw
            // tag to getColorForName instead.
            int color = (colorTag != null && !colorTag.isEmpty() && ColorUtils.isValidColorName(colorTag)) ? ColorUtils.getColorForName(colorTag) : ColorUtils.getColorForName("Cyan");

            // Role-based icon selection
            String roleTag = tracker.getRoleTag();
            // Roles are matched by substring and the groups are checked in order, so the first
            // group that matches wins. For example, a role containing "car" gets the vehicle icon
            // even if it also names a boat. Each role icon also sets the map marker's color, so
            // binding a row changes the marker.
            if (roleTag != null && !roleTag.isEmpty()) {
                String lowercaseRole = roleTag.toLowerCase();

                // Check for vehicle-related roles and use steering wheel icon
                if (lowercaseRole.contains("vehicle") || lowercaseRole.contains("car") || lowercaseRole.contains("truck") || lowercaseRole.contains("suv") || lowercaseRole.contains("van") || lowercaseRole.contains("jeep") || lowercaseRole.contains("humvee") || lowercaseRole.contains("mrap") || lowercaseRole.contains("transport")) {
                    Log.d(LOGTAG, "\ud83d\ude97 Using steering wheel icon for vehicle role: " + roleTag + " (" + tracker.getName() + ")");

                    Drawable steeringWheelIcon = ContextCompat.getDrawable(context, R.drawable.ic_steering_wheel);
                    if (steeringWheelIcon != null) {
                        // Set the drawable with tracker's color
                        steeringWheelIcon = steeringWheelIcon.mutate();

                        // Size the icon to 24dp
                        int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density);
                        steeringWheelIcon.setBounds(0, 0, iconSizePx, iconSizePx);

                        steeringWheelIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        statusIndicator.setImageDrawable(steeringWheelIcon);
                        statusIndicator.setVisibility(View.VISIBLE);
                        statusIndicator.setBackground(null);

                        // Also set the marker color to match for consistency
                        marker.setColor(color);
                        return;
                    }
                }

                // Check for boat-related roles and use boat icon
                if (lowercaseRole.contains("boat") || lowercaseRole.contains("ship") || lowercaseRole.contains("vessel") || lowercaseRole.contains("naval") || lowercaseRole.contains("marine")) {
                    Log.d(LOGTAG, "\u26f5 Using boat icon for naval role: " + roleTag + " (" + tracker.getName() + ")");

                    Drawable boatIcon = ContextCompat.getDrawable(context, R.drawable.ic_boat);
                    if (boatIcon != null) {
                        // Set the drawable with tracker's color
                        boatIcon = boatIcon.mutate();

                        // Size the icon to 24dp
                        int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density);
                        boatIcon.setBounds(0, 0, iconSizePx, iconSizePx);

                        boatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        statusIndicator.setImageDrawable(boatIcon);
                        statusIndicator.setVisibility(View.VISIBLE);
                        statusIndicator.setBackground(null);

                        // Also set the marker color to match for consistency
                        marker.setColor(color);
                        return;
                    }
                }

                // Check for asset-related roles and use pelican case icon
                if (lowercaseRole.contains("asset") || lowercaseRole.contains("equipment") || lowercaseRole.contains("gear") || lowercaseRole.contains("supply") || lowercaseRole.contains("case")) {
                    Log.d(LOGTAG, "\ud83d\udcbc Using pelican case icon for asset role: " + roleTag + " (" + tracker.getName() + ")");
                    Drawable pelicanCaseIcon = ContextCompat.getDrawable(context, R.drawable.ic_pelican_case);
                    if (pelicanCaseIcon != null) {
                        pelicanCaseIcon = pelicanCaseIcon.mutate();
                        int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density);
                        pelicanCaseIcon.setBounds(0, 0, iconSizePx, iconSizePx);
                        pelicanCaseIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        statusIndicator.setImageDrawable(pelicanCaseIcon);
                        statusIndicator.setVisibility(View.VISIBLE);
                        statusIndicator.setBackground(null);
                        marker.setColor(color);
                        return;
                    }
                }

                // Check for airborne/parachute-related roles and use parachute icon
                if (lowercaseRole.contains("airborne") || lowercaseRole.contains("paratrooper") || lowercaseRole.contains("parachute") || lowercaseRole.contains("para") || lowercaseRole.contains("jump")) {
                    Log.d(LOGTAG, "\ud83e\ude82 Using parachute icon for airborne role: " + roleTag + " (" + tracker.getName() + ")");

                    Drawable parachuteIcon = ContextCompat.getDrawable(context, R.drawable.ic_parachute);
                    if (parachuteIcon != null) {
                        // Set the drawable with tracker's color
                        parachuteIcon = parachuteIcon.mutate();

                        // Size the icon to 24dp
                        int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density);
                        parachuteIcon.setBounds(0, 0, iconSizePx, iconSizePx);

                        parachuteIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        statusIndicator.setImageDrawable(parachuteIcon);
                        statusIndicator.setVisibility(View.VISIBLE);
                        statusIndicator.setBackground(null);

                        // Also set the marker color to match for consistency
                        marker.setColor(color);
                        return;
                    }
                }

                // Check for UAS/FPV/ISR-related roles and use drone icon
                if (lowercaseRole.contains("uas") || lowercaseRole.contains("fpv") || lowercaseRole.contains("isr") || lowercaseRole.contains("drone") || lowercaseRole.contains("uav") || lowercaseRole.contains("aircraft")) {
                    Log.d(LOGTAG, "\ud83d\ude81 Using drone icon for aerial role: " + roleTag + " (" + tracker.getName() + ")");

                    Drawable droneIcon = ContextCompat.getDrawable(context, R.drawable.drone_icon);
                    if (droneIcon != null) {
                        // Set the drawable with tracker's color
                        droneIcon = droneIcon.mutate();

                        // Size the icon to 24dp
                        int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density);
                        droneIcon.setBounds(0, 0, iconSizePx, iconSizePx);

                        droneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        statusIndicator.setImageDrawable(droneIcon);
                        statusIndicator.setVisibility(View.VISIBLE);
                        statusIndicator.setBackground(null);

                        // Also set the marker color to match for consistency
                        marker.setColor(color);
                        return;
                    }
                }

                // Check for Starlink/Satellite-related roles and use starlink dish icon
                if (lowercaseRole.contains("starlink") || lowercaseRole.contains("satellite") || lowercaseRole.contains("comsat") || lowercaseRole.contains("sat")) {
                    Log.d(LOGTAG, "\ud83d\udef0\ufe0f Using starlink dish icon for starlink role: " + roleTag + " (" + tracker.getName() + ")");

                    Drawable starlinkIcon = ContextCompat.getDrawable(context, R.drawable.ic_starlink_dish);
                    if (starlinkIcon != null) {
                        // Set the drawable with tracker's color
                        starlinkIcon = starlinkIcon.mutate();

                        // Size the icon to 24dp
                        int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density);
                        starlinkIcon.setBounds(0, 0, iconSizePx, iconSizePx);

                        starlinkIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        statusIndicator.setImageDrawable(starlinkIcon);
                        statusIndicator.setVisibility(View.VISIBLE);
                        statusIndicator.setBackground(null);

                        // Also set the marker color to match for consistency
                        marker.setColor(color);
                        return;
                    }
                }
            }

            // Continue with normal icon display logic
            if (cotIconDrawable != null && isTacticalSymbolCandidate) {
                Log.d(LOGTAG, "\u2705 Using ATAK internal tactical symbol for " + tracker.getName());
                
                // Scale the tactical symbol to match our UI size
                Drawable scaledDrawable = cotIconDrawable.mutate();
                int iconSizePx = (int) (24 * context.getResources().getDisplayMetrics().density); 
                scaledDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
                
                // Apply the marker's final color if it has one, to keep the view in sync
                int finalMarkerColor = marker.getIconColor();
                // A marker icon color of 0 or white counts as unset. In that case the marker is
                // recolored to the tracker color, which is also used to tint the icon.
                if (finalMarkerColor != 0 && finalMarkerColor != Color.WHITE) {
                    scaledDrawable.setColorFilter(finalMarkerColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    // Fallback to generic color if marker color is not set
                    marker.setColor(color);
                    scaledDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }

                statusIndicator.setImageDrawable(scaledDrawable);
                statusIndicator.setVisibility(View.VISIBLE);
                statusIndicator.setBackground(null);
            } else {
                // Simple color shape - no milspec
                Log.d(LOGTAG, "\ud83d\udd38 Using simple colored shape for " + tracker.getName());

                // Ensure the marker color is set for non-tactical symbols too
                marker.setColor(color);

                // Roles containing "hostile" or "enemy" get a square. All others get a circle.
                boolean isSquareShape = false;
                if (roleTag != null) {
                    String lowercaseRole = roleTag.toLowerCase();
                    if (lowercaseRole.contains("hostile") || lowercaseRole.contains("enemy")) {
                        isSquareShape = true;
                    }
                }

                renderSimpleColorIcon(statusIndicator, color, isSquareShape);
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "\ud83d\udca5 Error rendering CoT icon for " + tracker.getName() + ": " + e.getMessage(), e);
            renderSimpleColorIcon(statusIndicator, ColorUtils.getColorForName(tracker.getColorTag()), false);
        }
    }

    /**
     * Render a simple colored circle or square icon.
     */
    private void renderSimpleColorIcon(ImageView statusIndicator, int color, boolean isSquare) {
        // The image is cleared so the colored background shape is what shows.
        statusIndicator.setImageDrawable(null);
        int backgroundResource = isSquare ? R.drawable.contact_color_square : R.drawable.contact_color_circle;
        statusIndicator.setBackgroundResource(backgroundResource);
        Drawable background = statusIndicator.getBackground();
        if (background != null) {
            background.mutate();
            // The cast relies on both shape resources inflating to GradientDrawable. mutate()
            // first keeps the color from spreading to other rows using the same resource.
            GradientDrawable shapeDrawable = (GradientDrawable) background;
            shapeDrawable.setColor(color);
        }
        statusIndicator.setVisibility(View.VISIBLE);
    }

    // Apply font scaling method
    private void applyFontScale(ViewHolder holder) {
        // For example, a scale of 1.5 makes the name 24 sp. The 12 dp padding at a density of 2
        // becomes round(12 × 2 × 1.5) = 36 px.
        float scale = preferences.getFontScale();
        int baseNameSize = 16;
        int baseRoleSize = 12;
        int baseAddressSize = 12;
        int baseLastUpdatedSize = 11;
        int baseBatterySize = 12;
        int baseSpeedAltSize = 11;
        int baseAglSize = 11;
        int baseSerialSize = 10;
        int baseModelSize = 10;
        int baseLocationStatusSize = 10;
        int baseSosSize = 12;

        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseNameSize * scale);
        holder.roleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseRoleSize * scale);
        holder.addressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseAddressSize * scale);
        holder.lastUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseLastUpdatedSize * scale);
        holder.batteryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseBatterySize * scale);
        holder.speedAltitudeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSpeedAltSize * scale);
        holder.aglText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseAglSize * scale);
        holder.serialText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSerialSize * scale);
        holder.modelTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseModelSize * scale);
        holder.locationStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseLocationStatusSize * scale);
        holder.sosIndicatorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSosSize * scale);

        // Dynamic padding adjustment
        int basePaddingDp = 12;
        int dynamicPaddingPx = Math.round(basePaddingDp * context.getResources().getDisplayMetrics().density * scale);
        holder.itemView.setPadding(dynamicPaddingPx, dynamicPaddingPx, dynamicPaddingPx, dynamicPaddingPx);
    }
    /**
     * Holds the row's views, looked up once per inflation, and swaps the background while the row
     * is dragged.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements ItemMoveCallback.ItemTouchHelperViewHolder {
        final TextView nameText, roleText, addressText, lastUpdatedText, batteryText, speedAltitudeText, aglText, serialText, modelTypeText, locationStatusText, sosIndicatorText;
        final LinearLayout courseAglContainer, additionalAttributesContainer;
        final ImageView courseArrow, statusIndicator;
        final ImageButton settingsButton;
        final View signalBar1, signalBar2, signalBar3, signalBar4, signalBar5, signalStrengthContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            roleText = itemView.findViewById(R.id.role);
            addressText = itemView.findViewById(R.id.address);
            lastUpdatedText = itemView.findViewById(R.id.last_updated);
            batteryText = itemView.findViewById(R.id.battery);
            speedAltitudeText = itemView.findViewById(R.id.speed_altitude_text);
            courseAglContainer = itemView.findViewById(R.id.course_agl_container);
            aglText = itemView.findViewById(R.id.agl_text);
            courseArrow = itemView.findViewById(R.id.course_arrow);
            statusIndicator = itemView.findViewById(R.id.status_indicator);
            settingsButton = itemView.findViewById(R.id.settings_button); // Initialize settings button
            serialText = itemView.findViewById(R.id.serial_id);
            modelTypeText = itemView.findViewById(R.id.model_type);
            additionalAttributesContainer = itemView.findViewById(R.id.additional_attributes_container);
            // Initialize GSM Signal Strength Bar Views
            signalBar1 = itemView.findViewById(R.id.signal_bar_1);
            signalBar2 = itemView.findViewById(R.id.signal_bar_2);
            signalBar3 = itemView.findViewById(R.id.signal_bar_3);
            signalBar4 = itemView.findViewById(R.id.signal_bar_4);
            signalBar5 = itemView.findViewById(R.id.signal_bar_5);
            signalStrengthContainer = itemView.findViewById(R.id.signal_strength_container);
            locationStatusText = itemView.findViewById(R.id.location_status_text);
            sosIndicatorText = itemView.findViewById(R.id.sos_indicator_text);
        }

        @Override
        public void onItemSelected() {
            // This replaces the row background, which also drops any SOS tint while the row is
            // dragged.
            itemView.setBackgroundResource(R.drawable.drag_highlight);
        }

        @Override
        public void onItemClear() {
            // The SOS tint stays cleared until the row is bound again.
            itemView.setBackgroundResource(R.drawable.row_background);
            itemView.getBackground().clearColorFilter();
        }
    }
}
