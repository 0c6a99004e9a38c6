/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once in onStartCommand. Each request records its progress
 * as a ManagerStatus, both in the status field and under "STATUS" in private shared preferences,
 * so the static helpers can query it from other components, and reports its outcome through
 * broadcast intents. A loaded or expanded playlist is kept in a static field that EXPAND uses as
 * its source and SAVE writes out. Cancellation reaches the worker through the cancelRequested flag
 * and through the current PlaylistStore and PlaylistExpander, which the worker checks after each
 * long step.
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

public class Audio63062_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance for as long as the process lives. It is
     * replaced only by a successful LOAD, a successful EXPAND or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces it on each load and save, while onStartCommand
     * and onDestroy read it and cancel it on the main thread.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Replaced by each expansion; volatile for the same cross-thread cancel as the store.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set to true only by a CANCEL request in onStartCommand; the worker reads it before and after
     * an expansion and after a load.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status written by setStatus; error broadcasts and onDestroy read
     * this copy rather than the stored one.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    public Audio63062_PlaylistManager() {
        super("Audio63062_PlaylistManager");
    }

    /**
     * Returns null on cancel, failed read, missing file, I/O error or a stale playlist. After a
     * cancelled read, the status stays at whatever the caller set; a failed read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String source, long maxStaleness) {
        Playlist newPlaylist = null;
        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                playlistStore.read(Audio63062_PlaylistManager.this, source);

                // A cancelled read leaves the status untouched; the LOAD handler then reports it
                // as CANCELLED_LOADING.
                if (playlistStore.isCancelled()) {
                    ;  // reading was cancelled
                } else if (playlistStore.hasFailed()) {
                    setStatus(ManagerStatus.ERROR_LOADING);  // an error occurred
                } else {
                    long timestamp = playlistStore.timestamp;    // playlist save time
                    // For example, timeNow 100000 and timestamp 40000 give a staleness of 60000
                    // ms, which the default limit of 86400000 accepts.
                    long staleness = timeNow - timestamp;

                    // A limit of zero or less turns off the age check. A negative staleness,
                    // meaning a save time in the future, is treated as STALE.
                    if (maxStaleness <= 0 || (staleness >= 0 && staleness <= maxStaleness)) {
                        newPlaylist = playlistStore.toPlaylist(Audio63062_PlaylistManager.this);

                        // A read can succeed and still yield no playlist; that case is reported as
                        // ERROR_LOADING.
                        setStatus((newPlaylist != null) ? ManagerStatus.FRESH : ManagerStatus.ERROR_LOADING);

                    } else {
                        setStatus(ManagerStatus.STALE);
                    }

                }

            } catch (FileNotFoundException fnfe) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(ManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads the value that setStatus writes, from the same preferences file. An absent key gives
     * UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static ManagerStatus getStoredStatus(ContextWrapper contextWrapper) {
        ManagerStatus storedStatus = ManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            String statusStr = preferences.contains("STATUS")
                    ? preferences.getString("STATUS", ManagerStatus.UNKNOWN.name())
                    : ManagerStatus.UNKNOWN.name();
            storedStatus = ManagerStatus.valueOf(statusStr);
        }

        return storedStatus;
    }

    /**
     * Installs the playlist that a later EXPAND uses as its source and that SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String destination) {

        // A null or empty destination, or no playlist, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && destination != null && !"".equals(destination)) {
            // Setting SAVING first keeps onDestroy from cancelling the store while it is writing,
            // and makes isSavingOrExpanding report true.
            setStatus(ManagerStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);

            if (playlistStore != null) {

                try {
                    playlistStore.write(Audio63062_PlaylistManager.this, destination);

                    // SAVED is set only after write returns without throwing.
                    setStatus(ManagerStatus.SAVED);

                    // broadcast a message: metadata successfully saved
                    Intent intent = new Intent();
                    intent.setAction("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", destination);
                    sendBroadcast(intent);
                    // Returning here keeps the success path away from the error status and
                    // broadcast below.
                    return;

                } catch (IOException ioe) {
                    // A failed write falls through to ERROR_SAVING with the destination in the
                    // broadcast.
                    ioe.printStackTrace();
                }

            } else {
                return;
            }

        }

        // invalid arguments or write failure
        setStatus(ManagerStatus.ERROR_SAVING);
        // A save has no playlist id to report, so only the filename is sent.
        broadcastError(destination, null);

    }

    /**
     * commit writes synchronously on the calling thread, so getStoredStatus already sees the new
     * value when the broadcast that follows is sent.
     */
    private void setStatus(ManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status field, so each caller sets its error status before
        // calling this method.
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
     * These checks read the persisted status, so any component with a context can use them without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == ManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        ManagerStatus storedStatus = getStoredStatus(contextWrapper);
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

        // The store is left alone while SAVING so that a write in progress can finish.
        if (status != ManagerStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = StoreState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(ManagerStatus.LOADING);

                final String source = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");

                // Get the staleness threshold (in milliseconds)
                final long maxStaleness = intent.getLongExtra(
                        "fr.lornelio.ahkamttajwid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24 * 60 * 60 * 1000)  // default is staleness = 24 hrs
                );

                Playlist newPlaylist = null;

                // A missing or empty filename is reported as ERROR_LOADING without any read.
                if (source != null && !"".equals(source)) {
                    newPlaylist = loadPlaylist(source, maxStaleness);

                    // Cancellation by any route wins over whatever status loadPlaylist left
                    // behind.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(ManagerStatus.CANCELLED_LOADING);

                        broadcastError(source, null);

                    } else if (newPlaylist != null) {

                        // broadcast a message: a playlist has been loaded
                        if (newPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; the status
                            // stays at the FRESH value that loadPlaylist set.
                            currentPlaylist = newPlaylist;
                            successIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", source);
                            sendBroadcast(successIntent);
                        }

                    } else {
                        // broadcast a message: the file was not loaded (not found or some error)

                        Intent failureIntent = new Intent();
                        failureIntent.setAction("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        failureIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.STATUS", status.name());
                        failureIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME", source);
                        sendBroadcast(failureIntent);
                    }

                } else {
                    setStatus(ManagerStatus.ERROR_LOADING);

                    broadcastError(source, null);

                }

            } else if ("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(ManagerStatus.EXPANDING);

                Playlist newPlaylist;

                // A local copy, so that a concurrent setCurrentPlaylist cannot change the source
                // in the middle of the build.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.getId();

                    // paramètres titres des pistes
                    int filesResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // paramètres playlist
                    String destination = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");
                    // A null destination passes the empty-string test. With the flag set, willSave
                    // is then true, and savePlaylist rejects the null and reports ERROR_SAVING.
                    boolean willSave = (!"".equals(destination) && intent.getBooleanExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before the expansion is reported here, and no expander
                    // is built.
                    if (cancelRequested) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        newPlaylist = null;

                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander =
                                    new PlaylistExpander(this, sourcePlaylist.getId(), sourcePlaylist.getSource());

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResourceId);

                                // The new playlist takes its folder, type, play order and repeat
                                // mode from the source playlist, and its tracks from the four
                                // resource arrays.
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

                    // Checked after building, so a cancel during the build, or one that missed the
                    // new expander, is reported once as CANCELLED_EXPANDING rather than EXPANDED.
                    if (status != ManagerStatus.CANCELLED_EXPANDING && (cancelRequested || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);

                    } else if (newPlaylist != null) {
                        setStatus(ManagerStatus.EXPANDED);

                        // broadcast a message: a playlist has been expanded
                        if (newPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one, so a later SAVE
                            // without a destination here still writes it.
                            currentPlaylist = newPlaylist;
                            successIntent.putExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                            sendBroadcast(successIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (willSave) {
                            savePlaylist(newPlaylist, destination);
                        }

                    } else if (!cancelRequested) {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);

                    }

                } else {
                    // Without a current playlist there is neither a source id nor a filename to
                    // report.
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(ManagerStatus.SAVING);

                String destination = intent.getStringExtra("fr.lornelio.ahkamttajwid.PlaylistManager.extra.FILENAME");

                // Saves whatever the shared playlist is at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, destination);

            } else if ("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }

        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel can reach work
        // that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if ("fr.lornelio.ahkamttajwid.Audio63062.PlaylistManager.action.CANCEL".equals(action)) {

                // Set before stopSelf. The worker thread reads it before and after a load and an
                // expansion.
                cancelRequested = true;

                if (playlistStore != null) {
                    // The store's state is set directly, so a read or write in progress can see
                    // the cancel.
                    playlistStore.state = StoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf is requested only after the flags and the store state are set, so an
                // onDestroy that follows finds the work already marked cancelled.
                stopSelf();

            }

        }

        // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
