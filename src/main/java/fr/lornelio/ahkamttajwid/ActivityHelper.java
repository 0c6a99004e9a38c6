/*
 * Stateless static helpers that screens call while building their action bar and answering menu
 * clicks. None of them keeps state, so they can be called in any order. The about item is routed
 * to the activity's dialog mechanism under a fixed id.
 */
package fr.lornelio.ahkamttajwid;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and menu behaviour shared by the screens.
 */
final class ActivityHelper {
	/** Id of the dialog that shows the about box */
	private static final int ABOUT_DIALOG_ID = 0;

	static int getThemeId(Context context) {
		// The value is the theme resource id declared for the whole application, not for the
		// calling activity.
		return context.getApplicationInfo().theme;
	}

	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String title) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setTitle(title);
	}

	/** Shows the app icon in the action bar of the app theme */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		// Delegates to applyActionBarTheme, which only shows the home icon.
		applyActionBarTheme(actionBar, themeId);
	}

	static void applyActionBarTheme(ActionBar actionBar, int themeId) {
		// A screen without an action bar passes null and is left unchanged.
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/** Answers the default options menu: about opens the about dialog */
	@SuppressWarnings("deprecation")
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			// The activity's onCreateDialog must build a dialog for id 0, or the about item shows
			// nothing.
			activity.showDialog(ABOUT_DIALOG_ID);
			return true;
		}
		// False lets the caller or the framework go on handling any other item.
		return false;
	}
}
