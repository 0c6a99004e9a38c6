/*
 * Loading, expanding and saving each have an in-progress value followed by outcome values such as
 * error or cancelled.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Status of a playlist manager, stored in its preferences and sent in its ERROR broadcasts.
 */
enum ManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
