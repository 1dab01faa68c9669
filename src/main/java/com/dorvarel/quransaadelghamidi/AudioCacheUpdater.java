package com.dorvarel.quransaadelghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one: in the map registered under that name, else in the map
 * read from the file, and saves it. It reports SAVED, CANCELLED when there is neither map nor file,
 * or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra("com.dorvarel.quransaadelghamidi.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.dorvarel.quransaadelghamidi.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null && getFileStreamPath(filename).exists()) map = AudioCacheMap.load(this, filename);
			if (map != null) {
				map.setFilePath(key, request.getStringExtra("com.dorvarel.quransaadelghamidi.extra.PATH"));
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.Status.DOWNLOADED);
				map.save(this, filename);
			} else {
				result = "CANCELLED";
			}
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
