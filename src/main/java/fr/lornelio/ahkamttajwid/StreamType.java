/*
 * Names the one way remote audio is played; STREAM is its only value.
 */
package fr.lornelio.ahkamttajwid;

/**
 * How the screens play remote audio.
 */
enum StreamType {
	STREAM
}
