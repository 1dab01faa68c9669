/*
 * Player callback tied to one audio item: it passes each playback result to the owner for display
 * and records the track-info link when audio focus is lost.
 */
package com.dorvarel.quransaadelghamidi;

import android.media.AudioManager;

final class Radio84275PlayerListener implements PlayerController.PlayerListener {
	final Radio84275 owner;
	final AudioItem item;

	Radio84275PlayerListener(Radio84275 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaybackResult result) {
		owner.showTrackInfo(item, result);
	}
    @Override
    public final void onFocusChange(String trackInfoHref, int focusChange) {
    	switch (focusChange) {
    	// Only permanent loss and transient loss that allows ducking store the link; any other
    	// focus change is ignored.
    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
    	case AudioManager.AUDIOFOCUS_LOSS:
    		owner.lastHtml = trackInfoHref;
    		break;
    	}
    }
}
