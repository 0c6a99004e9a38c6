/*
 * Ignores the activity and does nothing.
 */
package fr.lornelio.ahkamttajwid;

import android.app.Activity;

/**
 * Stand-in for the analytics service's start-up tasks, which this app does not have: it does nothing.
 */
final class ActivityInitializer {
	static void initialize(Activity activity) {
	}
}
