/*
 * A plain two-constant enum with no fields or methods.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Why a playlist moves to another track: the user asked, or the track completed.
 */
enum AdvanceReason {
	MANUAL,
	COMPLETED
}
