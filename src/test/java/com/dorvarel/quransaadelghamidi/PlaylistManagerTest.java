/*
 * Runs Podcast6035_PlaylistManager, and once Radio84275_PlaylistManager, as started services under
 * ServiceHost. It checks the local broadcasts and statuses that each expansion or load ends with.
 * setUp records every broadcast of five Podcast6035 manager actions, and received strips the
 * shared prefix so tests compare bare names. The expansion test starts MediaServer on the feed
 * URL's port, expands and saves, then loads the saved file back and compares. The other tests
 * leave the server down, or point at an empty or missing file, to reach the error paths.
 */
package com.dorvarel.quransaadelghamidi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions carry the Podcast6035 name, but extras use the shorter shared prefix below.
	 */
	private static final String MANAGER = "com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.";
	private static final String EXTRA = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.";
	private static final String FILENAME = "Podcast6035_playlist.json";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceHost host;

	@Before
	public void setUp() {
		host = new ServiceHost();
		IntentFilter filter = new IntentFilter();
		// Only actions under the Podcast6035 manager prefix are matched; the empty-file test
		// expects a single recorded broadcast although two managers load.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(MANAGER + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Asks for an expansion of the Podcast6035 arrays and a save, as Podcast6035.expandPlaylist does.
	 */
	private void expand() {
		Playlist.PlaylistGenerator generator = new Playlist.PlaylistGenerator(context);
		generator.path = "Podcast6035/podcast_playlist_284533_137436_6035";
		// The manager's static loaded playlist is set to one built from this path alone before the
		// EXPAND start is sent.
		Podcast6035_PlaylistManager.setLoadedPlaylist(generator.build());
		context.startService(new Intent(MANAGER + "action.EXPAND", null, context, Podcast6035_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast6035_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast6035_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast6035_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast6035_track_types)
				.putExtra(EXTRA + "FILENAME", FILENAME)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private List<String> received() {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Cuts off the prefix and "broadcast.", so an action ending in broadcast.ERROR becomes
			// ERROR.
			names.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
		}
		return names;
	}

	@Test
	public void expandSaveAndLoadGiveTheFeedEpisodesBack() throws IOException {
		String feed = context.getResources().getStringArray(R.array.Podcast6035_track_files)[0];
		// The server listens on the port named in the feed URL, so the manager's fetch reaches it;
		// finally stops it even when a wait times out.
		MediaServer server = MediaServer.start(Uri.parse(feed).getPort());
		Playlist expanded;
		try {
			expand();
			// The count must be exactly two: a third broadcast arriving before the check would
			// keep the condition false until the timeout.
			host.runUntil(() -> broadcasts.size() == 2, 10000);
			// Right after the save the status reads SAVED; after the load below it must read
			// FRESH.
			assertEquals(PlaylistStatus.SAVED, Podcast6035_PlaylistManager.getStatus(context));
			expanded = Podcast6035_PlaylistManager.getLoadedPlaylist();
			// Loads the file just saved, using the intent the manager class builds.
			context.startService(Podcast6035_PlaylistManager.createLoadIntent(context, FILENAME));
			host.runUntil(() -> broadcasts.size() == 3, 10000);
		} finally {
			server.stop();
		}
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
		assertEquals(PlaylistStatus.FRESH, Podcast6035_PlaylistManager.getStatus(context));
		Playlist loaded = Podcast6035_PlaylistManager.getLoadedPlaylist();
		// The load must produce a new Playlist object rather than reuse the expanded one, yet
		// isEqualTo must hold between the two.
		assertNotSame(expanded, loaded);
		// The third broadcast, PLAYLIST_LOADED, must carry the loaded playlist's id.
		assertEquals(loaded.playlistId, broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The feed's two episodes, with what the feed says of them
		assertEquals(2, loaded.getCount());
		assertTrue(loaded.isEqualTo(expanded));
		// Index 1 is the feed's second episode, served by the local stub server.
		assertEquals("http://localhost:8765/002.mp3", loaded.getUri(1));
		assertEquals("002", loaded.getItem(1).title);
		assertEquals(expanded.getItem(1).pubDate, loaded.getItem(1).pubDate);
		assertTrue(loaded.getItem(1).isDownloadable());
	}

	@Test
	public void unreachableFeedEndsInAnExpansionError() {
		// No MediaServer runs here, so the feed fetch fails and exactly one ERROR broadcast is
		// expected.
		expand();
		host.runUntil(() -> !broadcasts.isEmpty(), 10000);
		assertEquals(Arrays.asList("ERROR"), received());
		assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadOfAnEmptyFileEndsInALoadingError() throws IOException {
		// Makes a zero-byte file in the app's private files directory; MODE_PRIVATE truncates any
		// earlier one.
		context.openFileOutput("empty.json", Context.MODE_PRIVATE).close();
		context.startService(Podcast6035_PlaylistManager.createLoadIntent(context, "empty.json"));
		context.startService(Radio84275_PlaylistManager.createLoadIntent(context, "empty.json"));
		// host.get returns null again only after ServiceHost has destroyed the Radio84275 manager,
		// which happens once it has stopped itself and is not bound, so its status is final by the
		// checks below.
		host.runUntil(() -> !broadcasts.isEmpty() && host.get(Radio84275_PlaylistManager.class) == null, 10000);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
		assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The Radio84275 manager's status is checked directly, because its broadcasts are not
		// recorded.
		assertEquals(PlaylistStatus.ERROR_LOADING, Radio84275_PlaylistManager.getStatus(context));
	}

	@Test
	public void loadOfAMissingFileEndsNotFound() {
		context.startService(Podcast6035_PlaylistManager.createLoadIntent(context, "missing.json"));
		host.runUntil(() -> !broadcasts.isEmpty(), 10000);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// A missing file gives NOT_FOUND both in the broadcast's STATUS extra and in the stored
		// status.
		assertEquals(PlaylistStatus.NOT_FOUND, Podcast6035_PlaylistManager.getStatus(context));
	}
}
