/*
 * Drives the audio cache end to end under Robolectric. A real HTTP server on a free loopback port
 * serves fake audio, the screens' context-menu handlers act on its URLs, and Host passes the
 * resulting intents to the services. AsyncTasks go to a paused executor, so settle() alternates
 * Host.idle() with running those tasks until neither has work left. Each test then reads back what
 * happened from the cache service's statuses and paths, the files on disk and the broadcasts the
 * app sent.
 */
package fr.lornelio.ahkamttajwid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the screens use it: downloads from an HTTP server on 127.0.0.1 through the
 * context-menu rows (bound service or its intents), cancel, delete, save and load of the map,
 * the screens' refresh task, and playback of a downloaded track from its cached file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every extra name in the app's intents; sent() and statuses() append the key to it.
	 */
	private static final String EXTRA = "fr.lornelio.ahkamttajwid.extra.";
	/**
	 * The payload every path serves; tests compare the cached file with it byte for byte.
	 */
	private static final byte[] DATA = "OggS-fake-audio-data".getBytes();
	/**
	 * Counted down by the slow handler once its first four bytes are out, so the test knows a
	 * download is partway through reading.
	 */
	private final CountDownLatch firstPart = new CountDownLatch(1);
	/**
	 * Holds the slow handler back until it is counted down. tearDown also counts it down, so a
	 * test that fails early does not leave a server thread waiting out its ten seconds.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);
	/** AsyncTasks wait here until settle(), so they run after the service connections, as on a device */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws IOException {
		// Must run before anything starts an AsyncTask; otherwise tasks would run on the real
		// executor instead of waiting for settle().
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Port 0 lets the system pick a free port, and url() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The three paths serve the same bytes. page.ogg differs only by its HTML content type,
		// and slow.ogg only by pausing after the first part.
		server.createContext("/track.ogg", ex -> answer(ex, "audio/ogg", false));
		server.createContext("/page.ogg", ex -> answer(ex, "text/html; charset=utf-8", false));
		server.createContext("/slow.ogg", ex -> answer(ex, "audio/ogg", true));
		server.start();
		host = new Host();
	}

	@After
	public void tearDown() {
		// Releases a handler still blocked in rest.await before the server stops.
		rest.countDown();
		server.stop(0);
		tasks.shutdown();
	}

	/** Serves DATA; a slow answer stops after its first bytes until the test lets it go on. */
	private void answer(HttpExchange ex, String type, boolean slow) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A response length of 0 selects chunked encoding, which lets the body go out in
		// separately flushed parts.
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		// Only four bytes go out first; with the flush, the client receives a partial body while
		// the slow handler waits.
		out.write(DATA, 0, 4);
		out.flush();
		if (slow) {
			firstPart.countDown();
			try {
				// The wait is capped at ten seconds; on timeout the rest of the body is sent
				// anyway.
				rest.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		out.write(DATA, 4, DATA.length - 4);
		out.close();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** A playlist of remote files of the server (the screens' own arrays hold assets only). */
	private Playlist remote(String... names) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String name : names) {
			// Each item's source is the full server URL, which is also the key the assertions pass
			// to the cache service.
			items.add(new AudioItem(url(name), name, "", TrackType.REMOTE_FILE));
		}
		return new Playlist("remote", "", PlaylistType.AUTOMATIC, PlayOrder.SEQUENTIAL, RepeatMode.OFF, "", items, 0);
	}

	/** Picks a context-menu row of the given group for the given list position. */
	private static void row(Activity screen, int group, int position) {
		// RoboMenuItem(position) makes the position the item id, and the group id is the only
		// other field set.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** Delivers the started intents and broadcasts, and runs the waiting AsyncTasks, until all is done. */
	private void settle() {
		// One pass is not enough: a task may start intents or broadcasts, and a delivered intent
		// may queue more tasks. The loop therefore repeats until runAll finds no task waiting.
		do {
			host.idle();
		} while (tasks.runAll() > 0);
	}

	/** The broadcasts of the action sent so far whose extra has the value. */
	private List<Intent> sent(String action, String extra, String value) {
		List<Intent> found = new ArrayList<Intent>();
		// Robolectric keeps every broadcast the application sent, so each call searches the whole
		// history.
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(EXTRA + extra))) {
				found.add(intent);
			}
		}
		return found;
	}

	private List<String> statuses(String uri) {
		List<String> found = new ArrayList<String>();
		// Gives the STATUS values in the order they were broadcast, so a test can assert the whole
		// sequence for one URL.
		for (Intent intent : sent("fr.lornelio.ahkamttajwid.AudioCache.broadcast.STATUS_CHANGE", "FILE", uri)) {
			found.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return found;
	}

	@Test
	public void downloadRowCachesTheTrackAndThePlayerPlaysTheCachedFile() throws Exception {
		Audio63055 screen = host.launch(Audio63055.class);
		screen.playlist = remote("track.ogg");
		((PlaylistAdapter)screen.getListAdapter()).setPlaylist(screen.playlist);
		String uri = url("track.ogg");
		row(screen, 12, 0);
		settle();
		// Exactly these three statuses in this order; an extra or repeated broadcast for the URL
		// fails the test.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertTrue(host.cacheService.isCached(uri));
		String path = host.cacheService.getFilePath(uri);
		// The whole body must have arrived, including the part sent after the flush.
		assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
		// Only the cached file is known to the MediaPlayer: opening the URL would throw.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The MediaInfo registered above gives a 1000 ms track with no preparation delay, so one
		// settle() is enough for the player to be playing.
		row(screen, 14, 0);
		settle();
		assertTrue(host.audioService.isPlaying());
	}

	@Test
	public void downloadIntentWithoutTheServiceRefusesAnHtmlAnswer() {
		Audio63055 screen = host.launch(Audio63055.class);
		screen.playlist = remote("page.ogg");
		// With the field cleared, row 11 cannot reach a bound service, yet the shared cache
		// service still records the outcome.
		screen.audioCacheService = null;
		String uri = url("page.ogg");
		row(screen, 11, 0);
		settle();
		// The HTML content type is the only difference from track.ogg, and it ends in ERROR with
		// no cached flag and no file at the cache path.
		assertEquals(CacheStatus.ERROR, host.cacheService.getStatus(uri));
		assertFalse(host.cacheService.isCached(uri));
		assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
	}

	@Test
	public void cancelRowStopsARunningDownload() throws Exception {
		Audio63082 screen = host.launch(Audio63082.class);
		screen.playlist = remote("slow.ogg");
		String uri = url("slow.ogg");
		// Row 12 only queues a started-service intent here; nothing delivers it until the lines
		// below.
		row(screen, 12, 0);
		// Run the downloader by hand, so the test can act while it is reading.
		Intent download = shadowOf(host.app).getNextStartedService();
		// This one instance must also receive the later intent, so that the cancel reaches the
		// downloader that is reading.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		// Waits up to ten seconds for the first four bytes to be served; false means the download
		// never began.
		assertTrue(firstPart.await(10, TimeUnit.SECONDS));
		// The main looper has to run before the cache service reports DOWNLOADING.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheStatus.DOWNLOADING, host.cacheService.getStatus(uri));
		row(screen, 13, 0);
		// The system hands CANCEL to the downloader that is running.
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		// The server finishes only now, so the cancel lands while the body is still being read.
		rest.countDown();
		host.idle();
		assertEquals(CacheStatus.CANCELLED, host.cacheService.getStatus(uri));
		String path = host.cacheService.getFilePath(uri);
		// After a cancel, neither the final file nor its .part file may be left on disk.
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRowRemovesTheCachedFileOnlineOnly() throws Exception {
		Audio63055 screen = host.launch(Audio63055.class);
		screen.playlist = remote("track.ogg");
		String uri = url("track.ogg");
		row(screen, 12, 0);
		settle();
		String path = host.cacheService.getFilePath(uri);
		assertTrue(new File(path).exists());
		// Offline, the DELETE intent (service not bound) is refused.
		ConnectivityManager network = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the same network info can be restored for the second half of the test.
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network is how this test makes the device offline.
		shadowOf(network).setActiveNetworkInfo(null);
		AudioCacheService bound = screen.audioCacheService;
		screen.audioCacheService = null;
		// Row 19 is used offline with the service field cleared, and afterwards the file and the
		// cache entry must be untouched.
		row(screen, 19, 0);
		settle();
		assertTrue(new File(path).exists());
		assertTrue(host.cacheService.isCached(uri));
		// Online, the bound service deletes the file and resets the entry.
		shadowOf(network).setActiveNetworkInfo(online);
		// With the bound service restored, the same row 19 now runs online.
		screen.audioCacheService = bound;
		row(screen, 19, 0);
		settle();
		assertFalse(new File(path).exists());
		assertFalse(host.cacheService.isCached(uri));
		// The entry is reset to READY rather than removed, and exactly one DELETED broadcast names
		// the URI.
		assertEquals(CacheStatus.READY, host.cacheService.getStatus(uri));
		assertEquals(1, sent("fr.lornelio.ahkamttajwid.AudioCache.broadcast.DELETED", "FROM_URI", uri).size());
	}

	@Test
	public void savedMapIsLoadedBackByANewServiceAndARepeatedLoadIsDropped() {
		String uri = url("track.ogg");
		// The entry is written straight into the shared cache service, so no download is needed
		// before saving.
		host.cacheService.setPath(uri, "/cached/track");
		host.cacheService.setFlag(uri, true);
		host.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
		// settle() delivers this SAVE_CACHE intent, and the map is written under the file name
		// given in the extra.
		host.app.startService(new Intent("fr.lornelio.ahkamttajwid.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
			.putExtra(EXTRA + "FILENAME", "test_cache.dat"));
		settle();
		// A second instance, separate from the one Host wired up, so whatever it knows must come
		// from the loaded file.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.requestLoad("test_cache.dat");
		// Two requests back to back must start only one AudioCacheLoader, counted over all
		// started-service intents below.
		fresh.requestLoad("test_cache.dat");
		int loaders = 0;
		for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
			loaders += AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
		}
		assertEquals(1, loaders);
		// Once the loader has run, a single LOADED broadcast and the restored flag, path and
		// status show the round trip worked.
		settle();
		assertEquals(1, sent("fr.lornelio.ahkamttajwid.AudioCache.broadcast.LOADED", "FILENAME", "test_cache.dat").size());
		assertTrue(fresh.isCached(uri));
		assertEquals("/cached/track", fresh.getFilePath(uri));
		assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus(uri));
	}

	@Test
	public void refreshTaskMarksThePlayingTrackPlayingAndAStaleOneStopped() {
		Audio63055 screen = host.launch(Audio63055.class);
		screen.playlist = remote("track.ogg", "page.ogg");
		((PlaylistAdapter)screen.getListAdapter()).setPlaylist(screen.playlist);
		// 60000 ms with no preparation delay keeps track.ogg playing for the whole test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("track.ogg")), new ShadowMediaPlayer.MediaInfo(60000, 0));
		row(screen, 14, 0);
		// Host.idle() delivers intents but leaves AsyncTasks waiting in the paused executor.
		host.idle();
		assertTrue(host.audioService.isPlaying());
		// Left over from an earlier run; the refresh task started on the player's connection runs now.
		host.cacheService.setStatus(url("page.ogg"), CacheStatus.PLAYING);
		// The stale status is set after the task was queued but before it runs, so the task sees
		// both a playing URL and a leftover PLAYING one.
		settle();
		assertEquals(CacheStatus.PLAYING, host.cacheService.getStatus(url("track.ogg")));
		assertEquals(CacheStatus.STOPPED, host.cacheService.getStatus(url("page.ogg")));
	}
}
