/*
 * Names the states a playlist file read or write can be in.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Progress of a playlist file read or write.
 */
enum StoreState {
	IDLE,
	READING,
	WRITING,
	DONE,
	CANCELLED,
	FAILED
}
