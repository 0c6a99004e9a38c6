/*
 * Keeps one process-wide playlist and changes it from queued intents handled one at a time on a
 * single worker thread. LOAD reads a saved file into it when the save is recent enough. EXPAND
 * builds a new playlist from the current one's folder, type, play order and repeat mode plus four
 * string-array resources, then may save it. SAVE writes the current one. Each step stores its
 * status in private preferences before it broadcasts the outcome. CANCEL is caught on the main
 * thread in onStartCommand and flags the store and expander in use, so a running step can end
 * early.
 */
package fr.lornelio.ahkamttajwid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests in turn on the IntentService worker thread and announces
 * every outcome by broadcast. It also persists its status for other components to query. Action
 * names and the preferences file carry "Audio63055", which separates this manager's status and
 * broadcasts from other managers. The extra keys are shared.
 */
public class Audio63055_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist is shared by all instances and lasts beyond one service run while
     * the process is alive.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both use these fields.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Replaced by a fresh expander on each EXPAND that reaches the build, so CANCEL and onDestroy
     * reach the current one.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL in onStartCommand and never cleared here. Once true, every later LOAD in
     * the same service instance ends as CANCELLED_LOADING, and every later EXPAND skips its build.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the persisted STATUS. It stays UNKNOWN until the first setStatus in this
     * instance.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {

        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    public Audio63055_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio63055_PlaylistManager");
    }

    /**
     * Returns null after a cancel, failed read, missing file, I/O error or stale playlist. A
     * cancelled or failed read leaves the status at whatever the caller set.
     */
    private Playlist loadPlaylist(String source, long maxStaleness) {
        Playlist newPlaylist = null;
        // The field is replaced, so a CANCEL arriving during this read marks this store and not an
        // older one.
        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                // Taken before the read starts, so reading time is not counted as age.
                long timeNow = System.currentTimeMillis();
                // Apart from the two exceptions caught below, the outcome is read back through
                // isCancelled and then hasFailed, in that order.
                playlistStore.read(Audio63055_PlaylistManager.this, source);

                if (playlistStore.isCancelled()) {
                    ;  // reading was cancelled
                } else if (playlistStore.hasFailed()) {
                    ;  // an error occurred
                } else {
                    long timestamp = playlistStore.timestamp;    // playlist save time
                    long staleness = timeNow - timestamp;

                    // A limit of zero or less disables the age check. With the default 86,400,000
                    // ms limit, a playlist saved 90,000,000 ms ago is STALE. A save time in the
                    // future makes staleness negative and is also STALE.
                    if (maxStaleness <= 0 || (staleness >= 0 && staleness <= maxStaleness)) {
                        // Only a fresh read is converted; a stale one is dropped and null is
                        // returned.
                        newPlaylist = playlistStore.toPlaylist(Audio63055_PlaylistManager.this);

                        setStatus(ManagerStatus.FRESH);

                    } else {
                        setStatus(ManagerStatus.STALE);
                    }

                }

            } catch (FileNotFoundException fnfe) {
                // Caught before its superclass IOException, so a missing file gives NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(ManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Any other IOException ends as ERROR_LOADING with a null playlist.
                ioe.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Returns the status last written by setStatus, or UNKNOWN if none was stored. It persists
     * across process death and may show the state of an unfinished run.
     */
    static ManagerStatus getStoredStatus(ContextWrapper contextWrapper) {
        // Also returned when no preferences object is available.
        ManagerStatus storedStatus = ManagerStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match setStatus exactly, or this always
        // reads UNKNOWN.
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            String statusStr = preferences.contains("STATUS")
                    ? preferences.getString("STATUS", ManagerStatus.UNKNOWN.name())
                    : ManagerStatus.UNKNOWN.name();
            // valueOf throws IllegalArgumentException when the stored name is not a ManagerStatus
            // constant.
            storedStatus = ManagerStatus.valueOf(statusStr);
        }

        return storedStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sends no broadcast and leaves the status unchanged. A later SAVE writes whatever was set
        // here.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty destination, or a write IOException all lead to
     * ERROR_SAVING and an error broadcast. SAVED is reached only after a completed write.
     */
    private void savePlaylist(Playlist playlist, String destination) {

        // For example, a null destination, or "" as sent by an intent with an empty FILENAME,
        // skips the write and goes straight to ERROR_SAVING.
        if (playlist != null && destination != null && !"".equals(destination)) {
            // On the EXPAND path this changes EXPANDED to SAVING. On the SAVE path it repeats the
            // status already set.
            setStatus(ManagerStatus.SAVING);
            // Kept in the field, so a CANCEL during the write marks it cancelled, while onDestroy
            // leaves it alone because the status is SAVING.
            playlistStore = new PlaylistStore(playlist);

            if (playlistStore != null) {

                try {
                    // Only an IOException leads to ERROR_SAVING. The store's state is not checked
                    // after write returns.
                    playlistStore.write(Audio63055_PlaylistManager.this, destination);

                    // Set before broadcasting so receivers reading getStoredStatus already find
                    // SAVED.
                    setStatus(ManagerStatus.SAVED);

                    // broadcast a message: metadata successfully saved
                    Intent intent = new Intent();
                    intent.setAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The FILENAME extra tells receivers which file was written.
                    intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", destination);
                    sendBroadcast(intent);
                    // Returning here skips the error status and broadcast below.
                    return;

                } catch (IOException ioe) {
                    // The exception falls through to the ERROR_SAVING path below.
                    ioe.printStackTrace();
                }

            } else {
                return;
            }

        }

        // invalid arguments or write failure
        setStatus(ManagerStatus.ERROR_SAVING);
        // destination can be null here, and broadcastError then omits the FILENAME extra.
        broadcastError(destination, null);

    }

    /**
     * Updates the field and the persisted copy together. commit() is synchronous, so the value can
     * be read once this returns. It blocks, and all shown callers are on the worker thread.
     */
    private void setStatus(ManagerStatus newStatus) {
        // The field is set first, so broadcastError reports the new status even when no
        // preferences object is available.
        status = newStatus;
        // Uses the same preferences name and key as getStoredStatus, so writes here are what those
        // readers see.
        SharedPreferences preferences = getSharedPreferences("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name, so setStatus must be called first. A null argument leaves
     * out its extra.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        // Every kind of failure shares this single ERROR action. Receivers tell the kinds apart by
        // the STATUS extra.
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", filename);
        }

        if (sourcePlaylistId != null) {
            intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Based on the persisted value rather than the field, so callers need only a context, not a
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == ManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        ManagerStatus storedStatus = getStoredStatus(contextWrapper);
        // True while the last stored step is a load or an expansion, whichever service instance
        // wrote it.
        return (storedStatus == ManagerStatus.LOADING || storedStatus == ManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        ManagerStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == ManagerStatus.SAVING || storedStatus == ManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A store is not marked cancelled while the status is SAVING, letting a save in progress
        // finish.
        if (status != ManagerStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            // Sets the state field directly, as CANCEL does in onStartCommand. The reader or
            // writer is left to notice it.
            playlistStore.state = StoreState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
            // An expander that has already finished or been cancelled is not touched.
            playlistExpander.cancel();
        }

        // super then quits the worker's looper. A job that is already running continues and meets
        // the cancelled flags.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing and leaves the stored status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // answers true for the whole read.
                setStatus(ManagerStatus.LOADING);

                // The same FILENAME key is the source here and the destination for EXPAND and
                // SAVE.
                final String source = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");

                // Get the staleness threshold (in milliseconds)
                final long maxStaleness = intent.getLongExtra(
                        "fr.lornelio.ahkamttajwid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24 * 60 * 60 * 1000)  // default is staleness = 24 hrs
                );

                // The default 24 * 60 * 60 * 1000 = 86,400,000 ms is int arithmetic widened to
                // long. A 25-day default written this way (2,160,000,000) would overflow int
                // first.
                Playlist newPlaylist = null;

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (source != null && !"".equals(source)) {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING, or keeps
                    // LOADING after a failed or cancelled read.
                    newPlaylist = loadPlaylist(source, maxStaleness);

                    // Tested before the result, so a cancelled load never reports loaded or not
                    // loaded, even when a playlist came back.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // This overrides a FRESH status that loadPlaylist may already have stored.
                        setStatus(ManagerStatus.CANCELLED_LOADING);

                        // The error broadcast carries the FILENAME but no PLAYLIST_ID.
                        broadcastError(source, null);

                    } else if (newPlaylist != null) {

                        // broadcast a message: a playlist has been loaded
                        if (newPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = newPlaylist;
                            successIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", source);
                            sendBroadcast(successIntent);
                        }

                    } else {
                        // broadcast a message: the file was not loaded (not found or some error)

                        Intent failureIntent = new Intent();
                        failureIntent.setAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
                        // LOADING after a failed read.
                        failureIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS", status.name());
                        failureIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", source);
                        sendBroadcast(failureIntent);
                    }

                } else {
                    // This case sends ERROR rather than PLAYLIST_NOT_LOADED, so receivers that
                    // only react to NOT_LOADED never see a missing filename.
                    setStatus(ManagerStatus.ERROR_LOADING);

                    // A null source leaves out the FILENAME extra, while "" is sent as an empty
                    // FILENAME.
                    broadcastError(source, null);

                }

            } else if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before the playlist check, so even a missing playlist passes
                // through EXPANDING before ERROR_EXPANDING.
                setStatus(ManagerStatus.EXPANDING);

                Playlist newPlaylist;

                // Local snapshot, so expansion is unaffected if currentPlaylist is replaced during
                // the build.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    // Captured once for the error broadcasts further down.
                    String sourcePlaylistId = sourcePlaylist.getId();

                    // paramètres titres des pistes
                    int filesResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // paramètres playlist
                    String destination = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");
                    // A null destination passes this test because "".equals(null) is false, and
                    // savePlaylist later reports ERROR_SAVING for it.
                    boolean willSave = (!"".equals(destination) && intent.getBooleanExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived earlier skips the build entirely.
                    if (cancelRequested) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        newPlaylist = null;

                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the source playlist's id and source. The builder
                            // below supplies the rest.
                            playlistExpander =
                                    new PlaylistExpander(this, sourcePlaylist.getId(), sourcePlaylist.getSource());

                            if (playlistExpander != null) {
                                // Absent resource-id extras were read as 0, and getStringArray
                                // throws Resources.NotFoundException for 0, so all four ids must
                                // be supplied.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResourceId);

                                // The folder, type, play order and repeat mode are copied from the
                                // source playlist. The tracks come from the four parallel arrays.
                                // A null from build ends in ERROR_EXPANDING below unless a cancel
                                // was requested.
                                newPlaylist = playlistExpander.from(sourcePlaylist.getFolder())
                                        .with(sourcePlaylist.getType())
                                        .with(sourcePlaylist.getPlayOrder())
                                        .with(sourcePlaylist.getRepeatMode())
                                        .withTracks(files, titles, descriptions, trackTypeNames)
                                        .build();

                            } else {
                                newPlaylist = null;
                            }

                        } else {
                            newPlaylist = null;
                        }

                    } else {
                        newPlaylist = null;
                    }

                    // Tested after building, so a cancel during the build yields
                    // CANCELLED_EXPANDING instead of EXPANDED or an error.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);

                    } else if (newPlaylist != null) {
                        setStatus(ManagerStatus.EXPANDED);

                        // broadcast a message: a playlist has been expanded
                        if (newPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, the same as for LOAD.
                            currentPlaylist = newPlaylist;
                            // The success broadcast carries the new playlist's PLAYLIST_ID, not a
                            // FILENAME.
                            successIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                            sendBroadcast(successIntent);
                        }

                        // Follows the EXPANDED broadcast. The save then changes the status to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (willSave) {
                            // Runs on the same worker thread, so the next queued intent waits
                            // until the save has finished.
                            savePlaylist(newPlaylist, destination);
                        }

                    } else if (!cancelRequested) {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);

                    }

                } else {
                    // There is no current playlist, so the ERROR broadcast carries only the STATUS
                    // extra.
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before the playlist and filename are checked.
                setStatus(ManagerStatus.SAVING);

                String destination = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");

                // A null currentPlaylist, or a null or empty filename, results in ERROR_SAVING.
                savePlaylist(currentPlaylist, destination);

            } else if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }

        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while the worker may be busy, which is why the shared fields are
        // volatile.
        if (intent != null) {
            final String action = intent.getAction();

            if ("fr.lornelio.ahkamttajwid.Audio63055.PlaylistManager.action.CANCEL".equals(action)) {

                // Set before stopSelf. The worker thread checks it before and after a load and
                // before an expansion.
                cancelRequested = true;

                if (playlistStore != null) {
                    // The store in use is marked whether it is reading, writing or already done,
                    // and even during a save.
                    playlistStore.state = StoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the system to destroy the service. onDestroy then repeats the cancellation
                // and ends the worker looper.
                stopSelf();

            }

        }

        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
