package com.dorvarel.quransaadelghamidi;

import android.os.AsyncTask;
import android.os.Handler;

/**
 * Base of the track-info lookups. The work runs in the background and its PlaybackResult (null
 * when nothing could be read) goes to the listener on the main thread, or to the handler as the obj
 * of a message.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, PlaybackResult> {
	public interface Listener {
		void onResult(PlaybackResult result);
	}

	private final Handler handler;
	private final Listener listener;

	protected TrackInfoLoader(Handler handler) {
		this.handler = handler;
		this.listener = null;
	}

	protected TrackInfoLoader(Listener listener) {
		this.handler = null;
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(PlaybackResult result) {
		if (listener != null) {
			listener.onResult(result);
		} else if (handler != null) {
			handler.obtainMessage(0, result).sendToTarget();
		}
	}
}
