package com.dorvarel.quransaadelghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named FILENAME from app storage into a map, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
