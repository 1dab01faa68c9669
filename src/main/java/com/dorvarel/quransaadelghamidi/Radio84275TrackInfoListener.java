/*
 * Track-info callback that fills the owner's fields from the received info and the item's title
 * and description, then refreshes the views and opens dialog 2.
 */
package com.dorvarel.quransaadelghamidi;

final class Radio84275TrackInfoListener implements TrackInfoListener {
	final Radio84275 owner;
	final AudioItem item;
	
	Radio84275TrackInfoListener(Radio84275 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
