/*
 * Settings screen that places PodcastPreferencesFragment in its content area and sets up the
 * toolbar as the action bar, with an up button that closes the screen. The static
 * getDefaultPlayMode reads the play mode the user chose on that screen for the rest of the app.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	public static PlayMode getDefaultPlayMode(Context context) {
		SharedPreferences prefs;
		PlayMode playMode = PlayMode.STREAM;
		// Falls back to STREAM when no preferences are available or the key has not been set. A
		// stored string must be a PlayMode name, or valueOf throws.
		if ((prefs = PreferenceManager.getDefaultSharedPreferences(context)) != null) {
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
				new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			// The support action bar exists only when the layout supplies a toolbar, so the setup
			// below is skipped otherwise.
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up button closes this screen rather than navigating to a parent activity.
	        case android.R.id.home:
	            finish();  // close this activity 
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Lets AdManager react each time this screen stops.
		AdManager.onActivityStop(this);
	}
}
