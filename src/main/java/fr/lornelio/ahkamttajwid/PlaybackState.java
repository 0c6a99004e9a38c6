/*
 * A Playlist starts in Stopped until another state is set on it.
 */
package fr.lornelio.ahkamttajwid;

/**
 * State of the audio service's player; the names travel in the STATE broadcast extra.
 */
enum PlaybackState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
