/*
 * Runs every test once per screen class, building the screen through an ActivityController so a
 * test can recreate it partway through. A test puts a track in the playlist's first row and
 * long-presses that row through openTrackInfo. It then drains the paused executor so the queued
 * lookup runs, and idles the main looper so the result reaches the screen; assertInfo then reads
 * the latest dialog. Dialog id 3 is the progress dialog and id 2 is the info dialog, and a
 * finished lookup must leave 2 last shown with 3 removed.
 */
package fr.lornelio.ahkamttajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Track info from a row's long press on both screens: the progress dialog starts the lookup of the
 * row's tags (asset) or of its stream server's statistics page (live stream), and the info dialog
 * shows the non-empty rows. Lookups run on a paused executor the test drains; the statistics page
 * comes from a server the test starts on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The expected multi-line texts are joined with the platform separator, so they match only if
	 * the screens join their rows the same way.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * The name pattern labels each run with the screen class, so a failure shows which screen
	 * broke.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio63055.class}, {Audio63082.class}});
	}

	private final Class<? extends SherlockListActivity> screen;
	/**
	 * Background work started after setUp is queued here and runs only when a test calls runAll,
	 * which lets a test act while a lookup is still pending.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	/**
	 * Kept so recreate can rebuild the same screen; activity must be reassigned from it
	 * afterwards.
	 */
	private ActivityController<? extends SherlockListActivity> controller;
	private SherlockListActivity activity;
	private HttpServer server;

	public TrackInfoTest(Class<? extends SherlockListActivity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() {
		// As Host.launch, keeping the controller to recreate the screen
		Host host = new Host();
		controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen)).setup();
		host.idle();
		activity = controller.get();
		// Set after setup, so only tasks started by the tests themselves wait on the paused
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// The retriever's key for a descriptor is then the asset's offset, whichever descriptor reads it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		executor.shutdown();
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		AudioItem item = playlist().getItem(0);
		// Left open: closing a descriptor fails under Robolectric without --add-opens java.base/java.io
		AssetFileDescriptor afd = activity.getAssets().openFd(playlist().getFolder() + "/" + item.getUri());
		// The key matches the one the transform in setUp builds from this asset's start offset, so
		// the screen's descriptor finds these tags.
		assertTagsShown(item, DataSource.toDataSource("asset@" + afd.getStartOffset()));
	}

	@Test
	public void recreatedDuringTheLookupResumesItAndShowsTheTags() throws Exception {
		AudioItem item = playlist().getItem(0);
		AssetFileDescriptor afd = activity.getAssets().openFd(playlist().getFolder() + "/" + item.getUri());
		// Tags are registered before the screen is recreated, so the new screen's retriever finds
		// them.
		tag(DataSource.toDataSource("asset@" + afd.getStartOffset()));
		// Recreating here, before runAll, means the lookup is still queued when the first screen
		// goes away.
		openTrackInfo();
		activity = controller.recreate().get();
		// The system shows the restored progress dialog again; Audio63082's list is not loaded yet
		activity.showDialog(3);
		// The task queued by the first screen runs only now, and its result must reach the
		// recreated screen.
		executor.runAll();
		idle();
		assertInfo(item.getTitle(), "The reciter", "Tajwid lessons", "2012", null, item.getDescription());
	}

	@Test
	public void remoteFileShowsItsTags() {
		String uri = "http://127.0.0.1:9/lesson.mp3";
		AudioItem item = new AudioItem(uri, "Remote lesson", "From the server", TrackType.REMOTE_FILE);
		playlist().getItems().set(0, item);
		// The shadow retriever answers from metadata registered under this URL, so nothing has to
		// listen on that port.
		assertTagsShown(item, DataSource.toDataSource(uri, new HashMap<String, String>()));
	}

	@Test
	public void liveStreamShowsItsStatistics() throws Exception {
		// Traced by position through the expected rows: 12 current listeners, 1 for online, a peak
		// of 30, a maximum of 100, 25 unique listeners and 128 kbps. The remainder, commas
		// included, is the song appended below the title.
		putStreamInRow("<html><body>12,1,30,100,25,128,Surat Al-Fatiha, verse 1</body></html>");
		lookUpTrackInfo();
		assertInfo("Radio" + NL + NL + "Surat Al-Fatiha, verse 1", null, null, null,
			"Stream is online" + NL + "12 listeners (25 unique)" + NL + "30 listeners at peak" + NL
			+ "100 listeners at most" + NL + "128 kbps", "Live lessons");
	}

	@Test
	public void unreadableStatisticsPageShowsTheTitleAlone() throws Exception {
		// Unlike the readable page, this one has no HTML wrapper and holds a word in the second
		// field; only the title and description may then show.
		putStreamInRow("12,online,30,100,25,128,Song");
		lookUpTrackInfo();
		assertInfo("Radio", null, null, null, null, "Live lessons");
	}

	@Test
	public void missingAssetShowsTitleAndDescriptionOnly() {
		// No asset has this name, so no tags are found and the artist, album and year rows must
		// stay hidden.
		playlist().getItems().set(0, new AudioItem("missing.ogg", "Lost lesson", "Not in the assets", TrackType.ASSET));
		lookUpTrackInfo();
		assertInfo("Lost lesson", null, null, null, null, "Not in the assets");
	}

	@Test
	public void recreatedScreenShowsTheSameInfoAtTheSameScroll() {
		StringBuilder description = new StringBuilder("Not in the assets");
		// Eighty extra lines make the description taller than the dialog, so a scroll of 300
		// pixels is possible.
		for (int i = 0; i < 80; i++) {
			description.append(NL).append("line ").append(i);
		}
		playlist().getItems().set(0, new AudioItem("missing.ogg", "Lost lesson", description.toString(), TrackType.ASSET));
		lookUpTrackInfo();
		ScrollView scroll = (ScrollView)ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 300);
		// Checked before recreating, so that a 300 seen afterwards is known to be restored and not
		// just reached.
		assertEquals(300, scroll.getScrollY());
		activity = controller.recreate().get();
		// The system shows a managed dialog again; Robolectric's activity does not keep them
		activity.showDialog(2);
		idle();
		assertInfo("Lost lesson", null, null, null, null, description.toString());
		assertEquals(300, ((ScrollView)ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY());
	}

	@Test
	public void cancellingTheLookupShowsNoInfo() {
		openTrackInfo();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Cancelled while the lookup is still queued, before the executor runs it.
		progress.cancel();
		idle();
		executor.runAll();
		idle();
		assertNull(shadowOf(activity).getDialogById(3));
		// No info dialog appears after the drained lookup, so the last dialog shown stays the
		// cancelled progress one.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		assertEquals(3, (int)shadowOf(activity).getLastShownDialogId());
	}

	@Test
	public void progressWithoutItemShowsTheErrorToast() {
		// As the system does when it restores the progress dialog of a lookup that is gone
		activity.showDialog(3);
		idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The progress dialog must be removed rather than left open with nothing behind it.
		assertNull(shadowOf(activity).getDialogById(3));
	}

	/** Tags the source, looks up the first row's info and checks the tags and the item's texts are shown */
	private void assertTagsShown(AudioItem item, DataSource source) {
		// Registered before the lookup, because the retriever reads metadata when the queued task
		// runs.
		tag(source);
		lookUpTrackInfo();
		assertInfo(item.getTitle(), "The reciter", "Tajwid lessons", "2012", null, item.getDescription());
	}

	private static void tag(DataSource source) {
		// These keys are the ones whose values assertTagsShown expects in the artist, album and
		// year rows respectively.
		ShadowMediaMetadataRetriever.addMetadata(source, 2, "The reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, 1, "Tajwid lessons");
		ShadowMediaMetadataRetriever.addMetadata(source, 8, "2012");
	}

	private Playlist playlist() {
		// Only the two parameterized screens reach this method; any other screen class would fail
		// the cast.
		return (activity instanceof Audio63055) ? ((Audio63055)activity).playlist : ((Audio63082)activity).playlist;
	}

	/** Serves the statistics page and puts a live stream of that server in the first row */
	private void putStreamInRow(String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the stream
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served while the row points at /live on the same port, so the screen
		// must ask for this page on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// The content length is the byte count of the UTF-8 body, not the string length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		playlist().getItems().set(0, new AudioItem(url, "Radio", "Live lessons", TrackType.LIVE_STREAM));
	}

	/** Long-presses the first row and picks track info, the menu's first entry */
	private void openTrackInfo() {
		ListView list = activity.getListView();
		// The first child is the first visible row, so the list must already be laid out.
		list.showContextMenuForChild(list.getChildAt(0));
		// The menu must be showing before it can be read back as the latest alert dialog.
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
	}

	private void lookUpTrackInfo() {
		openTrackInfo();
		// The executor is drained before the looper because the task's result is posted to the
		// main thread only once the task has run.
		executor.runAll();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the shown info dialog: each row's text, null for a hidden row */
	private void assertInfo(String title, String artist, String album, String year, String shoutcast, String description) {
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(2, (int)shadowOf(activity).getLastShownDialogId());
		// A finished lookup must remove the progress dialog, not only hide it.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(title, row(info, R.id.title_text, 0, 0));
		assertEquals(artist, row(info, R.id.artist_text, R.id.artist_heading, R.id.artist_line));
		assertEquals(album, row(info, R.id.album_text, R.id.album_heading, R.id.album_line));
		assertEquals(year, row(info, R.id.year_text, R.id.year_heading, R.id.year_line));
		assertEquals(shoutcast, row(info, R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line));
		assertEquals(description, row(info, R.id.description_text, R.id.description_heading, R.id.description_line));
	}

	private static String row(Dialog info, int textId, int headingId, int lineId) {
		TextView text = (TextView)info.findViewById(textId);
		boolean shown = text.getVisibility() == View.VISIBLE;
		for (int id : new int[] {headingId, lineId}) {
			// An id of 0 means the row has no heading or line to check, as with the title.
			if (id != 0) {
				// The heading and the separator line must be shown or hidden together with the
				// text.
				assertTrue(shown == (info.findViewById(id).getVisibility() == View.VISIBLE));
			}
		}
		return shown ? text.getText().toString() : null;
	}
}
