/*
 * Tests the Radio84275 screen: its track list, playback through AudioService, the track-info
 * dialog's server data, the toolbar menu, and the repeat and shuffle indicators. setUp reads the
 * track files and titles from resources and starts MediaServer on the first file's port. It
 * registers every file with the shadow media player and opens the activity through ServiceHost,
 * idling once so the list fills. files and titles are parallel arrays, and index i of each is row
 * i of the list.
 */
package com.dorvarel.quransaadelghamidi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio84275Test {
	private MediaServer server;
	private ServiceHost host;
	private Radio84275 activity;
	private String[] files;
	private String[] titles;
	private RecyclerView list;

	@Before
	public void setUp() throws IOException {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		files = resources.getStringArray(R.array.Radio84275_track_files);
		titles = resources.getStringArray(R.array.Radio84275_track_titles);
		// One server on the first file's port is expected to serve every track.
		server = MediaServer.start(Uri.parse(files[0]).getPort());
		for (String file : files) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		host = new ServiceHost();
		activity = host.setup(Robolectric.buildActivity(Radio84275.class));
		list = activity.findViewById(R.id.recycler);
		// Delivers the service starts the activity asked for and runs the main looper, so the
		// first test can read every row at once.
		host.idle();
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private TextView row(int position) {
		// The first child of each row is the track's title.
		return (TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(0);
	}

	@Test
	public void aTappedTrackPlaysWithItsTitleUntilStop() {
		// Every track must be laid out as a row.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], row(i).getText().toString());
		}

		list.getChildAt(1).performClick();
		host.runUntil(() -> host.get(AudioService.class).isPlaying(), 5000);
		assertEquals(titles[1], host.get(AudioService.class).getCurrentItem().title);
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		activity.findViewById(R.id.stop).performClick();
		host.idle();
		assertTrue(host.get(AudioService.class).isStopped());
		// After stop, the title text is cleared and the play button returns.
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfAStreamShowsTheServersListenersAndBitrate() throws IOException {
		// This connection stays open while the dialog loads, so the server sees a listener;
		// finally closes it even if the wait times out.
		InputStream listener = new URL(files[0]).openStream();
		try {
			list.getChildAt(0).performLongClick();
			ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// Track info must be the first entry, because item 0 is the one clicked.
			assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
			menu.performItemClick(menu.getChildAt(0), 0, 0);
			// The info view appears only once the server's answer is in, so the wait polls the
			// latest dialog.
			host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null, 10000);
		} finally {
			listener.close();
		}

		String shoutcast = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
		assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void menuSetsRepeatAndShuffleAndShareNamesTheTrack() {
		list.getChildAt(1).performClick();
		host.runUntil(() -> host.get(AudioService.class).isPlaying(), 5000);
		Toolbar toolbar = activity.findViewById(R.id.toolbar);

		toolbar.getMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
		toolbar.getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		// Both toolbar actions must change the playlist that the running service holds.
		Playlist playlist = host.get(AudioService.class).getPlaylist();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

		toolbar.getMenu().performIdentifierAction(R.id.share, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A web stream's link follows its title.
		assertEquals(activity.getString(R.string.listening_to, titles[1]) + " " + files[1], share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theIndicatorsCycleRepeatAndToggleShuffle() {
		// The adapter's playlist is the object the indicators change: three repeat taps go OFF,
		// ONE_TRACK, ALL_TRACKS and back to OFF.
		Playlist playlist = ((EpisodeAdapter) list.getAdapter()).playlist;
		View repeat = activity.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

		View shuffle = activity.findViewById(R.id.indicator_shuffle);
		// Shuffle toggles between two modes, so two taps return it to SEQUENTIAL.
		shuffle.performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		shuffle.performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
	}
}
