package com.mivorio.dev137436.app311241;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Summaries are refreshed only while the fragment is resumed, since the change listener is
 * registered only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";

    private ListPreference playModePreference;

    // Inflates the preference screen, attaches it to the preference manager and
    // posts the bind message when the screen changed
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey)
    {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());
            PreferenceManager preferenceManager = getPreferenceManager();
            boolean screenChanged = false;
            if (screen != preferenceManager.getPreferenceScreen()) {
                if (preferenceManager.getPreferenceScreen() != null) {
                    preferenceManager.getPreferenceScreen().onDetached();
                }

                screenChanged = true;
            }

            // The message is posted only for a new non-null screen, and only when no bind message is
            // already pending, so repeated calls do not queue duplicates.
            if (screenChanged && screen != null) {
                setPreferenceScreen(screen);
            }

            // The screen must contain a ListPreference under this key. A different type fails the
            // cast, and onResume relies on the field being set.
            playModePreference = (ListPreference) findPreference(DEFAULT_PLAY_MODE_KEY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            // This pairs with the registration in onResume, so no change events reach a paused
            // fragment.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fill current values into list preference summaries before registering the
        // preference change listener
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Update the preference summary to show the new setting
        Preference pref = findPreference(key);
        // Keys with no preference on this screen give null, which fails instanceof and is ignored,
        // as are non-list preferences.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
