/*
 * Robolectric tests of AudioCacheService against a MediaServer on local port 8765. setUp starts
 * that server and a ServiceHost and records every DOWNLOADED, ERROR and DELETED local broadcast in
 * arrival order. Tests either start the service with action intents through send and wait for a
 * broadcast, or bind to it and call its methods directly. host.runUntil drives the work until a
 * condition holds, and tearDown closes the host and stops the server.
 */
package com.dorvarel.quransaadelghamidi;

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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PACKAGE = "com.dorvarel.quransaadelghamidi.";
	private static final String EXTRA = PACKAGE + "extra.";
	/**
	 * The port must match the one given to MediaServer.start in setUp.
	 */
	private static final String HOST = "http://localhost:8765/";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceHost host;
	private MediaServer server;

	@Before
	public void setUp() throws IOException {
		server = MediaServer.start(8765);
		host = new ServiceHost();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PACKAGE + "AudioCache.broadcast.DOWNLOADED");
		filter.addAction(PACKAGE + "AudioCache.broadcast.ERROR");
		filter.addAction(PACKAGE + "AudioCache.broadcast.DELETED");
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
		server.stop();
	}

	/**
	 * The remote URL is the cache key, passed as the FROM_URI extra.
	 */
	private void send(String action, String key) {
		context.startService(new Intent(PACKAGE + "AudioCache.action." + action, null, context,
				AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key));
	}

	private Intent awaitBroadcast(String name) {
		// broadcast is checked again after the wait, so the result is null when no such broadcast
		// arrived.
		host.runUntil(() -> broadcast(name) != null, 10000);
		return broadcast(name);
	}

	/**
	 * Returns the first recorded broadcast with that action, so a later one of the same name is
	 * never seen.
	 */
	private Intent broadcast(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + name)) return intent;
		}
		return null;
	}

	private AudioCacheService bind() {
		// A one-element array, because the anonymous connection can only write to a final
		// variable.
		final AudioCacheService[] bound = new AudioCacheService[1];
		context.bindService(new Intent(context, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The service hands itself out through the weak reference in its ServiceBinder.
				bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceWeakReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// bindService connects asynchronously, so the test waits until onServiceConnected has
		// stored the service.
		host.runUntil(() -> bound[0] != null, 5000);
		return bound[0];
	}

	@Test
	public void downloadPutsTheFileInTheCache() throws IOException {
		String key = HOST + "001.mp3";
		send("DOWNLOAD", key);
		Intent downloaded = awaitBroadcast("DOWNLOADED");
		AudioCacheService service = host.get(AudioCacheService.class);
		assertEquals(key, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getState(key));
		assertTrue(service.hasFile(key));
		// The cached file must equal stubs/media/001.mp3 byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/001.mp3").toPath()),
				Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
	}

	@Test
	public void htmlPageIsRefusedWithAMessage() {
		String key = HOST + "page.html";
		send("DOWNLOAD", key);
		Intent error = awaitBroadcast("ERROR");
		AudioCacheService service = host.get(AudioCacheService.class);
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getState(key));
		// An HTML page leaves no partial file behind.
		assertFalse(new File(service.getFilePath(key)).exists());
	}

	@Test
	public void cancelEndsARunningDownload() {
		String key = HOST + "stream";
		AudioCacheService service = bind();
		service.download(key, false);
		// Waiting for DOWNLOADING makes the cancel hit a running download rather than one not yet
		// started.
		host.runUntil(() -> service.getState(key) == CacheItem.Status.DOWNLOADING, 10000);
		service.cancelDownload(key);
		host.runUntil(() -> service.getState(key) == CacheItem.Status.CANCELLED, 10000);
		assertFalse(service.hasFile(key));
		assertFalse(new File(service.getFilePath(key)).exists());
	}

	/**
	 * Records a file of three bytes for the key, as a finished download does.
	 */
	private File cacheFile(AudioCacheService service, String key) throws IOException {
		// The service's own filename for the key is used, so getFilePath and the test agree on
		// where the file lies.
		File file = new File(service.cache.createFilename(key));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		service.cache.setFilePath(key, file.getPath());
		service.setDownloaded(key, true);
		service.setState(key, CacheItem.Status.DOWNLOADED);
		return file;
	}

	@Test
	public void aDownloadOfACachedFileTakesNoForegroundNotification() throws IOException {
		String key = HOST + "002.mp3";
		AudioCacheService service = bind();
		cacheFile(service, key);
		// Downloading a file already cached succeeds at once, leaves the state READY rather than
		// DOWNLOADED, and never goes to the foreground.
		assertTrue(service.download(key, false));
		assertEquals(CacheItem.Status.READY, service.getState(key));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws IOException {
		String key = HOST + "002.mp3";
		AudioCacheService service = bind();
		File file = cacheFile(service, key);
		send("DELETE", key);
		Intent deleted = awaitBroadcast("DELETED");
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.hasFile(key));
		// After a delete the key goes back to READY.
		assertEquals(CacheItem.Status.READY, service.getState(key));
	}

	@Test
	public void cacheSurvivesARestart() {
		String key = HOST + "001.mp3";
		AudioCacheService service = bind();
		service.select("restart.dat");
		service.setProgressAndState(key, 42000, CacheItem.Status.PAUSED);
		host.stop(AudioCacheService.class);
		// Once restart.dat exists and no AudioCacheSaver runs, the save on stop has finished.
		host.runUntil(() -> context.getFileStreamPath("restart.dat").exists()
				&& host.get(AudioCacheSaver.class) == null, 5000);
		// A new process holds no maps in memory.
		AudioCacheService.registerCache("restart.dat", null);
		// With the map dropped, the new instance can only learn of the PAUSED state and 42000
		// progress by reading restart.dat.
		AudioCacheService restarted = bind();
		assertNotSame(service, restarted);
		restarted.select("restart.dat");
		// Selecting a file loads it asynchronously, so the test waits for the state.
		host.runUntil(() -> restarted.getState(key) == CacheItem.Status.PAUSED, 5000);
		assertEquals(42000, restarted.getProgress(key));
	}

	@Test
	public void changesMadeWhileTheLastFileIsSavedAreSavedTooWithTheCurrentFile() {
		String key = HOST + "001.mp3";
		AudioCacheService service = bind();
		service.select("last.dat");
		service.setState(key, CacheItem.Status.STOPPED);
		service.select("current.dat");
		service.setProgressAndState(key, 42000, CacheItem.Status.PAUSED);
		// Waits until last.dat is written and its saver has finished, so the later stop must write
		// the PAUSED change on its own.
		host.runUntil(() -> context.getFileStreamPath("last.dat").exists()
				&& host.get(AudioCacheSaver.class) == null, 5000);
		host.stop(AudioCacheService.class);
		// Stopping the service has to save the changes made to current.dat.
		host.runUntil(() -> context.getFileStreamPath("current.dat").exists(), 5000);
	}
}
