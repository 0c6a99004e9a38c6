/*
 * Returns the activity's own title for the action bar, whatever screen kind is passed.
 */
package fr.lornelio.ahkamttajwid;

import android.app.Activity;

/**
 * Gives the action bar title of a screen.
 */
final class ActionBarHelper {
	/** The screen's label; the kind of screen ("list") picks nothing else yet */
	String lookup(Activity activity, String screenKind) {
		return activity.getTitle().toString();
	}
}
