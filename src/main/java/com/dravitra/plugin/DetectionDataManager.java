package com.dravitra.plugin;

import android.content.Context;
import android.widget.TextView;

import com.atakmap.coremap.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages detection data with pagination support.
 */
public class DetectionDataManager {
    private static final String TAG = "DetectionDataManager";
    private static final int PAGE_SIZE = 10;

    private final Context context;
    private List<TrackerRecord> allDetections;
    private int currentPage = 0;

    public DetectionDataManager(Context context) {
        this.context = context;
        this.allDetections = new ArrayList<>();
    }

    /**
     * Logs the number of detections held in memory.
     */
    public void loadDetectionsFromDatabase() {
        Log.d(TAG, "Detections in memory: " + allDetections.size());
    }

    /**
     * Adds a new detection to the list.
     */
    public void addDetection(TrackerRecord record) {
        try {
            allDetections.add(record);
            Log.d(TAG, "Added detection: " + record.getTrackerId());
        } catch (Exception e) {
            Log.e(TAG, "Error adding detection", e);
        }
    }

    /**
     * Gets the current page of detections.
     */
    public List<TrackerRecord> getCurrentPageData() {
        try {
            int startIndex = currentPage * PAGE_SIZE;
            int endIndex = Math.min(startIndex + PAGE_SIZE, allDetections.size());

            if (startIndex >= allDetections.size()) {
                return new ArrayList<>();
            }

            return allDetections.subList(startIndex, endIndex);
        } catch (Exception e) {
            Log.e(TAG, "Error getting current page data", e);
            return new ArrayList<>();
        }
    }

    /**
     * Gets the total number of detections.
     */
    public int getTotalCount() {
        return allDetections.size();
    }

    /**
     * Gets the total number of pages.
     */
    public int getTotalPages() {
        return (int) Math.ceil((double) allDetections.size() / PAGE_SIZE);
    }

    /**
     * Gets the current page index (0-based).
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Sets the current page.
     */
    public void setCurrentPage(int page) {
        if (page >= 0 && page < getTotalPages()) {
            this.currentPage = page;
        }
    }

    /**
     * Goes to next page.
     */
    public boolean nextPage() {
        if (currentPage < getTotalPages() - 1) {
            currentPage++;
            return true;
        }
        return false;
    }

    /**
     * Goes to previous page.
     */
    public boolean previousPage() {
        if (currentPage > 0) {
            currentPage--;
            return true;
        }
        return false;
    }

    /**
     * Updates the page indicator text view.
     */
    public void updatePageIndicator(TextView pageIndicatorTextView) {
        if (pageIndicatorTextView != null) {
            int totalPages = getTotalPages();
            int displayPage = currentPage + 1;
            pageIndicatorTextView.setText(
                    String.format(context.getString(R.string.page_indicator),
                            displayPage,
                            Math.max(1, totalPages)));
        }
    }

    /**
     * Clears all detections.
     */
    public void clearDetections() {
        try {
            allDetections.clear();
            currentPage = 0;
            Log.d(TAG, "Cleared all detections");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing detections", e);
        }
    }
}
