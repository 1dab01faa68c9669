package com.dorvarel.quransaadelghamidi;

/**
 * How a track that is not in the cache is played: streamed, or downloaded first and then played.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD_AND_PLAY
}
