/*
 * AUTOMATIC is the only kind, and the one PlaylistExpander uses by default.
 */
package fr.lornelio.ahkamttajwid;

/**
 * How a playlist was made.
 */
enum PlaylistType {
	AUTOMATIC
}
