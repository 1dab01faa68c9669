package com.dorvarel.quransaadelghamidi;

/**
 * The part of the cache the episode list reads: the stored playback position and the state of a
 * key (the remote URI of a track).
 */
public interface AudioCacheControl {
	/**
	 * Told of every change to an entry, with the entry's state after the change.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * The stored playback position in milliseconds, negative when the key has none.
	 */
	int getProgress(String key);

	/**
	 * NONE for a key the cache does not hold.
	 */
	CacheItem.Status getState(String key);
}
