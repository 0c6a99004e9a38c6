/*
 * SHUFFLE makes Playlist walk a permuted list of indices instead of the indices in order.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Order in which a playlist's tracks follow each other.
 */
enum PlayOrder {
	SEQUENTIAL,
	SHUFFLE
}
