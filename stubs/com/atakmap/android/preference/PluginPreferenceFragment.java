// Stand-in for the host: the base of a plugin's settings screen shown by the host.
package com.atakmap.android.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A settings screen that loads its preferences from an XML resource in onCreate. The plugin's
 * resources are the host's here, so the plugin context is not needed to load them.
 */
public class PluginPreferenceFragment extends PreferenceFragment {

    private final int preferencesResId;

    public PluginPreferenceFragment(Context pluginContext, int preferencesResId) {
        this.preferencesResId = preferencesResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(preferencesResId);
    }
}
