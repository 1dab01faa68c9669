/*
 * Task that closes dialog 3, resets the owner's track fields to the item's title and description
 * with the other fields blank, starts the refresh animation, and opens dialog 2.
 */
package com.dorvarel.quransaadelghamidi;

final class Radio84275ResetTrackInfoTask implements Runnable {
	final Radio84275 owner;
	final AudioItem item;
	
	Radio84275ResetTrackInfoTask(Radio84275 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.startRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set before this call so the views show the new values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
