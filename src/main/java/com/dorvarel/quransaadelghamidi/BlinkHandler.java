package com.dorvarel.quransaadelghamidi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action on the main thread every half second from start until stop, which the screens
 * use to blink the time. Starting again while running begins a fresh schedule.
 */
public class BlinkHandler implements Runnable {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;

	public BlinkHandler(Runnable action) {
		this.action = action;
	}

	public void start() {
		handler.removeCallbacks(this);
		handler.post(this);
	}

	public void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		action.run();
		handler.postDelayed(this, INTERVAL_MILLIS);
	}
}
