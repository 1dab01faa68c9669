/*
 * Opens PodcastPreferences and checks its title and that STREAM is the default play mode. It then
 * picks DOWNLOAD_AND_PLAY in the play-mode list dialog and checks that both the stored default and
 * the preference's summary follow the choice.
 */
package com.dorvarel.quransaadelghamidi;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void choosingAPlayModeMakesItTheDefault() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(playMode.getEntry(), playMode.getSummary());

		playMode.performClick();
		// The dialog is shown through a fragment transaction, so the main looper must run before
		// the fragment can be found by its tag.
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
		ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
		// The clicked row is DOWNLOAD_AND_PLAY's index among the entry values, which assumes the
		// entries and the values share one order.
		int other = playMode.findIndexOfValue(PlayMode.DOWNLOAD_AND_PLAY.name());
		choices.performItemClick(choices.getChildAt(other), other, other);
		ShadowLooper.idleMainLooper();

		assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals(playMode.getEntries()[other], playMode.getSummary());
	}
}
