/*
 * onStartCommand runs on the main thread and queues each request on a single worker thread, so
 * downloads run one after another in the order asked. The downloads map is shared by both threads.
 * The main thread adds entries and sets cancel flags, and the worker polls the flag before
 * starting and before each read, then removes the entry when done. Once the map is empty the
 * service stops itself.
 */
package com.dorvarel.quransaadelghamidi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports each step
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the
 * request's extras. The file is written beside TO_PATH and moved there when complete. The CANCEL
 * action stops the download of its FROM_URI, running or waiting. The service stops itself when no
 * download is left.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.dorvarel.quransaadelghamidi.extra.";
	private static final String BROADCAST = "com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.";
	/**
	 * Throttles PROGRESS broadcasts during the copy to at most one per 250 ms.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Requests not finished yet, by FROM_URI; true once cancelled.
	 */
	private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();
	/**
	 * Passed to stopSelf(int), which stops the service only when no later start request has
	 * arrived.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.dorvarel.quransaadelghamidi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Only a request still in the map is marked. Cancelling an unknown or finished uri
			// adds no entry, so it cannot keep the service from stopping.
			if (uri != null && downloads.containsKey(uri)) downloads.put(uri, true);
			stopIfIdle();
		} else if (uri != null) {
			downloads.put(uri, false);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, uri);
					downloads.remove(uri);
					// stopIfIdle is posted back to the main thread so lastStartId is read on the
					// thread that writes it.
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopIfIdle();
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) stopSelf(lastStartId);
	}

	private boolean isCancelled(String uri) {
		return Boolean.TRUE.equals(downloads.get(uri));
	}

	private void download(Intent request, String uri) {
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(file.getPath() + ".part");
		if (isCancelled(uri)) {
			send("CANCELLED", request);
			return;
		}
		// An existing target counts as already downloaded unless OVERWRITE is set, and no request
		// is made.
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send("DOWNLOADED", request);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.download_http_error, code,
						connection.getResponseMessage()));
			}
			String type = connection.getContentType();
			// Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg",
			// so entries of UNACCEPTABLE_MIME_TYPES must be in that form to match.
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException(getString(R.string.download_refused_type, type));
			}
			// getContentLength gives -1 when the length is unknown; the clamp makes TOTAL_BYTES 0
			// in that case.
			long total = Math.max(connection.getContentLength(), 0);
			send("DOWNLOADING", request);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			long done = 0;
			long reported = 0;
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!isCancelled(uri) && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
						reported = now;
						sendProgress(request, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The loop also ends on cancel. The partial .part file is then removed and the target
			// is left untouched.
			if (isCancelled(uri)) {
				part.delete();
				send("CANCELLED", request);
				return;
			}
			// A last PROGRESS with the full byte count, since the throttle may have skipped the
			// final chunks.
			sendProgress(request, done, total);
			if (!part.renameTo(file)) throw new IOException(file.getPath());
			send("DOWNLOADED", request);
		} catch (IOException e) {
			// Any failure, such as a non-200 reply, a refused type or a failed rename, deletes the
			// .part file and reports ERROR with the exception's message, or its toString when the
			// message is null.
			part.delete();
			send("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE",
					e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void sendProgress(Intent request, long done, long total) {
		send("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
				.putExtra(EXTRA + "TOTAL_BYTES", total));
	}

	private void send(String name, Intent request) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra, FROM_URI and TO_PATH included, is copied into the broadcast so
		// receivers can tell which download it concerns.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
