/*
 * Checks that the manifest declares exactly two launcher screens. It launches each one through a
 * fresh Host and checks that it lists its tracks, shows zero times and reflects the stored shuffle
 * and repeat modes. The preferences are written before any screen starts, so both screens read
 * them during launch. Each screen's title and row titles are also printed to standard output.
 */
package fr.lornelio.ahkamttajwid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts each launcher activity of the manifest as the launcher does, prints its title and rows,
 * and checks what it shows: its tracks' titles in the arrays' order, 0:00 times and the indicators of the stored modes.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void eachLauncherScreenListsItsTracks() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Non-default modes, so that the indicators must really follow the stored values; commit()
		// writes them before the query below.
		app.getSharedPreferences("fr.lornelio.ahkamttajwid.AudioActivity", 0).edit()
			.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
		// Restricted to the app's package, so only its own launcher activities are found.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly two; adding or removing a launcher activity makes this fail.
		assertEquals(2, screens.size());
		for (ResolveInfo screen : screens) {
			// asSubclass throws if a launcher activity is not a SherlockListActivity.
			Class<? extends SherlockListActivity> screenClass = Class.forName(screen.activityInfo.name).asSubclass(SherlockListActivity.class);
			// A new Host for each screen gives it its own service instances.
			SherlockListActivity activity = new Host().launch(screenClass);
			ListView list = activity.getListView();
			System.out.println(activity.getSupportActionBar().getTitle());
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// getView with no recycled view inflates each row anew, and the title is read from
				// its row_title view.
				rows.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
				System.out.println("  " + rows.get(i));
			}
			// Audio63082's second entry is an M3U list, expanded by its playlist manager
			assertEquals(screenClass == Audio63055.class ?
					Arrays.asList("Lesson one", "Lesson two", "Lesson three") :
					Arrays.asList("Rule one", "Rule two", "Rule three"), rows);
			// Nothing has played yet, so both time labels must read 0:00 right after launch.
			assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
			assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());
			assertEquals(R.drawable.ic_indicator_shuffle_on, shownDrawable(activity, R.id.indicator_shuffle));
			assertEquals(R.drawable.ic_indicator_repeat_all, shownDrawable(activity, R.id.indicator_repeat));
		}
	}

	/**
	 * Gives the resource id that the ImageView's drawable was created from.
	 */
	private static int shownDrawable(SherlockListActivity activity, int viewId) {
		return shadowOf(((ImageView)activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}
}
