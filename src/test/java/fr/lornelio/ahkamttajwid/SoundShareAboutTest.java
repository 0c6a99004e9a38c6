/*
 * Checks the long-press context menu, share and about actions of Audio63055 and Audio63082 under
 * Robolectric, with most tests looping over both screens from screens(). Setting a sound goes from
 * pickContextRow to a row inserted in MediaProvider. The test then finds that row through
 * RingtoneManager's default URI and compares the copied file with the source bytes. Refusals are
 * checked by their toasts, remote tracks against a local HttpServer, and sharing by the
 * ACTION_SEND intents the screens start. setUp puts the phone type and storage state in their
 * normal values, and only the refusal test changes them and restores them.
 */
package fr.lornelio.ahkamttajwid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The long-press rows that set a track as ringtone, notification or alarm sound (through
 * SetRingtoneService and a media store), the share row and share menu item, and the about item,
 * on both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundShareAboutTest {
	/**
	 * Action broadcast once a sound is set. lastBroadcast is compared with it, and a failure ends
	 * with the service's ERROR action instead.
	 */
	private static final String RINGTONE_SET = "fr.lornelio.ahkamttajwid.SetRingtoneService.RINGTONE_SET";
	private Host host;

	/** The media store's part: keeps each inserted row and gives its type */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so it is shared by the provider and by the tests that read it, and setUp clears
		 * it before each test.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { return true; }
		/**
		 * Each insert returns the table URI with the new row count as its id: the first insert
		 * gives id 1, the second id 2.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Reverses insert's numbering, so id 1 maps to index 0 and a URI from RingtoneManager
		 * leads back to the values that were inserted.
		 */
		static ContentValues row(Uri uri) { return rows.get((int)ContentUris.parseId(uri) - 1); }
		/**
		 * Answers with the stored MIME type, so anything resolving the sound's type gets what was
		 * inserted.
		 */
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		MediaProvider.rows.clear();
		// Registering under MediaStore.AUTHORITY routes the app's media store calls to
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Mounted storage is the normal state; the refusal test switches to MEDIA_REMOVED and
		// back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		// With a GSM phone the ringtone row is offered, while PHONE_TYPE_NONE removes it.
		phoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	@After
	public void tearDown() {
		// Resets the DataSource state left by the share test's registered remote URI.
		DataSource.reset();
	}

	@Test
	public void eachSoundSetFromTheContextMenuBecomesTheDefault() throws Exception {
		// The three arrays line up by index: the ringtone row sets TYPE_RINGTONE and its copy
		// lands in the ringtones folder, and so on for the others.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] rows = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (Class<? extends SherlockListActivity> screen : screens()) {
			SherlockListActivity activity = host.launch(screen);
			for (int i = 0; i < types.length; i++) {
				// The modulo spreads the three sounds over the rows and wraps on a short list:
				// with two rows, the alarm uses row 0.
				int row = i % playlist(activity).size();
				assertTrue(pickContextRow(activity, row, rows[i]));
				host.idle();
				assertEquals(RINGTONE_SET, lastBroadcast());
				// The default URI for the type is the one that was registered, and it points at a
				// MediaProvider row.
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
				ContentValues values = MediaProvider.row(sound);
				File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
				assertEquals(folders[i], copy.getParentFile().getName());
				// Only the ringtone row has IS_RINGTONE and only the alarm row IS_ALARM, so the
				// notification row has both false.
				assertEquals(types[i] == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
				assertEquals(types[i] == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
				String asset = playlist(activity).getFolder() + "/" + playlist(activity).getUri(row);
				// The copy must equal the asset byte for byte; the asset path is the playlist
				// folder joined to the row's URI.
				assertArrayEquals(read(host.app.getAssets().open(asset)), read(new FileInputStream(copy)));
			}
		}
	}

	@Test
	public void refusedSoundsShowTheirToastsAndStartNothing() throws Exception {
		for (Class<? extends SherlockListActivity> screen : screens()) {
			SherlockListActivity activity = host.launch(screen);
			Playlist assets = playlist(activity);
			// A one-item list holding a LIVE_STREAM replaces the assets for a single pick, and the
			// real list is restored right after.
			setPlaylist(activity, playlistOf(screen, new AudioItem("http://127.0.0.1:1/live", "Live", "", TrackType.LIVE_STREAM)));
			assertTrue(pickContextRow(activity, 0, R.string.audio_context_menu_alarm_sound));
			assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
			setPlaylist(activity, assets);

			phoneType(TelephonyManager.PHONE_TYPE_NONE);
			// With no phone the ringtone row is not offered, so pickContextRow returns false.
			assertFalse(pickContextRow(activity, 0, R.string.audio_context_menu_ringtone));
			// The handler is called directly with the ringtone group and row 0, as if that row had
			// been chosen, to reach its toast.
			activity.onContextItemSelected(contextItem(RingtoneManager.TYPE_RINGTONE, 0));
			assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
			phoneType(TelephonyManager.PHONE_TYPE_GSM);

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			assertTrue(pickContextRow(activity, 0, R.string.audio_context_menu_notification_sound));
			assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// None of the refused picks started a service.
			assertNull(shadowOf(host.app).getNextStartedService());
		}
	}

	@Test
	public void remoteFileIsDownloadedOrTakenFromTheCacheAndAFailedDownloadBroadcastsError() throws Exception {
		final byte[] tone = "remote tone".getBytes("UTF-8");
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /tone.ogg has a handler; the server answers /gone.ogg with a 404, so that download
		// fails.
		server.createContext("/tone.ogg", new HttpHandler() {
			@Override public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, tone.length);
				exchange.getResponseBody().write(tone);
				exchange.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Audio63055 activity = host.launch(Audio63055.class);
			// The three REMOTE_FILE rows cover a good download, a failed one and one already in
			// the cache.
			activity.playlist = playlistOf(Audio63055.class, new AudioItem(base + "/tone.ogg", "Tone", "", TrackType.REMOTE_FILE),
					new AudioItem(base + "/gone.ogg", "Gone", "", TrackType.REMOTE_FILE),
					new AudioItem("http://127.0.0.1:1/cached.ogg", "Cached", "", TrackType.REMOTE_FILE));
			assertTrue(pickContextRow(activity, 0, R.string.audio_context_menu_notification_sound));
			host.idle();
			assertEquals(RINGTONE_SET, lastBroadcast());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
			assertArrayEquals(tone, read(new FileInputStream(MediaProvider.row(sound).getAsString(MediaStore.MediaColumns.DATA))));

			assertTrue(pickContextRow(activity, 1, R.string.audio_context_menu_alarm_sound));
			host.idle();
			// The failed download broadcasts the service's ERROR action and leaves no alarm sound
			// set.
			assertEquals("fr.lornelio.ahkamttajwid.SetRingtoneService.ERROR", lastBroadcast());
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

			// A downloaded file is copied from the cache, with no server
			File cached = new File(host.cacheService.getTempPath("http://127.0.0.1:1/cached.ogg"));
			cached.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(cached);
			out.write("cached tone".getBytes("UTF-8"));
			out.close();
			assertTrue(pickContextRow(activity, 2, R.string.audio_context_menu_alarm_sound));
			host.idle();
			assertEquals(RINGTONE_SET, lastBroadcast());
			sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
			assertArrayEquals("cached tone".getBytes("UTF-8"), read(new FileInputStream(MediaProvider.row(sound).getAsString(MediaStore.MediaColumns.DATA))));
		}
		finally {
			// Stops the server at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void shareRowAndMenuCarryTheListeningToText() throws Exception {
		for (Class<? extends SherlockListActivity> screen : screens()) {
			host = new Host();
			SherlockListActivity activity = host.launch(screen);
			// Before any click, the share provider already holds the app-wide text.
			assertEquals("Listening to Ahkam Ttajwid", providerText(activity));
			assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
			assertEquals("Listening to Ahkam Ttajwid", sharedText(activity));
			// The share row on list row 1 names that row's title instead.
			assertTrue(pickContextRow(activity, 1, R.string.audio_context_menu_share));
			assertEquals("Listening to " + playlist(activity).getItem(1).getTitle(), sharedText(activity));

			// A remote track playing: its title and URI
			String uri = "http://127.0.0.1:1/talk.ogg";
			// Registering info for the URI, 1000 ms long with no preparation delay, lets
			// ShadowMediaPlayer accept it as a data source.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
			setPlaylist(activity, playlistOf(screen, new AudioItem(uri, "Talk", "", TrackType.REMOTE_FILE)));
			// Clicking row 0 plays the remote track. Once host.audioService holds media, the share
			// item adds the URI after the title.
			activity.getListView().performItemClick(null, 0, 0);
			host.idle();
			assertTrue(host.audioService.hasMedia());
			assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
			assertEquals("Listening to Talk " + uri, sharedText(activity));
		}
	}

	@Test
	public void aboutItemOpensTheAboutDialogWithTheVersion() {
		for (Class<? extends SherlockListActivity> screen : screens()) {
			SherlockListActivity activity = host.launch(screen);
			assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
			// The about item shows dialog id 0.
			assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
			AlertDialog about = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(about.isShowing());
			assertEquals("About Ahkam Ttajwid", shadowOf(about).getTitle().toString());
			assertEquals("Version 1.0", ((TextView)about.findViewById(R.id.app_version)).getText().toString());
			about.dismiss();
		}
	}

	/** The text of the intent the action bar's share provider was given (ABS keeps it in its chooser model) */
	private static String providerText(SherlockListActivity activity) throws Exception {
		// The chooser model and its get and getIntent methods are reached by reflection, with the
		// model looked up by the same history file name.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, activity, "share_history.xml");
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		Intent intent = (Intent)getIntent.invoke(model);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String sharedText(SherlockListActivity activity) {
		// Each call takes the next started activity, so calls made one after another see the
		// shares in order.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static List<Class<? extends SherlockListActivity>> screens() {
		return Arrays.<Class<? extends SherlockListActivity>>asList(Audio63055.class, Audio63082.class);
	}

	private static Playlist playlistOf(Class<?> screen, AudioItem... items) {
		// Builds an AUTOMATIC, SEQUENTIAL list named test, with repeat OFF, an empty folder,
		// current index -1 and the given screen's class name as its source.
		return new Playlist("test", "", PlaylistType.AUTOMATIC, PlayOrder.SEQUENTIAL, RepeatMode.OFF, screen.getName(), Arrays.asList(items), -1);
	}

	private static Playlist playlist(SherlockListActivity activity) {
		// Both screens keep their list in a field named playlist but share no type for it, so each
		// branch needs its own cast.
		return (activity instanceof Audio63055) ? ((Audio63055)activity).playlist : ((Audio63082)activity).playlist;
	}

	private static void setPlaylist(SherlockListActivity activity, Playlist playlist) {
		if (activity instanceof Audio63055) {
			((Audio63055)activity).playlist = playlist;
		}
		else {
			((Audio63082)activity).playlist = playlist;
		}
	}

	private void phoneType(int type) {
		// Sets the shadow TelephonyManager's phone type, which decides whether the ringtone row is
		// offered.
		shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
	}

	/** Long-presses the list row and clicks the context menu entry with the given text; false when not offered */
	private static boolean pickContextRow(SherlockListActivity activity, int row, int textId) {
		ListView list = activity.getListView();
		// Opens the menu on the row's child view, so row must be among the rows currently laid
		// out.
		activity.openContextMenu(list.getChildAt(row));
		// The context menu appears as the latest AlertDialog, and its entries are matched by their
		// text.
		AlertDialog menu = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		ListView entries = menu.getListView();
		String text = activity.getString(textId);
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (text.equals(entries.getAdapter().getItem(i).toString())) {
				entries.performItemClick(null, i, entries.getAdapter().getItemId(i));
				return true;
			}
		}
		// When no entry matches, the menu is dismissed so that it does not stay open.
		menu.dismiss();
		return false;
	}

	/** A context menu row as onCreateContextMenu makes it: the action's group, the list row as id */
	private static RoboMenuItem contextItem(int group, int row) {
		RoboMenuItem item = new RoboMenuItem();
		item.setGroupId(group);
		item.setItemId(row);
		return item;
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Returns only the newest broadcast's action, and fails with an index error when none was
		// sent.
		return sent.get(sent.size() - 1).getAction();
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies in 8192-byte chunks until read returns -1, then closes the stream, so callers
		// always pass a fresh stream.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
