package com.dorvarel.quransaadelghamidi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
        // Fails fast when the preference manager is not yet set up, as the message states.
        if (a_4 == null) {
            throw new RuntimeException(
                "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = a_4.a(d_3, b());
        final PreferenceManager preferenceManager = a_4;
        // replace the current screen, detaching the old one
        boolean result;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        } else {
            result = false;
        }
        if (result && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
		// The cast requires the DEFAULT_PLAY_MODE preference to be a ListPreference.
		// getDefaultPlayMode reads the same key.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		// The listener is registered only while resumed, so changes made during a pause are not
		// seen by it.
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes playModePreference on resume to cover changes made while the listener was
		// unregistered.
		playModePreference.a((CharSequence) playModePreference.f()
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
		// Only list preferences are refreshed. Other types, and keys with no preference on this
		// screen (null), are ignored.
		if ((pref instanceof ListPreference)) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
