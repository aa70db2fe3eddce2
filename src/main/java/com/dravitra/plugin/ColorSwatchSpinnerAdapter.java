/*
 * Builds spinner rows that pair a small colored square with a name, for both the closed spinner
 * and its drop-down list. Both views take the swatch color from ColorUtils.getColorForName applied
 * to teamColors at the row position, so teamColors needs at least as many entries as the adapter
 * has items. The closed view reuses the item text produced by ArrayAdapter, while drop-down rows
 * label the swatch with the teamColors entry itself. Every call builds a fresh LinearLayout in
 * activityContext, and neither view reuses convertView.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

class ColorSwatchSpinnerAdapter extends ArrayAdapter<String> {
    final TrackerAdapter trackerAdapter;
    final Context activityContext;
    final String[] teamColors;

    ColorSwatchSpinnerAdapter(TrackerAdapter trackerAdapter, Context context, int resId,
            String[] objects, Context activityContext,
            String[] teamColors) {
        super(context, resId, objects);
        this.trackerAdapter = trackerAdapter;
        this.activityContext = activityContext;
        this.teamColors = teamColors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view supplies the item text. Only its TextView is kept. A recycled row is this
        // class's layout, not the base's, so the base always makes a new view.
        View view = super.getView(position, null, parent);
        // This needs the resource's root to be the TextView with id text1: a missing id gives null
        // and a crash on setTextColor, and a TextView nested inside another view already has a
        // parent, so addView below would throw IllegalStateException.
        TextView textView = view.findViewById(android.R.id.text1); // This is the default TextView ID
        textView.setTextColor(Color.WHITE);
        
        // Create a layout for this item with color swatch
        LinearLayout layout = new LinearLayout(activityContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Padding and the 24 by 24 swatch size are raw pixel values, so they do not scale with
        // screen density.
        layout.setPadding(16, 8, 16, 8);
        
        View colorSwatch = new View(activityContext);
        LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(24, 24);
        colorParams.setMargins(0, 0, 16, 0);
        colorSwatch.setLayoutParams(colorParams);
        colorSwatch.setBackgroundColor(
                ColorUtils.getColorForName(teamColors[position]));
        
        layout.addView(colorSwatch);
        layout.addView(textView);
        return layout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Create a custom layout for dropdown items
        LinearLayout layout = new LinearLayout(activityContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(16, 16, 16, 16);
        layout.setBackgroundColor(Color.BLACK);
        
        // Add color swatch
        View colorSwatch = new View(activityContext);
        LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(24, 24);
        colorParams.setMargins(0, 0, 16, 0);
        colorSwatch.setLayoutParams(colorParams);
        colorSwatch.setBackgroundColor(
                ColorUtils.getColorForName(teamColors[position]));
        
        // Add text
        TextView textView = new TextView(activityContext);
        // The drop-down label comes from teamColors, not from the adapter's items, so the two
        // views show different text wherever those arrays differ.
        textView.setText(teamColors[position]);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(16, 0, 16, 0);
        
        layout.addView(colorSwatch);
        layout.addView(textView);
        
        return layout;
    }
}
