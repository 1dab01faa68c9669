package com.dorvarel.quransaadelghamidi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote audio host (the server the episodes and the radio stream come from),
 * which can't be had here. Plain HTTP on 127.0.0.1 only:
 * <ul>
 * <li>/NAME: the file NAME of the folder (stubs/media), as audio/mpeg (.mp3), text/html (.html),
 * application/rss+xml (.xml) or application/octet-stream;</li>
 * <li>/feed.xml: a podcast RSS feed made at each request, one item per .mp3 file of the folder,
 * its enclosure at http://localhost:PORT/NAME, with the file's playing time as itunes:duration
 * (MM:SS), its owner as itunes:author and both with its size in itunes:summary;</li>
 * <li>/stream: the folder's first .mp3 file sent over and over at its bitrate, like a SHOUTcast
 * stream; it ends after STREAM_SECONDS, when the listener leaves or when the server stops;</li>
 * <li>/7.html: the SHOUTcast status line of /stream, from its own listener counts:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.</li>
 * </ul>
 * Run: {@code java stubs/server/MediaServer.java PORT [FOLDER]}. Tests:
 * {@code MediaServer server = MediaServer.start(port); ... server.stop();}
 */
public class MediaServer {
	private static final int STREAM_SECONDS = 60;
	private static final int BITRATE_KBPS = 128;
	private static final int MAX_LISTENERS = 32;
	private static final long CHUNK_MILLIS = 250;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	private final int port;
	/**
	 * Remote addresses of the listeners connected to /stream, one per connection.
	 */
	private final List<String> listeners = new ArrayList<>();
	private int peakListeners;
	private volatile boolean stopped;

	private MediaServer(int port, File folder) throws IOException {
		this.port = port;
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Serves stubs/media (relative to the working folder) on 127.0.0.1:port.
	 */
	public static MediaServer start(int port) throws IOException {
		return new MediaServer(port, new File("stubs/media"));
	}

	public void stop() {
		stopped = true;
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args.length > 1 ? args[1] : "stubs/media");
		new MediaServer(port, folder);
		System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/stream")) {
			stream(exchange);
		} else if (path.equals("/7.html")) {
			send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
		} else if (path.equals("/feed.xml")) {
			send(exchange, 200, "application/rss+xml", feed());
		} else {
			File file = new File(folder, path.substring(1));
			if (!file.isFile()) {
				send(exchange, 404, "text/plain", "Not found");
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			exchange.sendResponseHeaders(200, file.length());
			Files.copy(file.toPath(), exchange.getResponseBody());
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".html")) return "text/html";
		if (name.endsWith(".xml")) return "application/rss+xml";
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private File[] audioFiles() {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
		if (files == null) files = new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String title(File file) {
		return file.getName().substring(0, file.getName().length() - ".mp3".length());
	}

	/**
	 * Whole seconds of playing time: the file's length at the bitrate of its first MPEG-1 Layer III
	 * frame header, or at BITRATE_KBPS when it starts with none.
	 */
	private static int seconds(File file) throws IOException {
		int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(head) < head.length) return 0;
		}
		int rate = kbps[(head[2] >> 4) & 0xF];
		if ((head[0] & 0xFF) != 0xFF || (head[1] & 0xFE) != 0xFA || rate == 0) rate = BITRATE_KBPS;
		return (int) Math.round(file.length() * 8.0 / (rate * 1000));
	}

	private String feed() throws IOException {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		String base = "http://localhost:" + port + "/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n<title>Stub podcast</title>\n<link>" + base + "</link>\n"
				+ "<description>Episodes of the stub media server</description>\n");
		for (File file : audioFiles()) {
			int seconds = seconds(file);
			String duration = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
			String author = Files.getOwner(file.toPath()).getName();
			xml.append("<item><title>").append(title(file)).append("</title>")
					.append("<description>Episode ").append(title(file)).append("</description>")
					.append("<itunes:summary>").append(duration).append(" of audio by ").append(author).append(", ")
					.append(file.length()).append(" bytes</itunes:summary>")
					.append("<itunes:author>").append(author).append("</itunes:author>")
					.append("<itunes:duration>").append(duration).append("</itunes:duration>")
					.append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>")
					.append("<enclosure url=\"").append(base).append(file.getName())
					.append("\" type=\"audio/mpeg\" length=\"").append(file.length()).append("\"/></item>\n");
		}
		return xml.append("</channel></rss>\n").toString();
	}

	private synchronized String status() {
		File[] files = audioFiles();
		return listeners.size() + "," + (files.length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
				+ "," + new HashSet<>(listeners).size() + "," + BITRATE_KBPS + ","
				+ (files.length > 0 ? title(files[0]) : "");
	}

	private void stream(HttpExchange exchange) throws IOException {
		File[] files = audioFiles();
		if (files.length == 0) {
			send(exchange, 404, "text/plain", "No stream");
			return;
		}
		byte[] audio = Files.readAllBytes(files[0].toPath());
		String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			listeners.add(listener);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = (int) (BITRATE_KBPS * 1000 / 8 * CHUNK_MILLIS / 1000);
			long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
			int position = 0;
			while (!stopped && System.currentTimeMillis() < end) {
				int count = Math.min(chunk, audio.length - position);
				out.write(audio, position, count);
				out.flush();
				position = (position + count) % audio.length;
				Thread.sleep(CHUNK_MILLIS);
			}
		} catch (InterruptedException e) {
			// The server stops.
		} finally {
			synchronized (this) {
				listeners.remove(listener);
			}
		}
	}
}
