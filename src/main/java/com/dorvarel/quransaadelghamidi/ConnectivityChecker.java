package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Answers, for code that holds no Context and from any thread, whether the network is up and
 * whether downloaded files can be stored. The app hands it its Context with init where it starts
 * its components.
 */
public class ConnectivityChecker {
	static volatile Context context;

	public static void init(Context context) {
		ConnectivityChecker.context = context.getApplicationContext();
	}

	/**
	 * True while a network connection is up.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * True when the download folder exists, or can be made, and can be written.
	 */
	public static boolean isStorageAvailable() {
		File directory = new File(AudioCacheMap.getDirectory());
		return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
	}

	/**
	 * True when queued downloads may start: the network is up and there is storage for them.
	 */
	public static boolean isDownloadAllowed() {
		return isAvailable() && isStorageAvailable();
	}
}
