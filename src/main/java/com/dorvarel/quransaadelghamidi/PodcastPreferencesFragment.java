/*
 * Preference fragment built from an XML resource that keeps the summary of each list preference
 * showing its selected entry. It sets the play-mode summary once on resume and then updates
 * summaries through a change listener that is registered only between onResume and onPause.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Unregistering here matches the registration in onResume, so no callbacks arrive
			// while the fragment is paused.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener only fires on changes, so the current choice is shown here. This requires
		// the preference to hold a value that matches one of its entries, since getEntry otherwise
		// returns null.
		playModePreference.setSummary(playModePreference.getEntry()
				.toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref;
		pref = findPreference(key);
		// A key with no matching preference gives null, which fails this check, so only list
		// preferences update their summaries.
		if ((pref instanceof ListPreference)) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
