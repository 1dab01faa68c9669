package com.dorvarel.quransaadelghamidi;

/**
 * Receives the tags read for a track, on the main thread; null when none could be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
