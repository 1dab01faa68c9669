package com.dorvarel.quransaadelghamidi;

/**
 * Tags read for a track: artist, album and year.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
