package com.dorvarel.quransaadelghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in app storage and
 * reports SAVED, CANCELLED when no map is registered under the name any more, or ERROR, with
 * FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String result = "SAVED";
		try {
			if (map != null) map.save(this, filename);
			else result = "CANCELLED";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
