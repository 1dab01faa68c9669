package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tracks of one screen, with the current index the player moves, its repeat and shuffle modes
 * and what names it: id, title, owner screen and asset folder. The screens build one from their
 * resource arrays (PlaylistGenerator); the playlist managers expand the podcast feeds of those
 * arrays into tracks (PlaylistExpander) and keep the result in a JSON file (PlaylistLoader).
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL keeps the order of the resource arrays. */
	public enum SortOrder { MANUAL }

	public enum UpdateType { AUTOMATIC }

	/**
	 * Why the playlist moves on: MANUAL for the next button, COMPLETION at the end of a track, where
	 * ONE_TRACK repeats the track.
	 */
	public enum Trigger { MANUAL, COMPLETION }

	/** Loads, expansions and saves under way. */
	private static final AtomicInteger runningJobs = new AtomicInteger();
	private static final Random random = new Random();

	public String playlistId;
	public String playlistTitle;
	/** The first part of the id (before any '/'), found in the owner screen's class name. */
	public String ownerTag;
	/** The class name of the screen the playlist belongs to. */
	public String ownerClassName;
	/** The folder in the assets of the asset tracks. */
	public String assetFolder;
	public String description;
	public String category;
	public String author;
	public String artwork;
	public String filesPath;
	public String titlesPath;
	public String descriptionsPath;
	public String trackTypesPath;
	public SortOrder order = SortOrder.MANUAL;
	public UpdateType updateType;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state on this playlist, kept by AudioService. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	Playlist(String playlistId, String playlistTitle) {
		this.playlistId = playlistId;
		this.playlistTitle = playlistTitle;
		if (playlistId != null) {
			ownerTag = playlistId.split("/")[0];
		}
	}

	/**
	 * True while a playlist is being loaded, expanded or saved, so a newer one may follow.
	 */
	public static boolean hasPendingChanges() {
		return runningJobs.get() > 0;
	}

	/**
	 * True when the track types name a podcast feed, whose episodes the playlist manager must fetch
	 * (expand) before the list can be shown.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesRes);
		String[] files = resources.getStringArray(trackFilesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	private static String valueAt(String[] values, int index) {
		return index < values.length ? values[index] : "";
	}

	/**
	 * The same playlist: the same instance or the same id. Null is no playlist.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		List<AudioItem> otherTracks = ((Playlist) other).tracks;
		if (otherTracks.size() != tracks.size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameAs(otherTracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int getCount() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	/**
	 * Null when no track has that index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (uri != null && uri.equals(tracks.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 when there is none.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves back one track; from the first, ALL_TRACKS goes round to the last. Returns the new
	 * current index, -1 for an empty list.
	 */
	public int previous() {
		if (tracks.isEmpty()) {
			return -1;
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
		}
		return currentIndex;
	}

	/**
	 * Moves to the track that follows by the repeat and shuffle modes and returns its index, or -1
	 * (the index unchanged) when the list ends there: after the last track with repeat OFF or
	 * ONE_TRACK, and with no tracks.
	 */
	public int next(Trigger trigger) {
		int count = tracks.size();
		int index;
		if (count == 0) {
			return -1;
		} else if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			index = currentIndex;
		} else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
			// Any track but the current one
			index = random.nextInt(isValidIndex(currentIndex) ? count - 1 : count);
			if (isValidIndex(currentIndex) && index >= currentIndex) {
				index++;
			}
		} else if (currentIndex + 1 < count) {
			index = currentIndex + 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			index = 0;
		} else {
			return -1;
		}
		currentIndex = index;
		return index;
	}

	/**
	 * The screens' builder: a playlist of the tracks of the four resource arrays, as they are (a
	 * feed entry stays one item; expanding it is the playlist manager's work).
	 */
	public static class PlaylistGenerator {
		public String playlistId;
		/** Names the playlist, "Owner/name"; it is the id when none is set, and the asset folder. */
		public String path;
		/** The class name of the screen the playlist belongs to. */
		public String ownerClassName;
		public SortOrder order = SortOrder.MANUAL;
		public UpdateType updateType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistGenerator(Context context) {
		}

		public PlaylistGenerator fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(trackTypesRes);
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), AudioItem.TrackType.parse(valueAt(types, i))));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(playlistId != null ? playlistId : path, null);
			playlist.assetFolder = path;
			playlist.ownerClassName = ownerClassName;
			playlist.order = order;
			playlist.updateType = updateType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}

	/**
	 * The playlist managers' expansion of the four resource arrays: each podcast feed entry is
	 * fetched and its items (title, description, pubDate, enclosure url, itunes:summary,
	 * itunes:author as the artist and itunes:duration) become tracks; the other
	 * entries are tracks as they are. It runs on the manager's worker thread and cancel() may come
	 * from another.
	 */
	public static class PlaylistExpander {
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		public String description;
		public String category;
		public String author;
		public String artwork;
		public String filesPath;
		public String titlesPath;
		public String descriptionsPath;
		public String trackTypesPath;
		private final String playlistId;
		private final String playlistTitle;
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		private Playlist playlist;

		public PlaylistExpander(String playlistId, String playlistTitle) {
			this.playlistId = playlistId;
			this.playlistTitle = playlistTitle;
		}

		/**
		 * Builds the playlist that toPlaylist returns: null when a feed cannot be read or the
		 * expansion was cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			pending = false;
			running = true;
			runningJobs.incrementAndGet();
			try {
				Playlist result = new Playlist(playlistId, playlistTitle);
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(valueAt(trackTypes, i));
					if (type == AudioItem.TrackType.FEED) {
						readFeed(files[i], result.tracks);
					} else {
						result.tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), type));
					}
				}
				result.description = description;
				result.category = category;
				result.author = author;
				result.artwork = artwork;
				result.filesPath = filesPath;
				result.titlesPath = titlesPath;
				result.descriptionsPath = descriptionsPath;
				result.trackTypesPath = trackTypesPath;
				playlist = cancelled ? null : result;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				playlist = null;
			} finally {
				running = false;
				runningJobs.decrementAndGet();
			}
			return this;
		}

		private void readFeed(String url, List<AudioItem> tracks) throws IOException, XmlPullParserException {
			HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
			connection = feedConnection;
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(feedConnection.getInputStream(), null);
				AudioItem item = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						item = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						if (item != null && item.uri != null) {
							tracks.add(item);
						}
						item = null;
					} else if (event == XmlPullParser.START_TAG && item != null) {
						if ("enclosure".equals(name)) {
							item.uri = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name)) {
							item.title = parser.nextText();
						} else if ("description".equals(name)) {
							item.description = parser.nextText();
						} else if ("pubDate".equals(name)) {
							item.pubDate = parser.nextText();
						} else if (ITUNES.equals(parser.getNamespace()) && "summary".equals(name)) {
							item.summary = parser.nextText();
						} else if (ITUNES.equals(parser.getNamespace()) && "author".equals(name)) {
							item.artist = parser.nextText();
						} else if (ITUNES.equals(parser.getNamespace()) && "duration".equals(name)) {
							item.duration = parseDuration(parser.nextText());
						}
					}
				}
			} finally {
				connection = null;
				feedConnection.disconnect();
			}
		}

		/**
		 * Seconds from itunes:duration, given as seconds or [H:]MM:SS; 0 when unreadable.
		 */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		public Playlist toPlaylist() {
			return playlist;
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection feedConnection = connection;
			if (feedConnection != null) {
				feedConnection.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Made and not started yet.
		 */
		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's storage. Setting cancelMode from
	 * another thread stops a load in progress.
	 */
	public static class PlaylistLoader {
		public enum CancelMode { CANCEL }

		private static final int IDLE = 0;
		private static final int LOADING = 1;
		private static final int PARSING = 2;
		private static final int SAVING = 3;

		public volatile CancelMode cancelMode;
		/** When the loaded file was last saved, in ms since the epoch. */
		public long lastModifiedMillis;
		private final Playlist playlist;
		private volatile int step = IDLE;
		private String text;

		public PlaylistLoader() {
			this(null);
		}

		/**
		 * A loader that saves this playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException. readPlaylist then makes the
		 * playlist of it.
		 */
		public void load(Context context, String filename) throws IOException {
			step = LOADING;
			runningJobs.incrementAndGet();
			try {
				InputStream in = context.openFileInput(filename);
				lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
					text = out.toString("UTF-8");
				} finally {
					in.close();
				}
			} finally {
				step = IDLE;
				runningJobs.decrementAndGet();
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			step = PARSING;
			try {
				JSONObject json = new JSONObject(text);
				Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
				result.ownerClassName = json.optString("ownerClassName", null);
				result.assetFolder = json.optString("assetFolder", null);
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
							entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
					item.summary = entry.optString("summary", null);
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					item.pubDate = entry.optString("pubDate", null);
					item.duration = entry.optInt("duration");
					result.tracks.add(item);
				}
				result.currentIndex = json.optInt("currentIndex", -1);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable playlist", e);
			} finally {
				step = IDLE;
			}
		}

		public void save(Context context, String filename) throws IOException {
			step = SAVING;
			runningJobs.incrementAndGet();
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("summary", item.summary)
							.put("artist", item.artist).put("album", item.album).put("year", item.year)
							.put("pubDate", item.pubDate).put("duration", item.duration)
							.put("trackType", item.trackType.name()));
				}
				JSONObject json = new JSONObject().put("id", playlist.playlistId).put("title", playlist.playlistTitle)
						.put("ownerClassName", playlist.ownerClassName).put("assetFolder", playlist.assetFolder)
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", items);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException("Unwritable playlist", e);
			} finally {
				step = IDLE;
				runningJobs.decrementAndGet();
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		/**
		 * The load ended with nothing to read.
		 */
		public boolean isFailed() {
			return text == null || text.length() == 0;
		}

		public boolean isLoading() {
			return step == LOADING;
		}

		public boolean isParsing() {
			return step == PARSING;
		}

		public boolean isSaving() {
			return step == SAVING;
		}
	}
}
