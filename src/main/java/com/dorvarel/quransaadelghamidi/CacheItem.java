package com.dorvarel.quransaadelghamidi;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a track, its playback position and the file it was
 * downloaded to.
 */
public class CacheItem {
	public enum Status {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int textId;

		Status(int textId) {
			this.textId = textId;
		}

		/**
		 * The label shown for this state in the status line.
		 */
		public String getDisplayText(Context context) {
			return context.getString(textId);
		}
	}

	/**
	 * The cache key: the remote URI of the track.
	 */
	public final String fileUri;
	public Status status = Status.NONE;
	/**
	 * True when the file at filePath holds the whole download.
	 */
	public boolean downloaded;
	String filePath = "";
	int progress;

	CacheItem(String fileUri) {
		this.fileUri = fileUri;
	}

	/**
	 * The entry given when there is no cache at all.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
