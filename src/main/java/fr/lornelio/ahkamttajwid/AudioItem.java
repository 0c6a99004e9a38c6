/*
 * Immutable value object for one playlist track, compared by kind and Uri and passed between
 * components as a Parcelable. Its TrackType decides how AudioService opens it: assets come from
 * the app package, remote files from their URL or the cache copy, and live streams from their URL.
 * The three predicate methods encode that split.
 */
package fr.lornelio.ahkamttajwid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is, its kind, and the texts the screens show.
 */
final class AudioItem implements Parcelable {
	/**
	 * A shared instance with empty strings and type ASSET; empty() always returns this same
	 * object.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	private final String artist;
	private final String album;
	private final String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		// The short form leaves artist, album and year null, and Parcel strings carry null, so
		// they are still null after a round trip.
		this(uri, title, description, type, null, null, null);
	}

	AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The item that stands for no track */
	static AudioItem empty() {
		return EMPTY;
	}

	/** True when both items name the same audio; false when the first is null */
	static boolean isSame(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameAs(b);
	}

	boolean isSameAs(AudioItem other) {
		// Titles and texts are ignored: the same Uri as REMOTE_FILE and as LIVE_STREAM gives two
		// different items, while two ASSET items with the same Uri but different titles count as
		// the same.
		return (other != null) && (type == other.type) && uri.equals(other.uri);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	TrackType getType() {
		return type;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Remote files and live streams are shared with their URI */
	boolean isRemote() {
		return (type == TrackType.REMOTE_FILE) || (type == TrackType.LIVE_STREAM);
	}

	/** Only remote files can be downloaded to the cache */
	boolean isCacheable() {
		return type == TrackType.REMOTE_FILE;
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
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the seven reads follow the writeToParcel
			// order, which is also the constructor's parameter order.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
