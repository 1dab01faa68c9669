/*
 * Off the caller's thread, points a MediaMetadataRetriever at the asset's byte range and leaves
 * tag reading and release to RemoteInfoTask's helpers.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

/**
 * Reads the tags of an asset file: its title and bitrate.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
	public AssetInfoTask(Handler handler) {
		super(handler);
	}

	public AssetInfoTask(TrackInfoLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected PlaybackResult doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read, and the offset and length keep reading inside
			// this asset's range of the descriptor's file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return RemoteInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			// A source that cannot be opened or parsed gives null instead of an exception.
			return null;
		} finally {
			RemoteInfoTask.release(retriever);
		}
	}
}
