/*
 * Playlist repeats a single track only when it completes, and wraps around only under ALL_TRACKS.
 */
package fr.lornelio.ahkamttajwid;

/**
 * What happens when a track or the whole playlist has played.
 */
enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
