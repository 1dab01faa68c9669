/*
 * Drives AudioService through its start-command intents under Robolectric and checks the local
 * broadcasts it sends and the state it reports. setUp records every STATE_CHANGED, TRACK_CHANGED
 * and ERROR broadcast in one list. It builds the Radio84275 playlist from resources, registers a
 * shadow media file for each stream, binds the service through ServiceHost and hands it the
 * playlist. Each test sends actions with send and lets the host deliver them and run the main
 * looper. It then reads the recorded intents through states and last, which see them in the order
 * received.
 */
package com.dorvarel.quransaadelghamidi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PACKAGE = "com.dorvarel.quransaadelghamidi.";
	private static final String EXTRA = PACKAGE + "extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Every intent the receiver gets, in arrival order; states and last only read it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceHost host;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Must be built before bindService, because the ServiceHost constructor hooks
		// Robolectric's bind lookup so that the bind creates the service.
		host = new ServiceHost();
		IntentFilter filter = new IntentFilter(PACKAGE + "broadcast.STATE_CHANGED");
		filter.addAction(PACKAGE + "broadcast.TRACK_CHANGED");
		filter.addAction(PACKAGE + "broadcast.ERROR");
		// Intents that carry no category still match, since only an intent's own categories must
		// appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The radio screen's playlist, made as Radio84275 makes it
		Playlist.PlaylistGenerator generator = new Playlist.PlaylistGenerator(context).fromResources(context,
				R.array.Radio84275_track_files, R.array.Radio84275_track_titles,
				R.array.Radio84275_track_descriptions, R.array.Radio84275_track_types);
		generator.playlistId = PACKAGE + "Radio84275";
		playlist = generator.build();
		// The host's part: what the player finds at each stream
		for (int i = 0; i < playlist.getCount(); i++) {
			// Each stream reports 60000 ms of media and a 100 ms preparation delay to the shadow
			// player, so preparation finishes only once the looper clock moves; that is why the
			// tests wait with runUntil rather than one idle before expecting Playing.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(60000, 100));
		}
		// ServiceHost creates the service, calls onBind at once and posts onServiceConnected to
		// the main looper, so service stays null until runUntil runs that post.
		context.bindService(new Intent(PACKAGE + "audio.action.START", null, context, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The service is read from the binder's weak reference; if that were cleared,
				// service would stay null and the wait below would fail.
				service = (AudioService) ((ServiceBinder<?>) binder).serviceWeakReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Throws AssertionError after 5000 ms if the connection never arrives.
		host.runUntil(() -> service != null, 5000);
		service.setPlaylist(playlist);
		// The same player type that send puts in every intent's PLAYER_TYPE extra.
		service.playerType = 3;
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * The start is only recorded here; onStartCommand runs when the host next idles. Pause, stop
	 * and next take no real track, and the tests pass 0.
	 */
	private void send(String action, int trackIndex) {
		context.startService(new Intent(action, null, context, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", trackIndex)
				.putExtra(EXTRA + "PLAYER_TYPE", 3));
	}

	/**
	 * Keeps the STATE extra of each STATE_CHANGED broadcast in arrival order and skips the other
	 * actions; it returns an empty list if none came.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		return states;
	}

	/**
	 * Scans the whole list so that the latest broadcast with the exact action wins, and returns
	 * null if there is none.
	 */
	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PACKAGE + "broadcast." + name)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playPauseAndStop() {
		send(service.getPlayAction(), 0);
		// The wait advances the looper clock in 10 ms steps until the 100 ms preparation
		// completes.
		host.runUntil(() -> service.isPlaying(), 5000);
		AudioItem playing = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
		assertTrue(playing.isSameAs(playlist.getItem(0)));
		assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(0)));
		assertTrue(service.isStreaming());
		send(service.getPauseAction(), 0);
		host.idle();
		send(service.getStopAction(), 0);
		host.idle();
		// Exactly these four states, in this order: a repeated or extra state broadcast fails the
		// test.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states());
		// The stop must also show on the playlist's own playerState field, not only on the
		// service.
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
	}

	@Test
	public void nextAtTheEndWrapsOnlyWithRepeatAll() {
		send(service.getPlayAction(), 1);
		host.runUntil(() -> service.isPlaying(), 5000);
		send(service.getNextAction(), 0);
		host.idle();
		// The test expects track 1 to be the last, so next without repeat leaves the index at 1.
		assertEquals(1, service.currentTrackIndex);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), 0);
		// The wait ends only when track 0 is the one playing, not merely when something plays.
		host.runUntil(() -> service.isPlaying() && service.currentTrackIndex == 0, 5000);
		// The -1 default makes a missing TRACK_INDEX extra fail instead of passing as 0.
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(0)));
	}

	@Test
	public void failingSourceSendsError() {
		// The shadow player throws this IOException when track 1's stream is set as the data
		// source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("refused"));
		send(service.getPlayAction(), 1);
		host.idle();
		// The error message must name the failing item's title.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(playlist.getItem(1).title));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
	}
}
