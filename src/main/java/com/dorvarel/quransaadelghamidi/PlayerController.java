package com.dorvarel.quransaadelghamidi;

import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's SHOUTcast status page, 7.html at the root of the stream's server, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class PlayerController extends TrackInfoLoader<String> {
	/**
	 * A listener that also hears about audio focus changes while a stream's info is shown.
	 */
	public interface PlayerListener extends TrackInfoLoader.Listener {
		void onFocusChange(String trackInfoHref, int audioFocusChange);
	}

	public PlayerController(Handler handler) {
		super(handler);
	}

	public PlayerController(TrackInfoLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected PlaybackResult doInBackground(String... streamUris) {
		try {
			Uri stream = Uri.parse(streamUris[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
			// SHOUTcast servers give the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				return parse(readAll(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * The status line inside the page's body; null when it has fewer than seven fields. The song
	 * title, the last field, may itself hold commas.
	 */
	static PlaybackResult parse(String page) {
		String body = page.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		PlaybackResult result = new PlaybackResult();
		result.currentListeners = Integer.parseInt(fields[0].trim());
		result.status = Integer.parseInt(fields[1].trim());
		result.peakListeners = Integer.parseInt(fields[2].trim());
		result.maxListeners = Integer.parseInt(fields[3].trim());
		result.uniqueListeners = Integer.parseInt(fields[4].trim());
		result.bitrate = Integer.parseInt(fields[5].trim());
		result.streamTitle = fields[6].trim();
		return result;
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
