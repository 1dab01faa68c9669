/*
 * Reads the title and bitrate tags of the file at a URI on a background thread: doInBackground
 * opens it with MediaMetadataRetriever, readTags turns the tags into a PlaybackResult, and release
 * frees the retriever whatever the outcome.
 */
package com.dorvarel.quransaadelghamidi;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file: its title and bitrate.
 */
public class RemoteInfoTask extends TrackInfoLoader<String> {
	public RemoteInfoTask(Handler handler) {
		super(handler);
	}

	public RemoteInfoTask(TrackInfoLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected PlaybackResult doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Null tells the listener or handler that no tags could be read.
			return null;
		} finally {
			release(retriever);
		}
	}

	static PlaybackResult readTags(MediaMetadataRetriever retriever) {
		PlaybackResult result = new PlaybackResult();
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		result.streamTitle = title != null ? title : "";
		// The tag is in bits per second, so "128000" gives 128; a tag that is not a number throws
		// here, and doInBackground then returns null.
		result.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
		return result;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
