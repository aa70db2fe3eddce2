/*
 * Shows a list of tracker records ten at a time in a RecyclerView, with previous and next buttons
 * and a page label. The caller supplies the full list with setTrackers and may push single records
 * with addTracker. Each of these, and each button click, goes through updatePageDisplay, which
 * recomputes the page count, button states and label and hands the current slice to the adapter.
 * onCreateView must run before either public method, since updatePageDisplay uses the views it
 * binds.
 */
package com.dravitra.plugin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Fragment displaying a paginated table of tracker detections.
 */
public class DetectionTableFragment extends Fragment {

    private RecyclerView recyclerView;
    private TrackerAdapter adapter;
    private Button prevPageButton;
    private Button nextPageButton;
    private TextView pageIndicatorTextView;

    /**
     * Held by reference: addTracker changes the caller's list in place, and each page is a subList
     * view of it.
     */
    private List<TrackerRecord> allTrackers;
    private int currentPage = 0;
    private int pageSize = 10;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detection_table, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        prevPageButton = view.findViewById(R.id.prev_page_button);
        nextPageButton = view.findViewById(R.id.next_page_button);
        pageIndicatorTextView = view.findViewById(R.id.page_indicator);

        // Set up RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TrackerAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // Set up button listeners
        prevPageButton.setOnClickListener(v -> {
            if (currentPage > 0) {
                currentPage--;
                updatePageDisplay();
            }
        });

        nextPageButton.setOnClickListener(v -> {
            // Moves forward only while the next page would start inside the list; with 23 records,
            // page 0 gives 10 < 23 and page 1 gives 20 < 23, but on page 2, 30 < 23 fails and the
            // click does nothing.
            if (allTrackers != null && (currentPage + 1) * pageSize < allTrackers.size()) {
                currentPage++;
                updatePageDisplay();
            }
        });

        return view;
    }

    /**
     * Sets the list of trackers to display.
     */
    public void setTrackers(List<TrackerRecord> trackers) {
        this.allTrackers = trackers;
        // A new list always restarts at the first page so the old index cannot point past its end.
        this.currentPage = 0;
        updatePageDisplay();
    }

    /**
     * Updates the display with the current page of data.
     */
    private void updatePageDisplay() {
        // An unset or empty list shows a fixed 0/0 label, an empty adapter and both buttons
        // disabled, skipping the formatted page string.
        if (allTrackers == null || allTrackers.isEmpty()) {
            adapter.setTrackers(null);
            prevPageButton.setEnabled(false);
            nextPageButton.setEnabled(false);
            pageIndicatorTextView.setText("Page 0/0");
            return;
        }

        // Rounds up so a partial last page counts: 23 records give ceil(2.3) = 3 pages.
        int totalPages = (int) Math.ceil((double) allTrackers.size() / pageSize);

        // Update page indicator
        pageIndicatorTextView.setText(getString(R.string.page_indicator, currentPage + 1, totalPages));

        // Update button states
        prevPageButton.setEnabled(currentPage > 0);
        nextPageButton.setEnabled((currentPage + 1) * pageSize < allTrackers.size());

        // Get current page data
        int startIndex = currentPage * pageSize;
        int endIndex = Math.min(startIndex + pageSize, allTrackers.size());

        // endIndex is clamped, so the last page may hold fewer than pageSize rows; with 23 records
        // page 2 covers indexes 20 to 22.
        List<TrackerRecord> pageData = allTrackers.subList(startIndex, endIndex);
        adapter.setTrackers(pageData);
    }

    /**
     * Adds a tracker, replacing any existing one with the same id.
     */
    public void addTracker(TrackerRecord record) {
        // Until setTrackers has supplied a list, the record is dropped.
        if (allTrackers != null) {
            // Check if tracker already exists and update it, otherwise add new
            for (int i = 0; i < allTrackers.size(); i++) {
                // Matching on tracker id keeps one row per tracker and leaves its position
                // unchanged; each stored record's id must be non-null for this call.
                if (allTrackers.get(i).getTrackerId().equals(record.getTrackerId())) {
                    allTrackers.set(i, record);
                    updatePageDisplay();
                    return;
                }
            }
            // Add new tracker
            allTrackers.add(0, record); // Add to the beginning of the list
            updatePageDisplay();
        }
    }
}
