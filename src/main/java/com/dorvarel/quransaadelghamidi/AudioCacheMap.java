package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the remote URI of a track). Every change is told to
 * statusCallback. Methods may be called from any thread. In the file each entry is one line of
 * tab-separated fields: key, state, downloaded, playback position, file path.
 */
public class AudioCacheMap {
	/**
	 * The service's listener for deleted files. The map keeps it for the service and deletes no
	 * file itself.
	 */
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	AudioCacheControl.StatusListener statusCallback;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The folder downloads are stored in: the app's podcast folder on external storage, or in app
	 * storage when there is no external storage.
	 */
	static String getDirectory() {
		Context context = ConnectivityChecker.context;
		File directory = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		if (directory == null) directory = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
		return directory.getPath();
	}

	/**
	 * Reads the map saved under filename in app storage.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t", -1);
				CacheItem item = new CacheItem(fields[0]);
				item.status = CacheItem.Status.valueOf(fields[1]);
				item.downloaded = Boolean.parseBoolean(fields[2]);
				item.progress = Integer.parseInt(fields[3]);
				item.filePath = fields[4];
				map.items.put(item.fileUri, item);
			}
		} finally {
			reader.close();
		}
		return map;
	}

	/**
	 * Writes the map to filename in app storage, replacing what was there.
	 */
	synchronized void save(Context context, String filename) throws IOException {
		Writer writer = new OutputStreamWriter(
				context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
		try {
			for (CacheItem item : items.values()) {
				writer.write(item.fileUri + "\t" + item.status.name() + "\t" + item.downloaded + "\t"
						+ item.progress + "\t" + item.filePath + "\n");
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Changes the entry of key, made if absent; a null argument leaves its field as it is. The
	 * callback is told when anything changed.
	 */
	private void update(String key, Integer progress, CacheItem.Status status, Boolean downloaded,
			String path) {
		CacheItem item;
		boolean changed;
		synchronized (this) {
			item = items.get(key);
			changed = item == null;
			if (changed) {
				item = new CacheItem(key);
				items.put(key, item);
			}
			if (progress != null && item.progress != progress) {
				item.progress = progress;
				changed = true;
			}
			if (status != null && item.status != status) {
				item.status = status;
				changed = true;
			}
			if (downloaded != null && item.downloaded != downloaded) {
				item.downloaded = downloaded;
				changed = true;
			}
			if (path != null && !path.equals(item.filePath)) {
				item.filePath = path;
				changed = true;
			}
		}
		AudioCacheControl.StatusListener callback = statusCallback;
		if (changed && callback != null) callback.onStatusChanged(key, item.status);
	}

	synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : -1;
	}

	void setProgress(String key, int progress) {
		update(key, progress, null, null, null);
	}

	void setProgressAndState(String key, int progress, CacheItem.Status status) {
		update(key, progress, status, null, null);
	}

	void setState(String key, CacheItem.Status status) {
		update(key, null, status, null, null);
	}

	synchronized CacheItem.Status getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * True when the entry records a downloaded file.
	 */
	synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded && item.filePath.length() > 0;
	}

	synchronized boolean isCached(String key) {
		return items.containsKey(key);
	}

	/**
	 * "" when the entry has no file.
	 */
	synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	void setFilePath(String key, String path) {
		update(key, null, null, null, path);
	}

	/**
	 * The path in the download folder for the file of key, named after the last segment of the
	 * URI.
	 */
	String createFilename(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) name = Integer.toHexString(key.hashCode());
		return new File(getDirectory(), name).getPath();
	}

	void setDownloaded(String key, boolean downloaded) {
		update(key, null, null, downloaded, null);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Takes in the entries of other; where both hold a key, the entry of other wins.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}
}
