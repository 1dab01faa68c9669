package com.dorvarel.quransaadelghamidi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: where it is (uri), what it is (its track type) and what the screens
 * show of it. Parcelable, so it travels in intents, broadcasts and saved instance state.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, named by the strings of the *_track_types arrays: a live stream, an
	 * audio file (remote, local or content), a file in the app's assets, or a podcast RSS feed whose
	 * items become the tracks when the playlist is expanded.
	 */
	public enum TrackType {
		STREAM, FILE, ASSET, FEED;

		/**
		 * A name of the arrays, in any case. Anything else is a plain FILE.
		 */
		public static TrackType parse(String name) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}

		/**
		 * A live stream: it has no end and can only be played, never downloaded.
		 */
		public boolean isStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String summary;
	public String artist;
	public String album;
	public String year;
	/** The feed's pubDate text, as it was read. */
	public String pubDate;
	/** In seconds, 0 when unknown. */
	public int duration;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * One shared placeholder, the same as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem first, AudioItem second) {
		return first == second || (first != null && first.isSameAs(second));
	}

	/**
	 * The same track: the same uri.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	/**
	 * A remote file that can be downloaded to the cache (a stream cannot).
	 */
	public boolean isDownloadable() {
		return isWebLink() && !trackType.isStream();
	}

	/**
	 * The uri is a web address, worth adding to shared text.
	 */
	public boolean isWebLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isFile() {
		return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
	}

	public boolean isContent() {
		return uri != null && uri.startsWith("content:");
	}

	/**
	 * The uri is a path in the app's assets, below the playlist's asset folder.
	 */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(summary);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.summary = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
