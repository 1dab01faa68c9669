/*
 * Exercises the Podcast6035 list screen and the Podcast6035_Episode screen against the stub
 * MediaServer, with the app's services run by ServiceHost. setUp starts the server on the feed
 * URL's port and reads the feed itself to learn each item's title and enclosure URL. It registers
 * those URLs with the shadow media player, then opens the list activity and waits until it shows
 * one row per item. The helpers tap rows, open the episode screen from the intent a tap fires, and
 * pick row-menu entries by label. The tests then check playback, downloads, menus and sharing
 * through the views and through the running AudioService and AudioCacheService.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast6035Test {
	private MediaServer server;
	private ServiceHost host;
	private Podcast6035 activity;
	private RecyclerView list;
	/**
	 * Parallel to uris: index i of each is the same feed item, and row i of the list is expected
	 * to show it.
	 */
	private final List<String> titles = new ArrayList<>();
	private final List<String> uris = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		String feed = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Podcast6035_track_files)[0];
		server = MediaServer.start(Uri.parse(feed).getPort());
		Scanner scanner = new Scanner(new URL(feed).openStream(), "UTF-8");
		// The \A delimiter reads the whole feed as one token. Without DOTALL the dot stops at line
		// breaks, so an item matches only if its title and enclosure sit on one line.
		Matcher item = Pattern.compile("<item><title>(.*?)</title>.*?<enclosure url=\"(.*?)\"").matcher(scanner.useDelimiter("\\A").next());
		scanner.close();
		while (item.find()) {
			titles.add(item.group(1));
			uris.add(item.group(2));
			// Each episode reports 60000 ms of media and no preparation delay, so preparation
			// completes on the next looper run.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.group(2)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		host = new ServiceHost();
		// host.setup resumes the activity and keeps it, so close destroys it before the services.
		activity = host.setup(Robolectric.buildActivity(Podcast6035.class));
		list = activity.findViewById(R.id.recycler);
		// getChildCount counts laid-out rows, not adapter items, so every feed item must fit on
		// screen for this wait to end.
		host.runUntil(() -> list.getChildCount() == titles.size(), 10000);
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	/**
	 * Returns child number line of row position; the tests use 0 for the title and 2 for the cache
	 * status line.
	 */
	private TextView rowText(int position, int line) {
		return (TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(line);
	}

	/**
	 * Under Robolectric a tap only records the activity start, so the episode activity is built
	 * from that recorded intent through the host, then idled so its services and broadcasts
	 * settle.
	 */
	private Podcast6035_Episode openEpisode(int position) {
		list.getChildAt(position).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast6035_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast6035_Episode episode = host.setup(Robolectric.buildActivity(Podcast6035_Episode.class, intent));
		host.idle();
		return episode;
	}

	/**
	 * Clicks the entry of the long-press dialog whose text equals the label string; getChildAt(i)
	 * needs that entry's row to be laid out. Throws AssertionError when no entry matches.
	 */
	private void chooseFromRowMenu(int position, int label) {
		list.getChildAt(position).performLongClick();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(activity.getString(label))) {
				menu.performItemClick(menu.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError(activity.getString(label) + " is not in the menu");
	}

	@Test
	public void theListShowsTheFeedsEpisodesAndATapOpensOne() {
		// Guards against a feed the regex could not read, which would leave the loop below
		// checking nothing.
		assertFalse(titles.isEmpty());
		for (int i = 0; i < titles.size(); i++) {
			assertEquals(titles.get(i), rowText(i, 0).getText().toString());
		}

		Podcast6035_Episode episode = openEpisode(1);
		assertEquals(titles.get(1), ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void playOnTheEpisodeScreenPlaysItAndPausePausesIt() {
		Podcast6035_Episode episode = openEpisode(0);
		TextView status = episode.findViewById(R.id.status_text);

		episode.findViewById(R.id.play).performClick();
		host.runUntil(() -> host.get(AudioService.class).isPlaying(), 5000);
		assertEquals(uris.get(0), host.get(AudioService.class).getCurrentItem().uri);
		// While the episode streams, the status line shows STREAMING's text and the pause button
		// shows.
		assertEquals(CacheItem.Status.STREAMING.getDisplayText(episode), status.getText().toString());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		episode.findViewById(R.id.pause).performClick();
		host.runUntil(() -> host.get(AudioService.class).isPaused(), 5000);
		assertEquals(CacheItem.Status.PAUSED.getDisplayText(episode), status.getText().toString());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playInDownloadThenPlayModePlaysTheDownloadedFile() {
		// commit writes synchronously, so the episode screen opened next already reads
		// DOWNLOAD_AND_PLAY.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
		// The second episode: the cache's maps are static, so a file downloaded here would still be
		// cached for the other tests of this class.
		Podcast6035_Episode episode = openEpisode(1);
		// The player may start on the file as soon as it is downloaded, so what it finds there is set first.
		AudioCacheService cache = host.get(AudioCacheService.class);
		// createFilename gives the path that the downloaded copy will have, which is registered as
		// a data source so the shadow player can open it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.cache.createFilename(uris.get(1))), new ShadowMediaPlayer.MediaInfo(60000, 0));

		episode.findViewById(R.id.play).performClick();
		// AudioService may not exist until the download ends, hence the null check before
		// isPlaying.
		host.runUntil(() -> host.get(AudioService.class) != null && host.get(AudioService.class).isPlaying(), 10000);
		assertTrue(cache.hasFile(uris.get(1)));
		assertEquals(uris.get(1), host.get(AudioService.class).getCurrentItem().uri);
		// The current item keeps the feed URI, but playback must come from the cached file and not
		// from the stream.
		assertFalse(host.get(AudioService.class).isStreaming());
	}

	@Test
	public void downloadFromTheRowMenuShowsDownloadedAndDeleteRemovesIt() throws IOException {
		// The downloaded label, resolved once; the waits below compare the row's status line
		// against it.
		final String downloaded = CacheItem.Status.DOWNLOADED.getDisplayText(activity);

		chooseFromRowMenu(0, R.string.audio_context_menu_download);
		host.runUntil(() -> rowText(0, 2).getText().toString().equals(downloaded), 10000);
		assertEquals(View.VISIBLE, rowText(0, 2).getVisibility());
		File file = new File(host.get(AudioCacheService.class).getFilePath(uris.get(0)));
		// The server's file under stubs/media is named by the URI's last path segment, and the
		// downloaded copy must equal it byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/media", Uri.parse(uris.get(0)).getLastPathSegment()).toPath()),
				Files.readAllBytes(file.toPath()));

		chooseFromRowMenu(0, R.string.audio_context_menu_delete);
		// Deletion is checked on disk first; the row's status line may change a little later,
		// hence the second wait.
		host.runUntil(() -> !file.exists(), 10000);
		host.runUntil(() -> !rowText(0, 2).getText().toString().equals(downloaded), 5000);
		assertFalse(host.get(AudioCacheService.class).hasFile(uris.get(0)));
	}

	@Test
	public void shuffleOnFromTheOptionsMenuSetsTheModeAndARefreshKeepsIt() {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
		// Kept so that the wait below can tell, by reference, when the refresh has put a new
		// Playlist object in the adapter.
		Playlist shown = adapter.playlist;
		toolbar.getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		// The menu action changes the shown playlist object in place.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);

		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		host.runUntil(() -> adapter.playlist != shown, 10000);
		// The shuffle mode must carry over into the refreshed playlist.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, adapter.playlist.shuffleMode);
	}

	@Test
	public void afterADownloadTheEpisodesDeleteItemRemovesTheFile() {
		Podcast6035_Episode episode = openEpisode(0);
		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		AudioCacheService cache = host.get(AudioCacheService.class);
		// The delete item stays hidden until the episode has been downloaded.
		assertFalse(menu.findItem(R.id.delete).isVisible());

		assertTrue(menu.performIdentifierAction(R.id.download, 0));
		host.runUntil(() -> cache.getState(uris.get(0)) == CacheItem.Status.DOWNLOADED, 10000);
		File file = new File(cache.getFilePath(uris.get(0)));
		// The menu updates after the cache state changes, so its visibility needs a wait of its
		// own.
		host.runUntil(() -> menu.findItem(R.id.delete).isVisible(), 5000);

		assertTrue(menu.performIdentifierAction(R.id.delete, 0));
		host.runUntil(() -> !cache.hasFile(uris.get(0)), 10000);
		assertFalse(file.exists());
	}

	@Test
	public void theEpisodeShowsTheFeedsDurationAndSharesItsSummaryAndAuthor() throws IOException {
		File file = new File("stubs/media", Uri.parse(uris.get(0)).getLastPathSegment());
		// The share text is expected to hold the stub file's size in bytes and its owner's name as
		// the file system reports it.
		String author = Files.getOwner(file.toPath()).getName();
		Podcast6035_Episode episode = openEpisode(0);
		// 001.mp3 plays for 1.98 s at 128 kbps; the feed gives 00:02.
		assertEquals("0:02", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());

		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.performIdentifierAction(R.id.share, 0));
		// getNextStartedActivity returns the intent the share item started; on failure the
		// assertion shows the whole text.
		String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(file.length() + " bytes, " + author));
	}

	@Test
	public void thePreferencesItemOpensPodcastPreferences() {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.preferences, 0));
		// Only the started component's class name is compared; the preferences activity is never
		// built here.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
