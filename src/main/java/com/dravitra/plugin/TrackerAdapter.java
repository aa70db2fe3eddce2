package com.dravitra.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravitra.plugin.util.CotUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plain table adapter of DetectionTableFragment, and owner of the tracker details dialog (name
 * tag, role and team colour) for trackers that do not come from Traccar.
 */
public class TrackerAdapter extends RecyclerView.Adapter<AlternateTrackerAdapter.ViewHolder> {
    private static final String TAG = "TrackerAdapter";

    /**
     * The host activity's context. The dialog and its views are made with it.
     */
    private final Context context;
    private final List<TrackerRecord> trackers = new ArrayList<>();

    public TrackerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the given list (the fragment passes a subList view of its own list). Null empties it.
     */
    public void setTrackers(List<TrackerRecord> trackers) {
        this.trackers.clear();
        if (trackers != null) {
            this.trackers.addAll(trackers);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AlternateTrackerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alternate_table_row, parent, false);
        return new AlternateTrackerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlternateTrackerAdapter.ViewHolder holder, int position) {
        TrackerRecord tracker = trackers.get(position);

        holder.nameText.setText(AlternateTrackerAdapter.displayName(tracker));
        holder.addressText.setText(tracker.getAddress());
        holder.lastUpdatedText.setText(tracker.getFormattedTime());

        // A negative battery value means no reading.
        int battery = tracker.getBattery();
        holder.batteryText.setText(battery >= 0 ? String.format(Locale.US, "%d%%", battery) : "--");

        // The indicator shows the team colour; without a known colour tag it keeps the layout's look.
        String colorTag = tracker.getColorTag();
        if (ColorUtils.isValidColorName(colorTag)) {
            holder.statusIndicator.setBackgroundTintList(
                    ColorStateList.valueOf(ColorUtils.getColorForName(colorTag)));
        } else {
            holder.statusIndicator.setBackgroundTintList(null);
        }

        // The name and the indicator take their own clicks in this layout, so they open it too.
        // Traccar devices get their own details dialog, as in the other two lists.
        View.OnClickListener openDetails = v -> {
            if ("traccar".equals(tracker.getRecordSource())) {
                DraviTra.getInstance().showTraccarDeviceDetailsDialog(tracker);
            } else {
                showDeviceDetailsDialog(tracker);
            }
        };
        holder.itemView.setOnClickListener(openDetails);
        holder.nameText.setOnClickListener(openDetails);
        holder.statusIndicator.setOnClickListener(openDetails);
    }

    @Override
    public int getItemCount() {
        return trackers.size();
    }

    /**
     * Dialog to edit a tracker's name tag, role and team colour. Save stores the tags in the
     * database, redraws the tracker's marker and refreshes the rows.
     */
    public void showDeviceDetailsDialog(TrackerRecord record) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);

        EditText nameTagInput = DraviTra.addField(layout, "Name tag", record.getNameTag());
        EditText roleInput = DraviTra.addField(layout, "Role", record.getRoleTag());

        TextView colorLabel = new TextView(context);
        colorLabel.setText("Team colour");
        layout.addView(colorLabel);
        final String[] names = ColorUtils.getAllColorNames();
        Spinner colorSpinner = new Spinner(context);
        colorSpinner.setAdapter(new ColorSwatchSpinnerAdapter(this, context,
                android.R.layout.simple_spinner_item, names, context, names));
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(record.getColorTag())) {
                colorSpinner.setSelection(i);
                break;
            }
        }
        layout.addView(colorSpinner);

        new AlertDialog.Builder(context)
                .setTitle("Tracker " + record.getTrackerId())
                .setView(layout)
                .setPositiveButton("Save", (dialog, which) -> {
                    record.setNameTag(nameTagInput.getText().toString());
                    record.setRoleTag(roleInput.getText().toString());
                    record.setColorTag((String) colorSpinner.getSelectedItem());
                    DBHandler.getInstance().updateTrackerTags(record);
                    CotUtils.createTrackerMarker(context, record, Preferences.getInstance(context));
                    Log.d(TAG, "Saved tags for tracker: " + record.getTrackerId());
                    notifyDataSetChanged();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
