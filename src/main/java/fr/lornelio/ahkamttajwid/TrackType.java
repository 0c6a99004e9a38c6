/*
 * Classifies a playlist entry. Only ASSET counts as local, and only LIVE_STREAM counts as a live
 * stream.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Kind of a playlist entry, as named in the screens' track type arrays.
 */
enum TrackType {
	ASSET,
	REMOTE_FILE,
	LIVE_STREAM,
	PLAYLIST;

	boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	boolean isLocal() {
		return this == ASSET;
	}
}
