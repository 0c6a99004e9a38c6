/*
 * Every callback has an empty body and ignores its activity.
 */
package fr.lornelio.ahkamttajwid;

import android.app.Activity;

/**
 * Stand-in for the analytics service's screen lifecycle tracker, which this app does not have:
 * the screens report their lifecycle here and nothing is sent anywhere.
 */
final class LifecycleTracker {
	static void onCreate(Activity activity) {
	}

	static void onStart(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
