package com.dorvarel.quransaadelghamidi;

import android.widget.Toast;

/**
 * Main-thread task that closes dialog 3 on the owner and shows a long toast saying the track
 * information could not be retrieved.
 */
final class Radio84275ErrorToastTask implements Runnable {
	final Radio84275 owner;
	
	Radio84275ErrorToastTask(Radio84275 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
