/*
 * Always reports analytics as disabled.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Stand-in for the analytics service, which this app does not have: analytics are never enabled.
 */
final class AnalyticsHelper {
	static boolean isEnabled() {
		return false;
	}
}
