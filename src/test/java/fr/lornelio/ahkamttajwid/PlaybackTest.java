/*
 * Exercises playback end to end on both launcher screens, running each scenario on both unless a
 * test picks one. setUp registers every .ogg asset with the media player shadow as a 5000 ms track
 * that takes 100 ms to prepare, keyed so that AudioService's own source matches. Every helper ends
 * with Host.idle(). advance() first moves the main looper's clock, which is how preparation,
 * completion, seek-bar updates and blinking are made to happen. The assertions compare the
 * screen's widgets with the service's state and playlist object.
 */
package fr.lornelio.ahkamttajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the screens' tracks through AudioService as a user does (rows, buttons, seek bar, mode
 * indicators, menus) and checks what the screens show and what the service plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Length of every asset in ms; TimeFormatter turns it into the expected total time.
	 */
	private static final int DURATION = 5000;
	/**
	 * Preparation delay in ms; after a start, advancing by this much brings the track to Playing.
	 */
	private static final int PREPARE = 100;
	@SuppressWarnings("unchecked")
	private static final Class<? extends SherlockListActivity>[] SCREENS = new Class[] {Audio63055.class, Audio63082.class};

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() throws IOException {
		// A FileDescriptor's own text differs at each openFd: name the asset sources by offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (Class<?> screen : SCREENS) {
			// Each screen's simple name is the asset folder that holds its tracks.
			register(screen.getSimpleName());
		}
		host = new Host();
	}

	@After
	public void tearDown() {
		// Restores the default transform so later test classes are not affected.
		DataSource.reset();
	}

	@Test
	public void rowTapPlaysAndControlsPauseResumeSeekMoveAndStop() {
		for (Class<? extends SherlockListActivity> screen : SCREENS) {
			SherlockListActivity a = host.launch(screen);
			String[] titles = titles(a);
			// Row 0 then PREPARE ms, after which the shadow has finished preparing and the service
			// must report Playing.
			tapRow(a, 0);
			advance(PREPARE);
			assertPlaying(a, 0, titles);
			assertEquals(TimeFormatter.format(DURATION), text(a, R.id.time_total));
			// The seek bar and time label follow playback once a second
			SeekBar bar = (SeekBar)a.findViewById(R.id.seekbar);
			// 2050 rather than 2000 gives the update due at 2000 time to run. Progress from 2000
			// to 2999 divides down to 2.
			advance(2050);
			assertEquals(2, bar.getProgress() / 1000);
			assertEquals("0:02", text(a, R.id.time_current));
			// A user drag seeks
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
			host.idle();
			// The service position and the label must both reflect the seek.
			assertEquals(3000, host.audioService.getPosition());
			assertEquals("0:03", text(a, R.id.time_current));
			// Pause: the play button comes back and the current time blinks
			click(a, R.id.pause);
			assertEquals(PlaybackState.Paused, host.audioService.getState());
			assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
			View time = a.findViewById(R.id.time_current);
			// Whatever the starting visibility is, it must flip after 500 ms and come back after
			// another 500, matching the blinker's interval.
			int visibility = time.getVisibility();
			advance(500);
			assertNotEquals(visibility, time.getVisibility());
			advance(500);
			assertEquals(visibility, time.getVisibility());
			// Play resumes the paused track where it was
			click(a, R.id.play);
			assertPlaying(a, 0, titles);
			// 3 s rather than 0, so resuming keeps the position from the earlier seek.
			assertEquals(3, host.audioService.getPosition() / 1000);
			// Resuming ends the blinking with the label left visible.
			assertEquals(View.VISIBLE, time.getVisibility());
			// Next and previous each start a new preparation, hence the PREPARE advance after each
			// one.
			click(a, R.id.next);
			advance(PREPARE);
			assertPlaying(a, 1, titles);
			click(a, R.id.prev);
			advance(PREPARE);
			assertPlaying(a, 0, titles);
			click(a, R.id.stop);
			assertStopped(a);
			// The play button starts the list's current track
			click(a, R.id.play);
			advance(PREPARE);
			assertPlaying(a, 0, titles);
			// The options-menu stop must leave the same stopped state as the button.
			shadowOf(a).clickMenuItem(R.id.stop);
			host.idle();
			assertStopped(a);
		}
	}

	@Test
	public void contextMenuPauseStopAndRewindActOnTheCurrentTrackOnly() {
		for (Class<? extends SherlockListActivity> screen : SCREENS) {
			SherlockListActivity a = host.launch(screen);
			tapRow(a, 0);
			// 2000 ms past preparation, so that the later rewind has a non-zero position to reset.
			advance(PREPARE + 2000);
			// Group 16 on row 1, which is not the playing row, must leave playback untouched; on
			// row 0 it leaves the service Paused.
			contextItem(a, 16, 1);
			assertEquals(PlaybackState.Playing, host.audioService.getState());
			contextItem(a, 16, 0);
			assertEquals(PlaybackState.Paused, host.audioService.getState());
			// Group 18 on row 0 brings the position and the label back to zero.
			contextItem(a, 18, 0);
			assertEquals(0, host.audioService.getPosition());
			assertEquals("0:00", text(a, R.id.time_current));
			// Group 17 on row 1 is ignored as well, and on row 0 it ends in the stopped state.
			contextItem(a, 17, 1);
			assertEquals(PlaybackState.Paused, host.audioService.getState());
			contextItem(a, 17, 0);
			assertStopped(a);
		}
	}

	@Test
	public void otherScreensListMovesOnlyItsRowAndHidesItsPauseButton() {
		for (int i = 0; i < SCREENS.length; i++) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SCREENS[i]);
			// The controller is kept so the first screen can later be paused, stopped and brought
			// back.
			ActivityController<? extends SherlockListActivity> first = Robolectric.buildActivity(SCREENS[i], launcher).setup();
			host.idle();
			tapRow(first.get(), 0);
			advance(PREPARE);
			// The first screen leaves the foreground while its track keeps playing.
			first.pause().stop();
			// 1 - i picks the other of the two screens.
			SherlockListActivity second = host.launch(SCREENS[1 - i]);
			// Two nexts leave this list at index 1 and a prev at 0, while the service keeps the
			// first screen's list at index 0.
			click(second, R.id.next);
			click(second, R.id.next);
			assertEquals(1, playlist(second).getCurrentIndex());
			click(second, R.id.prev);
			assertEquals(0, playlist(second).getCurrentIndex());
			assertSame(playlist(first.get()), host.audioService.getPlaylist());
			assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
			// Tapping a row here hands the second screen's list to the service.
			tapRow(second, 1);
			advance(PREPARE);
			assertPlaying(second, 1, titles(second));
			// Back on the first screen, another list plays: play shows, pause does not
			first.restart().resume();
			host.idle();
			assertTrue(shown(first.get(), R.id.play) && !shown(first.get(), R.id.pause));
		}
	}

	@Test
	public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() {
		for (Class<? extends SherlockListActivity> screen : SCREENS) {
			SherlockListActivity a = host.launch(screen);
			// Before anything plays, the menu item only shows the no_current_track toast.
			menu(a, R.id.goto_current_track);
			assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
			int last = playlist(a).size() - 1;
			tapRow(a, last);
			advance(PREPARE);
			// Toast count before the second use, so any new toast fails the equality below.
			int toasts = ShadowToast.shownToastCount();
			menu(a, R.id.goto_current_track);
			assertEquals(toasts, ShadowToast.shownToastCount());
			// The playing last row must become the list view's selection.
			assertEquals(last, a.getListView().getSelectedItemPosition());
			// Stopped so that the next screen starts with a stopped service.
			click(a, R.id.stop);
		}
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenusReachServiceAndPreferences() {
		// Icons and toasts in the order the repeat box cycles: one track, all tracks, off.
		int[] repeatIcons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
		int[] repeatToasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		for (Class<? extends SherlockListActivity> screen : SCREENS) {
			SherlockListActivity a = host.launch(screen);
			tapRow(a, 0);
			advance(PREPARE);
			// Shuffle is turned on from its indicator box, while repeat is still at its default of
			// OFF.
			click(a, R.id.indicator_shuffle_box);
			assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			assertModes(a, PlayOrder.SHUFFLE, R.drawable.ic_indicator_shuffle_on, RepeatMode.OFF, R.drawable.ic_indicator_repeat_off);
			RepeatMode[] cycle = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
			// Three clicks run the full cycle back to OFF, each step checked in preferences,
			// playlist, service and icon.
			for (int i = 0; i < cycle.length; i++) {
				click(a, R.id.indicator_repeat_box);
				assertEquals(app.getString(repeatToasts[i]), ShadowToast.getTextOfLatestToast());
				assertModes(a, PlayOrder.SHUFFLE, R.drawable.ic_indicator_shuffle_on, cycle[i], repeatIcons[i]);
			}
			// The options submenus
			menu(a, R.id.shuffle_mode_off);
			menu(a, R.id.repeat_mode_all);
			assertModes(a, PlayOrder.SEQUENTIAL, R.drawable.ic_indicator_shuffle_off, RepeatMode.ALL_TRACKS, R.drawable.ic_indicator_repeat_all);
			// Back to the stored defaults for the next screen
			menu(a, R.id.repeat_mode_off);
		}
	}

	@Test
	public void completedTrackMovesOnByTheRepeatModeAndShuffledOrder() {
		Audio63055 a = host.launch(Audio63055.class);
		String[] titles = titles(a);
		// Repeat off: stops after the last track
		tapRow(a, 2);
		// PREPARE plus DURATION takes the track from its start through to completion.
		advance(PREPARE + DURATION);
		assertStopped(a);
		// Repeat all: wraps at the end
		menu(a, R.id.repeat_mode_all);
		tapRow(a, 2);
		// The extra PREPARE lets the wrapped-to first track finish preparing.
		advance(PREPARE + DURATION + PREPARE);
		assertPlaying(a, 0, titles);
		// Repeat one: plays the track again; a manual next or previous still moves on
		menu(a, R.id.repeat_mode_single);
		// After one full length, repeat one plays index 0 again.
		advance(DURATION + PREPARE);
		assertPlaying(a, 0, titles);
		click(a, R.id.next);
		advance(PREPARE);
		assertPlaying(a, 1, titles);
		click(a, R.id.prev);
		advance(PREPARE);
		assertPlaying(a, 0, titles);
		// Shuffle with repeat all: each track once in the shuffled order, then round again
		menu(a, R.id.shuffle_mode_on);
		menu(a, R.id.repeat_mode_all);
		// The service's playlist object is watched because shuffle changes the order of indices it
		// moves through.
		Playlist list = host.audioService.getPlaylist();
		Set<Integer> played = new HashSet<Integer>();
		// Three completions must visit three distinct indices and end back at index 0.
		for (int i = 0; i < titles.length; i++) {
			played.add(list.getCurrentIndex());
			advance(DURATION + PREPARE);
			assertEquals(PlaybackState.Playing, host.audioService.getState());
		}
		assertEquals(titles.length, played.size());
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void reopenedScreenTakesTheServicesTrackAndState() {
		for (Class<? extends SherlockListActivity> screen : SCREENS) {
			SherlockListActivity a = host.launch(screen);
			// Row 1, so the reopened screen must take index 1 rather than any default.
			tapRow(a, 1);
			advance(PREPARE);
			// Audio63055 takes the service's list on connecting; Audio63082 reloads its saved list
			// from its playlist manager and merges the service's track and state into it
			SherlockListActivity reopened = host.launch(screen);
			assertSame(host.audioService.getPlaylist(), playlist(reopened));
			assertEquals(1, playlist(reopened).getCurrentIndex());
			assertEquals(PlaybackState.Playing, playlist(reopened).getPlaybackState());
			assertEquals(titles(a)[1], text(reopened, R.id.track_title));
			assertTrue(shown(reopened, R.id.pause));
			if (reopened instanceof Audio63055) {
				// A list its playlist manager hands over takes them too (syncPlaylist)
				Playlist old = playlist(reopened);
				// Same items and modes but current index -1, so the index and state must come from
				// the service.
				Playlist loaded = new Playlist(old.getId(), old.getFolder(), old.getType(), old.getPlayOrder(),
						old.getRepeatMode(), old.getSource(), old.getItems(), -1);
				Audio63055_PlaylistManager.setCurrentPlaylist(loaded);
				// This broadcast makes the screen take the manager's current playlist.
				app.sendBroadcast(new Intent("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
				host.idle();
				assertSame(loaded, playlist(reopened));
				assertSame(loaded, host.audioService.getPlaylist());
				assertEquals(1, loaded.getCurrentIndex());
				assertEquals(PlaybackState.Playing, loaded.getPlaybackState());
			}
			// Stopped so that the next screen starts with a stopped service.
			click(reopened, R.id.stop);
		}
	}

	@Test
	public void unopenableSourceBroadcastsErrorShownAsTitle() throws IOException {
		for (Class<? extends SherlockListActivity> screen : SCREENS) {
			SherlockListActivity a = host.launch(screen);
			// The exception is registered for the exact source of row 0, built from the folder and
			// the first URI.
			ShadowMediaPlayer.addException(source(playlist(a).getFolder() + "/" + playlist(a).getUri(0)), new IOException());
			tapRow(a, 0);
			// No time is advanced, because the failure happens on opening and leaves the service
			// Stopped at once.
			assertEquals(PlaybackState.Stopped, host.audioService.getState());
			String message = app.getString(R.string.unable_to_play_track, titles(a)[0]);
			Intent error = null;
			// The latest ERROR broadcast wins; if none was sent, error stays null and the next
			// line throws.
			for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
				if ("fr.lornelio.ahkamttajwid.broadcast.ERROR".equals(broadcast.getAction())) {
					error = broadcast;
				}
			}
			assertEquals(message, error.getStringExtra("fr.lornelio.ahkamttajwid.extra.ERROR_MESSAGE"));
			// The same message is shown in place of the track title.
			assertEquals(message, text(a, R.id.track_title));
		}
	}

	/** The source AudioService gives the player for an asset */
	private DataSource source(String asset) throws IOException {
		// openFd gives the offset and length, which together with the transform from setUp form
		// the key AudioService's source also yields.
		AssetFileDescriptor afd = app.getAssets().openFd(asset);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	/** Registers every asset under the folder with the media player shadow */
	private void register(String path) throws IOException {
		// Folders and files both go through list(); a file lists nothing, so the recursion stops
		// there.
		if (path.endsWith(".ogg")) {
			ShadowMediaPlayer.addMediaInfo(source(path), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
		}
		for (String name : app.getAssets().list(path)) {
			register(path + "/" + name);
		}
	}

	/** The titles of the screen's list, as built or expanded from its track arrays */
	private static String[] titles(SherlockListActivity a) {
		String[] titles = new String[playlist(a).size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = playlist(a).getItem(i).getTitle();
		}
		return titles;
	}

	private static Playlist playlist(SherlockListActivity a) {
		// Only the two screen classes are handled; any other activity is cast to Audio63082 and
		// throws.
		return (a instanceof Audio63055) ? ((Audio63055)a).playlist : ((Audio63082)a).playlist;
	}

	private void advance(int millis) {
		// idleFor moves the main looper's clock and runs everything that falls due in that span;
		// host.idle() then delivers the intents that work started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.idle();
	}

	private void tapRow(SherlockListActivity a, int row) {
		// A null view is passed because the list's item click handling uses only the position and
		// id.
		a.getListView().performItemClick(null, row, row);
		host.idle();
	}

	private void click(SherlockListActivity a, int id) {
		a.findViewById(id).performClick();
		host.idle();
	}

	private void menu(SherlockListActivity a, int id) {
		shadowOf(a).clickMenuItem(id);
		host.idle();
	}

	/** Runs the screen's context-menu handler for a row, as the menu item of that group would */
	private void contextItem(SherlockListActivity a, int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		a.onContextItemSelected(item);
		host.idle();
	}

	private static String text(SherlockListActivity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private static boolean shown(SherlockListActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Service state, the shared playlist object, the index, the service item's title, the screen's
	 * title and the play/pause swap must all agree.
	 */
	private void assertPlaying(SherlockListActivity a, int index, String[] titles) {
		assertEquals(PlaybackState.Playing, host.audioService.getState());
		assertSame(playlist(a), host.audioService.getPlaylist());
		assertEquals(index, playlist(a).getCurrentIndex());
		assertEquals(titles[index], host.audioService.getCurrentItem().getTitle());
		assertEquals(titles[index], text(a, R.id.track_title));
		assertTrue(shown(a, R.id.pause) && !shown(a, R.id.play));
	}

	private void assertStopped(SherlockListActivity a) {
		assertEquals(PlaybackState.Stopped, host.audioService.getState());
		// A stopped screen clears the title and resets the time label.
		assertEquals("", text(a, R.id.track_title));
		assertEquals("0:00", text(a, R.id.time_current));
		assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
	}

	private void assertModes(SherlockListActivity a, PlayOrder order, int orderIcon, RepeatMode mode, int modeIcon) {
		// The same preference file and keys LauncherTest seeds; the second arguments are only
		// fallbacks for absent keys.
		android.content.SharedPreferences prefs = app.getSharedPreferences("fr.lornelio.ahkamttajwid.AudioActivity", 0);
		assertEquals(order.name(), prefs.getString("PLAYLIST_MODE", "SEQUENTIAL"));
		assertEquals(mode.name(), prefs.getString("REPEAT_MODE", "OFF"));
		assertEquals(order, playlist(a).getPlayOrder());
		assertEquals(order, host.audioService.getPlayOrder());
		assertEquals(mode, playlist(a).getRepeatMode());
		assertEquals(mode, host.audioService.getRepeatMode());
		assertEquals(orderIcon, shadowOf(((ImageView)a.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
		assertEquals(modeIcon, shadowOf(((ImageView)a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}
}
