/*
 * Formats playback times as minutes and zero-padded seconds for the time labels.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 75000 as "1:15".
 */
final class TimeFormatter {
	static String format(int millis) {
		// Fractions of a second are dropped, so 5999 gives 0:05.
		int seconds = millis / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
