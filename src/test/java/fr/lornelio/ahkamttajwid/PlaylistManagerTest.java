/*
 * Drives Audio63082 under Robolectric and checks its playlist manager from outside. Each test
 * records the broadcast count with sent(), acts on the screen or the service, and calls
 * host.idle(). It then compares the manager's broadcasts since that count, the list rows, the
 * stored status and the saved JSON file. start() builds the screen, sets it up and idles once, so
 * its LOAD and the steps that follow have run before it returns. editSavedFile and write change
 * the saved file between starts to steer the next LOAD.
 */
package fr.lornelio.ahkamttajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio63082's list comes through its playlist manager: LOAD of the saved file, EXPAND of the
 * track arrays and their M3U list (which also saves), SAVE and CANCEL, with the manager's answers
 * as broadcasts to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's broadcast actions. broadcastsFrom keeps only intents that start with
	 * it and strips it, leaving names such as PLAYLIST_SAVED.
	 */
	private static final String BROADCAST = "fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.";
	/**
	 * Name of the saved list in the app's private files. PlaylistStore reads it back, and
	 * editSavedFile and write replace it.
	 */
	private static final String FILE = "Audio63082_playlist.json";
	/**
	 * Titles the screen shows after an EXPAND of the bundled tracks, compared with the rows
	 * whenever the saved file was not used.
	 */
	private static final List<String> EXPANDED_ROWS = Arrays.asList("Rule one", "Rule two", "Rule three");

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	@Test
	public void firstStartExpandsTheArraysAndTheM3uAndSavesTheList() throws Exception {
		// These preferences give the play order and repeat mode: SHUFFLE and ONE_TRACK appear as
		// the fourth and fifth fields of the summary below.
		app.getSharedPreferences("fr.lornelio.ahkamttajwid.AudioActivity", 0).edit()
			.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		// Counting broadcasts first lets broadcastsFrom ignore anything sent before this start.
		int from = sent();
		Audio63082 screen = start().get();
		// With no saved file yet, LOAD answers NOT_FOUND and the screen falls back to EXPAND,
		// which saves once it finishes.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastsFrom(from));
		assertEquals(EXPANDED_ROWS, rows(screen));
		assertEquals("Audio63082/playlist_469316_511117_63082|Audio63082/playlist_469316_511117_63082|AUTOMATIC|SHUFFLE|ONE_TRACK|fr.lornelio.ahkamttajwid.Audio63082|-1"
				+ "|rule_01.ogg,Rule one,The rules of the lengthening,ASSET"
				+ "|rule_02.ogg,Rule two,The rules of the stop,ASSET|rule_03.ogg,Rule three,The rules of the stop,ASSET",
				summary(screen.playlist));
		// Reading the file back proves that the saved list equals the one on screen and that its
		// timestamp was written within the last 60000 ms.
		PlaylistStore store = new PlaylistStore();
		store.read(app, FILE);
		assertEquals(summary(screen.playlist), summary(store.toPlaylist(app)));
		assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
		assertEquals(ManagerStatus.SAVED, Audio63082_PlaylistManager.readStatus(app));
		// A null action view means the refresh spinner is hidden once the start has finished.
		assertNull(refreshItem(screen).getActionView());
	}

	@Test
	public void nextStartAndReturnLoadTheSavedFile() throws Exception {
		// A full first run creates the saved file, so editing its first title shows whether the
		// next start reads the file.
		start().pause().stop().destroy();
		host.idle();
		// An age of 0 keeps the save time, so LOAD accepts the file: row one shows the edited
		// title while rows two and three are unchanged.
		editSavedFile("Saved rule", 0);
		int from = sent();
		ActivityController<Audio63082> screen = start();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcastsFrom(from));
		assertEquals(Arrays.asList("Saved rule", "Rule two", "Rule three"), rows(screen.get()));

		screen.pause().stop();
		host.idle();
		editSavedFile("Rule one again", 0);
		// Returning from stop loads the file again: the title written while the screen was stopped
		// must appear after restart, with no new activity.
		screen.restart().start().resume();
		host.idle();
		assertEquals(Arrays.asList("Rule one again", "Rule two", "Rule three"), rows(screen.get()));
	}

	@Test
	public void aSavedFileTooOldOrUnreadableIsNotLoaded() throws Exception {
		start().pause().stop().destroy();
		host.idle();
		// 25 * 60 * 60 * 1000 = 90,000,000 ms is taken off the save time, and LOAD answers STALE,
		// so the list falls back to EXPAND.
		editSavedFile("Saved rule", 25 * 60 * 60 * 1000L);
		int from = sent();
		ActivityController<Audio63082> screen = start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastsFrom(from));
		assertEquals(EXPANDED_ROWS, rows(screen.get()));

		// Not JSON, then JSON with a save time and no playlist: both managers store ERROR_LOADING
		for (String unreadable : new String[] {"{\"id\":", "{\"timestamp\":" + System.currentTimeMillis() + "}"}) {
			// Each pass destroys the screen so that the next start() runs a fresh LOAD against the
			// text written below.
			screen.pause().stop().destroy();
			host.idle();
			write(unreadable);
			from = sent();
			screen = start();
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastsFrom(from));
			assertEquals(EXPANDED_ROWS, rows(screen.get()));
			// The text is written again because the start above saved an expanded list over it,
			// and Audio63062's manager must meet the same unreadable file.
			write(unreadable);
			// Audio63062_PlaylistManager is started directly with LOAD and the file name, and its
			// status is read with getStoredStatus rather than through a screen.
			app.startService(new Intent("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.action.LOAD", null, app, Audio63062_PlaylistManager.class)
					.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", FILE));
			host.idle();
			assertEquals(ManagerStatus.ERROR_LOADING, Audio63062_PlaylistManager.getStoredStatus(app));
		}
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShownThenHidden() {
		Audio63082 screen = start().get();
		Playlist before = screen.playlist;
		int from = sent();
		// Clicking refresh shows the spinner at once. It stays until host.idle(), after which the
		// EXPAND and its save have run and the spinner is gone.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refreshItem(screen).getActionView());
		host.idle();
		assertNull(refreshItem(screen).getActionView());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastsFrom(from));
		// A different Playlist object with the same rows shows that the list was rebuilt rather
		// than kept.
		assertNotSame(before, screen.playlist);
		assertEquals(EXPANDED_ROWS, rows(screen));
	}

	/** A CANCEL that reaches the manager while its EXPAND waits for the worker, or while it reads the M3U list */
	@Test
	public void cancelDuringAnExpansionGivesCancelledExpanding() throws Exception {
		Audio63082 screen = start().get();
		// Each pass stops an EXPAND at a different point: with reading false the worker looper is
		// paused before the EXPAND is queued, and with true the worker blocks inside getAssets.
		for (boolean reading : new boolean[] {false, true}) {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			// The EXPAND intent that the refresh started is delivered by hand to a service built
			// here, so the test controls when its worker runs.
			Intent expand = shadowOf(app).getNextStartedService();
			Audio63082_PlaylistManager manager = Robolectric.buildService(Audio63082_PlaylistManager.class, expand).create().get();
			// The worker looper, read by reflection, is paused and unpaused to hold the EXPAND in
			// its queue.
			Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
			// inM3u signals that the worker reached getAssets and go releases it. Both waits are
			// limited to ten seconds so a stuck worker cannot hang the test.
			final CountDownLatch inM3u = new CountDownLatch(1);
			final CountDownLatch go = new CountDownLatch(1);
			if (reading) {
				// The manager's assets are reached only to open the M3U list: hold the worker there
				ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
					@Override
					public AssetManager getAssets() {
						inM3u.countDown();
						try {
							go.await(10, TimeUnit.SECONDS);
						}
						catch (InterruptedException e) {
							throw new AssertionError(e);
						}
						return super.getAssets();
					}
				});
			}
			else {
				shadowOf(worker).pause();
			}
			int from = sent();
			// The EXPAND is given startId 1 and the CANCEL below startId 2.
			manager.onStartCommand(expand, 0, 1);
			if (reading) {
				// Waiting here makes sure the CANCEL arrives only after the worker is inside the
				// M3U read.
				assertTrue(inM3u.await(10, TimeUnit.SECONDS));
			}
			manager.onStartCommand(new Intent("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.CANCEL", null, app,
					Audio63082_PlaylistManager.class), 0, 2);
			// Releasing both holds lets the EXPAND go on after the CANCEL. Its only broadcast must
			// then be the CANCELLED_EXPANDING error, with no PLAYLIST_EXPANDED or PLAYLIST_SAVED.
			go.countDown();
			shadowOf(worker).unPause();
			host.idle();
			assertEquals("reading " + reading, Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcastsFrom(from));
			assertEquals(ManagerStatus.CANCELLED_EXPANDING, Audio63082_PlaylistManager.readStatus(app));
			// The screen keeps the list it had before the cancelled refresh.
			assertEquals(EXPANDED_ROWS, rows(screen));
		}
	}

	/** A screen stopped before its list came asks to save no playlist */
	@Test
	public void aSaveWithNoPlaylistGivesErrorSaving() {
		// The screen stops before host.idle(), so the LOAD's answer has not reached it when
		// stopping asks for a save.
		Robolectric.buildActivity(Audio63082.class).setup().pause().stop();
		int from = sent();
		host.idle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_SAVING"), broadcastsFrom(from));
		assertEquals(ManagerStatus.ERROR_SAVING, Audio63082_PlaylistManager.readStatus(app));
		// The failed save must leave no file behind.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	/**
	 * Launches the screen as the launcher would and idles once, so the returned screen already has
	 * its list.
	 */
	private ActivityController<Audio63082> start() {
		ActivityController<Audio63082> screen = Robolectric.buildActivity(Audio63082.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio63082.class)).setup();
		host.idle();
		return screen;
	}

	private int sent() {
		return shadowOf(app).getBroadcastIntents().size();
	}

	/** The manager's broadcasts sent since the given count, as ACTION or ACTION:STATUS */
	private List<String> broadcastsFrom(int from) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		List<String> names = new ArrayList<String>();
		for (Intent intent : sent.subList(from, sent.size())) {
			if (intent.getAction().startsWith(BROADCAST)) {
				String status = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS");
				// For example, an action ending in PLAYLIST_NOT_LOADED with STATUS NOT_FOUND
				// becomes PLAYLIST_NOT_LOADED:NOT_FOUND, and one without the extra keeps only its
				// name.
				names.add(intent.getAction().substring(BROADCAST.length()) + ((status != null) ? ":" + status : ""));
			}
		}
		return names;
	}

	private static List<String> rows(Audio63082 screen) {
		// Builds each row view from the adapter and reads its row_title, so it sees every title
		// the adapter gives, not only the rows laid out on screen.
		ListView list = screen.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	private static String summary(Playlist playlist) {
		// Joins id, folder, type, play order, repeat mode, source and current index with '|', then
		// each item as uri,title,description,type, so two playlists compare as one string.
		StringBuilder text = new StringBuilder(playlist.getId()).append('|').append(playlist.getFolder()).append('|').append(playlist.getType())
				.append('|').append(playlist.getPlayOrder()).append('|').append(playlist.getRepeatMode())
				.append('|').append(playlist.getSource()).append('|').append(playlist.getCurrentIndex());
		for (AudioItem item : playlist.getItems()) {
			text.append('|').append(item.getUri()).append(',').append(item.getTitle()).append(',')
					.append(item.getDescription()).append(',').append(item.getType());
		}
		return text.toString();
	}

	private static MenuItem refreshItem(Audio63082 screen) {
		// The spinner is held in the screen's private refreshMenuItem, read by reflection.
		return ReflectionHelpers.getField(screen, "refreshMenuItem");
	}

	/** Gives the saved list's first track another title and makes the file older by the given age */
	private void editSavedFile(String firstTitle, long age) throws Exception {
		InputStream in = app.openFileInput(FILE);
		JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
		// Lowering the stored timestamp by age makes the file look that many milliseconds older to
		// the next LOAD.
		write(json.put("timestamp", json.getLong("timestamp") - age).toString());
	}

	private void write(String text) throws Exception {
		// MODE_PRIVATE replaces any earlier content, so the file holds exactly the given text.
		OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
