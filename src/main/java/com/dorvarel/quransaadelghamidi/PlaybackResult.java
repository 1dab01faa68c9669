package com.dorvarel.quransaadelghamidi;

/**
 * What a track-info lookup found: for a stream, its SHOUTcast status (status 0 is offline, the
 * listener counts, the bitrate in kbps and the song title); for a file, the title and bitrate read
 * from its tags.
 */
public class PlaybackResult {
	private static final PlaybackResult EMPTY = new PlaybackResult();

	public int status;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String streamTitle = "";

	/**
	 * The one shared result that stands for "nothing found"; callers compare with it by reference.
	 */
	public static PlaybackResult empty() {
		return EMPTY;
	}

	/**
	 * The title, never null.
	 */
	public String getStreamTitle() {
		return streamTitle;
	}
}
