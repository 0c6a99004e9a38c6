/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. Each stage is
 * recorded as a ManagerStatus in private shared preferences, and each outcome is announced by a
 * broadcast. onHandleIntent takes one LOAD, EXPAND or SAVE intent at a time: LOAD reads through
 * PlaylistStore, EXPAND builds a new playlist with PlaylistExpander from string-array resources
 * and can then save it, and SAVE writes the current playlist. The result of a load or expansion is
 * kept in a static field that other code reads through getPlaylist. A CANCEL intent is acted on in
 * onStartCommand, which sets a flag and cancels the store and expander that the worker checks
 * after each step.
 */
package fr.lornelio.ahkamttajwid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63082_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service. Only a successful LOAD or EXPAND, or setPlaylist,
     * replaces it, and a SAVE writes whatever it holds, which may be null.
     */
    private static Playlist playlist;
    /**
     * In-memory copy of the last status set. broadcastError reports it, and onDestroy checks it
     * for SAVING.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. The
     * shown code only ever sets it to true.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so that onStartCommand and onDestroy reach the store
     * now in use.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns a playlist only when the read succeeds, is recent enough and converts; every other
     * path returns null and leaves the reason in status. A maxAgeMilliseconds of zero or less
     * turns off the age check. With the one-day default of 86,400,000 ms, a file stamped two days
     * ago gives an age of 172,800,000, which is over the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist  playlist = null;

        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {

                // The clock is read before the read starts, so time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);

                // A cancelled read sets no status here; onHandleIntent then stores
                // CANCELLED_LOADING. A failed read, or a file that gives no playlist, is
                // ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    long age = now - playlistStore.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as STALE
                    // when an age limit is in force.
                    if (!(maxAgeMilliseconds > 0 && ( age < 0 || age > maxAgeMilliseconds ))) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus((playlist != null) ? ManagerStatus.FRESH : ManagerStatus.ERROR_LOADING);
                    } else setStatus(ManagerStatus.STALE);
                } else if (playlistStore.hasFailed()) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {

                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(ManagerStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    /**
     * Reads the name that setStatus persisted, so callers see the state without holding the
     * service. Returns UNKNOWN when nothing has been stored yet.
     */
    static ManagerStatus readStatus(ContextWrapper contextWrapper) {

        ManagerStatus status = ManagerStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return status;

        if (prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", ManagerStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ManagerStatus
            // constant.
            status = ManagerStatus.valueOf(statusName);
        }

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        Audio63082_PlaylistManager.playlist = playlist;
    }

    /**
     * A null or empty filename fails at once with ERROR_SAVING; the error broadcast omits the
     * filename when it is null. Setting SAVING before the write makes onDestroy let this write
     * finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(ManagerStatus.SAVING);

        playlistStore = new PlaylistStore(playlist);
        if (playlistStore == null) return;

        try {

            playlistStore.write(this, filename);

            setStatus(ManagerStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);

        } catch (IOException ioe) {

            ioe.printStackTrace();
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the field first, then persists the name with commit(). commit() writes
     * synchronously, so a readStatus issued afterwards sees the new value. Its boolean result is
     * ignored.
     */
    private void setStatus(ManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager", MODE_PRIVATE);

        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * The STATUS extra is the current status, so callers set the status before calling this; every
     * call site in this class does so.
     */
    private void broadcastError(String filename, String oldPlaylistId) {

        Intent broadcast = new Intent();
        broadcast.setAction("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", filename);
        if (oldPlaylistId != null) broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        sendBroadcast(broadcast);

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == ManagerStatus.EXPANDING);
    }

    /**
     * All three helpers read the persisted status rather than the field, so they work from any
     * component that has a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        ManagerStatus status = readStatus(contextWrapper);
        return (status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        ManagerStatus status = readStatus(contextWrapper);
        return (status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING);
    }

    public Audio63082_PlaylistManager() {
        super("Audio63082_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish here, but a CANCEL intent cancels playlistStore
        // whatever the status.
        if (status != ManagerStatus.SAVING && playlistStore != null) {
            if (playlistStore.isReading() || playlistStore.isWriting()) {
                playlistStore.state = StoreState.CANCELLED;
            }
        }

        // The expander is cancelled only while it is running or pending.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // With no MAX_AGE_MILLISECS extra, the age limit defaults to one day.
            if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(ManagerStatus.LOADING);

                String filename = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");

                long maxAgeMilliseconds = intent.getLongExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of the three cancel signals wins, even after loadPlaylist has set FRESH.
                    // The loaded playlist is then dropped, the static field stays unchanged and
                    // CANCELLED_LOADING is reported.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only here, after the cancel
                                // check, so a cancelled load never publishes a playlist.
                                Audio63082_PlaylistManager.playlist = playlist;
                                broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }

                        } else {

                            // The STATUS extra carries whatever loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.EXPAND".equals(action)) {

                // Expansion works on the playlist already held in the static field. Without one it
                // reports ERROR_EXPANDING, with neither a filename nor an id.
                setStatus(ManagerStatus.EXPANDING);
                Playlist currentPlaylist = Audio63082_PlaylistManager.playlist;
                if (currentPlaylist != null) {

                    String oldPlaylistId = currentPlaylist.getId();

                    // A missing extra leaves the id at 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve; nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so alsoSave can be true with
                    // no filename. In that case savePlaylist reports ERROR_SAVING after a
                    // successful expansion.
                    boolean alsoSave = (!"".equals(filename) && intent.getBooleanExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building skips the expander entirely. Setting
                    // CANCELLED_EXPANDING here stops the check below from reporting the cancel a
                    // second time.
                    if (cancelled) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                    } else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(this, currentPlaylist.getId(), currentPlaylist.getSource());
                            if (playlistExpander != null) {

                                // The four arrays are read separately and passed together to
                                // withTracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the current playlist's properties, then append the tracks from resources
                                expandedPlaylist = playlistExpander
                                        .from(currentPlaylist.getFolder())
                                        .with(currentPlaylist.getType())
                                        .with(currentPlaylist.getPlayOrder())
                                        .with(currentPlaylist.getRepeatMode())
                                        .withTracks(files, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }

                    // A cancel not reported above, even one that missed the new expander, is
                    // reported here once, so the expanded playlist is neither broadcast nor saved.
                    if (status != ManagerStatus.CANCELLED_EXPANDING && (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))) {

                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {

                        // EXPANDED is set before the broadcast. A save that follows then
                        // overwrites it with SAVING, then SAVED or ERROR_SAVING.
                        setStatus(ManagerStatus.EXPANDED);
                        if (expandedPlaylist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later getPlaylist calls and SAVE intents now use the expanded
                            // playlist instead of the old one.
                            Audio63082_PlaylistManager.playlist = expandedPlaylist;
                            broadcast.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        if (alsoSave) savePlaylist(expandedPlaylist, filename);

                    } else if (!cancelled) {

                        // Reached when the build produced nothing without a cancel, for example
                        // because getResources returned null. After a cancel that has already been
                        // reported, expandedPlaylist is null and cancelled is true, so nothing
                        // more is sent.
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.SAVE".equals(action)) {

                // The playlist saved is the static one; if nothing was loaded or expanded it is
                // null, and savePlaylist reports ERROR_SAVING.
                setStatus(ManagerStatus.SAVING);

                String filename = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
     * takes effect while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("fr.lornelio.ahkamttajwid.Audio63082.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Marking the store cancelled lets the loop in onHandleIntent see
                    // isCancelled() once the read returns.
                    playlistStore.state = StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on to IntentService to be queued for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
