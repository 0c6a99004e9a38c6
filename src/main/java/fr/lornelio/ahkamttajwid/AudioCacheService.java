package fr.lornelio.ahkamttajwid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service managing the audio cache (listen to download, save or load
 * requests from other components).
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Empty means no cache file is loaded yet, so requestLoad loads straight away instead of
     * saving first.
     */
    String loadedFile = "";
    boolean loading;
    String loadingFile;
    /**
     * File to load once the current save reports back; empty means nothing is waiting.
     */
    String pendingFile = "";
    boolean saving;
    String savingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    AudioCacheListener listener;
    AudioCacheApi cache;

    private final Handler handler = new Handler();

    /**
     * Create an instance of this service.
     */
    public AudioCacheService() {
        // onCreate keeps this map unless it is null or the shared EMPTY instance.
        cache = new AudioCacheMap();
    }

    /**
     * Binder implementing the cache data access.
     *
     * @param intent the intent used to bind to this service.
     * @return the connection to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(AudioCacheService.this);
    }

    /**
     * Set up the cache and register the receivers listening to the
     * downloader, saver and loader broadcasts.
     */
    @Override
    public void onCreate() {
        // The network checks and the cache folder need the application's context.
        NetworkUtils.setContext(getApplicationContext());
        AudioCacheMap.setFilesDir(getFilesDir());
        // EMPTY is matched by identity, so only that shared instance is replaced, never a loaded
        // map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        // The listener is attached before any receiver is registered, so no broadcast can update
        // the cache before it has one.
        cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered at most once; the null check keeps a repeated
        // onCreate from registering a duplicate.
        if (downloaderReceiver == null) {
            // Set up the filter to receive associated broadcasts.
            IntentFilter intentFilter = new IntentFilter("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            // Set up the filter to receive associated broadcasts.
            IntentFilter intentFilter = new IntentFilter("fr.lornelio.ahkamttajwid.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("fr.lornelio.ahkamttajwid.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("fr.lornelio.ahkamttajwid.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Saving state is reset only when this receiver is registered here.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Set up the filter to receive associated broadcasts.
            IntentFilter intentFilter = new IntentFilter("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Register a receiver for broadcasts sent by this application only.
     *
     * @param receiver the receiver to register.
     * @param filter   the filter selecting the broadcasts.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (API 33) a runtime receiver can be marked not exported, so only this
        // app's own broadcasts reach it; older releases take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregister the receivers, save the loaded cache and release it.
     */
    @Override
    public void onDestroy() {
        // Receivers go first, so no late broadcast updates the cache while it is being released
        // below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before startSaver below, so the final save of loadedFile is
            // not skipped as a duplicate of a save already under way.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This must run before cache is set to null: startSaver returns without saving when there
        // is no cache. It does nothing when loadedFile is empty.
        startSaver(loadedFile);
        if (cache != null) {
            // Detaching the listener stops cache callbacks into a destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Handle the requested action.
     *
     * @param intent  The {@link Intent} supplied to {@link android.content.Context#startService},
     *                as given.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *                start.
     * @return START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Check (extract) the action.
        String action = intent.getAction();
        // START action: do not do anything.
        if (action.equals("fr.lornelio.ahkamttajwid.AudioCache.action.START")) {
            // nothing to do.
        }
        // SAVE action: save the cache into a file.
        else if (action.equals("fr.lornelio.ahkamttajwid.AudioCache.action.SAVE_CACHE")) {
            // Extract the data.
            String filename =
                    intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
            // Use the default file name if none has been provided.
            if ((filename == null) || (filename.length() == 0)) {
                // SAVE and LOAD share this default name, so a default save can be loaded back by a
                // default load.
                filename = "fr.lornelio.ahkamttajwid_cache.dat";
            }
            // Start cache saving.
            startSaver(filename);
        }
        // LOAD action: load the cache from a file.
        else if (action.equals("fr.lornelio.ahkamttajwid.AudioCache.action.LOAD_CACHE")) {
            // Extract the data.
            String filename =
                    intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
            // Use the default file name if none has been provided.
            if ((filename == null) || (filename.length() == 0)) {
                filename = "fr.lornelio.ahkamttajwid_cache.dat";
            }
            // Start cache loading.
            startLoader(filename);
        }
        // SET ITEM action: do not do anything.
        else if (action.equals("fr.lornelio.ahkamttajwid.AudioCache.action.SET_ITEM")) {
            // nothing to do.
        }
        // DOWNLOAD action: start downloading a file.
        else if (action.equals("fr.lornelio.ahkamttajwid.AudioCache.action.DOWNLOAD")) {
            // Extract the data.
            String from =
                    intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
            // OVERWRITE becomes download's force flag: true skips the check for an existing cached
            // file.
            boolean overwrite =
                    intent.getBooleanExtra("fr.lornelio.ahkamttajwid.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", false);
            // Start downloading the file, if possible and appropriate.
            download(from, overwrite, autoplay);
        }
        // DELETE action: delete a given file.
        else if (action.equals("fr.lornelio.ahkamttajwid.AudioCache.action.DELETE")) {
            // Extract the data.
            String from =
                    intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
            // Start deleting the file (asynchronous call).
            deleteCachedFile(from);
        }
        // If the process is killed, the system does not restart the service on its own; only a new
        // start request does.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called when all clients have unbound.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to {@link android.content.Context#bindService}.  Note that any extras
     *               that were included with the Intent at that point will <em>not</em>
     *               be seen here.
     * @return true.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // We return true to call onRebind when the activity comes back.
        return true;
    }

    /**
     * Delete a cached file (asynchronous call).
     *
     * @param from the Uri corresponding to the file to delete.
     * @return false if there is no cache, the Uri is empty, the system is
     * offline or the item is not cached; true otherwise.
     */
    public final boolean deleteCachedFile(String from) {
        // The URL cannot be empty and the system must be online. The file
        // must have already been put in cache.
        if ((cache == null) || (from == null) ||
                (from.length() == 0) ||
                !NetworkUtils.isOnline() ||
                !cache.isCached(from)) {
            // Any failing condition returns false and leaves the cache unchanged, including when
            // the device is offline.
            return false;
        }
        // Retrieve the file name: nothing to do if it is empty.
        String path = cache.getFilePath(from);
        // An empty stored path deletes nothing, yet the method still returns true.
        if ((path != null) && (path.length() > 0)) {
            if (new File(path).exists()) {
                // Delete the file in the background.
                new AsyncFileTask(new FileDeletionJob(this, from, path))
                        .execute(path);
            } else {
                // The file is already gone, so the entry is reset at once: no background task and
                // no DELETED broadcast.
                cache.setFlag(from, false);
                cache.setStatus(from, CacheStatus.READY);
            }
        }
        // True means a deletion was started or the entry was reset, not that a file was removed.
        return true;
    }

    /**
     * Download a file from the Internet, unless it is already cached.
     *
     * @param from     the Uri corresponding to the file to download.
     * @param force    whether to download even if the file is cached.
     * @param autoplay whether the file should be played once available.
     * @return true if the file is already in cache or the download was
     * started, false otherwise.
     */
    public final boolean download(String from, boolean force, boolean autoplay) {
        // The URL cannot be empty.
        if ((cache != null) && (from != null) && (from.length() > 0)) {
            // Unless forced, use the cache entry if its file exists.
            if (!force && cache.isCached(from)) {
                // A cached entry whose file is missing falls through to a new download below.
                String cachedPath = cache.getFilePath(from);
                if (new File(cachedPath).exists()) {
                    // The file is present, so nothing is downloaded. The broadcast carries the
                    // path and autoplay so the caller can play it at once.
                    cache.setStatus(from, CacheStatus.READY);
                    // Notify the caller there is a valid cache entry for
                    // that item.
                    Intent intent = new Intent();
                    intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", from);
                    intent.putExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH", cachedPath);
                    intent.putExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // The system must be online to download.
            if (NetworkUtils.isOnline()) {
                // QUEUED lasts until the downloader broadcasts DOWNLOADING; cancelDownload ignores
                // queued items.
                cache.setStatus(from, CacheStatus.QUEUED);
                // Set the cache directory and make sure it exists.
                File directory = new File(cache.getCacheFolder());
                // mkdirs returns false when the directory already exists, so its result is not
                // used.
                directory.mkdirs();
                // Set the temporary path of the item.
                String path = cache.getTempPath(from);
                // The entry's path is set to the temporary path first. TO_PATH below is read back
                // from the entry after this change.
                cache.setPath(from, path);
                // Create an intent to download and store the binary source file.
                Intent intent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", from);
                intent.putExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH", cache.getFilePath(from));
                intent.putExtra("fr.lornelio.ahkamttajwid.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false, whatever force was.
                intent.putExtra("fr.lornelio.ahkamttajwid.extra.OVERWRITE", false);
                // Reject HTML responses.
                ArrayList<String> types = new ArrayList<>();
                // HTML is the only type marked unacceptable; the Accept header above only asks for
                // audio.
                types.add("text/html");
                intent.putStringArrayListExtra("fr.lornelio.ahkamttajwid.extra.UNACCEPTABLE_MIME_TYPES",
                        types);
                // Start the service.
                startService(intent);
                // True means the download was started. FileDownloaderReceiver reports its progress
                // and its end.
                return true;
            }
        }
        // Reached when there is no cache, the Uri is empty, or the device is offline with no
        // usable cached file.
        return false;
    }

    /**
     * Broadcast a "downloaded" notification.
     *
     * @param from     the Uri identifying the downloaded file.
     * @param path     the path to the downloaded file.
     * @param autoplay whether the file should be played.
     */
    final void broadcastDownloaded(String from, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", from);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH", path);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Broadcast an error notification.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra is sent, so receivers always find that extra on ERROR.
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Broadcast an error notification with an error message.
     *
     * @param file         the file concerned by the error.
     * @param errorMessage the error message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a file error notification.
     *
     * @param file the value sent as the file extra.
     */
    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a "saved" notification.
     *
     * @param filename the name of the file that was saved.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a "cancelled" notification.
     *
     * @param filename the name of the file whose operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a "loaded" notification.
     *
     * @param filename the name of the file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a "downloading" notification.
     *
     * @param fromUri the Uri identifying the file being downloaded.
     * @param path    the path to the file being downloaded.
     */
    final void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", fromUri);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a "deleted" notification.
     *
     * @param fromUri the Uri identifying the file that was deleted.
     * @param path    the path to the file that was deleted.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", fromUri);
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a "status change" notification.
     *
     * @param filename the file name.
     * @param status   the new file status.
     */
    final void broadcastStatusChange(String filename, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("fr.lornelio.ahkamttajwid.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string.
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.STATUS", status.name());
        intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Start a service to load the cache file. If the "filename" parameter is
     * null or empty, do nothing. If there is no cache, return. Do the
     * same if a request has already been placed for the same file.
     *
     * @param filename the name of the file to load.
     */
    final void startLoader(String filename) {
        // Forget the operation if there is no cache or the target file is
        // not defined.
        if ((filename == null) || (filename.length() == 0) || (cache == null)) {
            return;
        }
        // Forget the operation if the last set of operations has already
        // requested it.
        if (!filename.equals(loadingFile)) {
            // Duplicates are checked only against the file now loading. loadingFile is cleared
            // when the loader reports back, so the same file can be requested again after that.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // The waiting request is now being served. Clearing it stops the saver receiver from
            // starting the same load again.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Request to load a cache file.
     *
     * @param filename the name of the file to load.
     */
    public final void requestLoad(String filename) {
        // Forget the operation if the target file is not defined.
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        // If there is no loaded cache, load the requested file, otherwise:
        // (1) if the file matches the loaded one, do nothing;
        // (2) otherwise, set it as "pending" then save the loaded cache.
        if ((loadedFile == null) || (loadedFile.length() == 0)) {
            // No cache file is loaded, so nothing needs saving first.
            startLoader(filename);
        } else if (!filename.equals(loadedFile)) {
            // Example: "a.dat" is loaded and "b.dat" is requested. pendingFile becomes "b.dat",
            // "a.dat" is saved, and the saver receiver loads "b.dat" once the save reports back.
            pendingFile = filename;
            startSaver(loadedFile);
        } else {
            // The requested file is already loaded; this drops any earlier waiting request.
            pendingFile = "";
        }
    }

    /**
     * Start a service to save the cache in a file. If the "filename"
     * parameter is null or empty, or there is no cache, do nothing. Do the
     * same if a request has already been placed for the same file.
     *
     * @param filename the name of the file to write into
     *                 (can be null or empty if there is no loaded file).
     */
    private void startSaver(String filename) {
        // Forget the operation if there is no target file.
        if ((filename == null) || (filename.length() == 0) || (cache == null)) {
            return;
        }
        // Forget the operation if the last set of operations has already
        // requested it.
        if (!filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels as a Parcelable extra, so cache must be an AudioCacheMap here.
            intent.putExtra("fr.lornelio.ahkamttajwid.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("fr.lornelio.ahkamttajwid.extra.FILENAME", filename);
            saving = true;
            // savingFile is set before the service starts. A second request for the same file made
            // before the saver reports is then dropped.
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Cancel a file download if relevant.
     *
     * @param fromUri a String or null that contains the Uri of the item
     *                to cancel.
     */
    public final void cancelDownload(String fromUri) {
        // Just pass the Uri on and let the downloader service do the rest.
        if ((cache == null) || (fromUri == null) || (fromUri.length() == 0)) {
            return;
        }
        CacheStatus status = cache.getStatus(fromUri);
        // Only an item in DOWNLOADING gets a cancel request; QUEUED and all other states are left
        // alone.
        if (status != CacheStatus.QUEUED) {
            if (status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("fr.lornelio.ahkamttajwid.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Without a cache (after onDestroy), readers get neutral values: an empty item, false, ""
        // or NONE.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean isInCache(String fromUri) {
        return (cache != null) && cache.isInCache(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getDisplayName(String fromUri) {
        return (cache != null) ? cache.getDisplayName(fromUri) : "";
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public final String getCacheFolder() {
        return (cache != null) ? cache.getCacheFolder() : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return (cache != null) ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final void setProgress(String fromUri, int value) {
        // Without a cache, writes are dropped silently.
        if (cache != null) {
            cache.setProgress(fromUri, value);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, int index, CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, index, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setFlag(String fromUri, boolean value) {
        if (cache != null) {
            cache.setFlag(fromUri, value);
        }
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        // The listener is only stored on the service. The cache keeps the listener attached to it
        // in onCreate or by the loader receiver.
        this.listener = listener;
    }

    /**
     * Listen to "downloading" "errors", "cancelled" and "downloaded" broadcasts.
     * Update the corresponding status in the cache, and pass new information along
     * to the parent application.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Create an instance of this object.
         *
         * @param service the service responding to the broadcast.
         */
        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        /**
         * The corresponding audio cache service.
         */
        final AudioCacheService service;

        /**
         * Manage broadcasts.
         *
         * @param context the application context
         * @param intent  the intent that was received.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcast action.
            String action = intent.getAction();
            // Handle each action separately.
            if ("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Extract the information.
                String from =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
                // The URI must be valid and the item must be in the cache.
                if ((from != null) && (from.length() > 0) &&
                        service.cache.isInCache(from)) {
                    // Retrieve the path and update it.
                    String path = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH");
                    // Broadcasts for a Uri missing from the current map are dropped, so a map loaded
                    // meanwhile is never given entries it lacks.
                    service.cache.setStatus(from, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(from, path);
                }
            }
            // This starts a new if chain rather than an else-if; DOWNLOADING has already been handled
            // above and cannot match again here.
            if ("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Extract the information.
                String from =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
                // The URI must be valid and the item must be in the cache.
                if ((from != null) && (from.length() > 0) &&
                        service.cache.isInCache(from)) {
                    // Retrieve the path and update it.
                    String path = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.TO_PATH");
                    // The flag marks the file as present. deleteCachedFile clears it when the file
                    // turns out to be missing.
                    service.cache.setFlag(from, true);
                    // The path comes from the downloader's broadcast, not from the cache entry.
                    service.cache.setStatus(from, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("fr.lornelio.ahkamttajwid.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(from, path, autoplay);
                }
            } else if ("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Extract the information.
                String from =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
                // The URI must be valid and the item must be in the cache.
                if ((from != null) && (from.length() > 0) &&
                        service.cache.isInCache(from)) {
                    // A cancelled download only changes the status; nothing is broadcast to the app.
                    service.cache.setStatus(from, CacheStatus.CANCELLED);
                }
            } else if ("fr.lornelio.ahkamttajwid.FileDownloader.broadcast.ERROR".equals(action)) {
                // Extract the information.
                String from =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FROM_URI");
                // The URI must be valid and the item must be in the cache.
                if ((from != null) && (from.length() > 0) &&
                        service.cache.isInCache(from)) {
                    // The status is set before any error broadcast, so listeners already see ERROR.
                    service.cache.setStatus(from, CacheStatus.ERROR);
                    String message = intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        service.broadcastFileError(message);
                    } else {
                        // Without a message, the generic error is sent with an empty FILE extra.
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Listen to AudioCacheSaver broadcasts. Once the save operation is over,
     * start loading the pending cache file if there is one.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Create an instance of this object.
         *
         * @param service the service responding to the broadcast.
         */
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        /**
         * The corresponding audio cache service.
         */
        final AudioCacheService service;

        /**
         * Manage broadcasts.
         *
         * @param context the application context
         * @param intent  the intent that was received.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcast action.
            String action = intent.getAction();
            // Handle each action separately.
            if ("fr.lornelio.ahkamttajwid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Extract the information.
                String filename =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
                // The file name must match the one being saved.
                if ((filename != null) && filename.equals(service.savingFile)) {
                    // Only the result for the file now being saved is handled; other file names are
                    // ignored.
                    service.broadcastSaved(filename);
                    service.saving = false;
                    // savingFile is cleared first, so a later save of the same file is not dropped as
                    // a duplicate.
                    service.savingFile = "";
                    // The waiting load starts whether the save succeeded, was cancelled or failed, so
                    // a failed save never blocks the switch to another file.
                    if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                        service.startLoader(service.pendingFile);
                        // This is cleared here as well, because startLoader leaves pendingFile set
                        // when it skips a file that is already loading.
                        service.pendingFile = "";
                    }
                }
            } else if ("fr.lornelio.ahkamttajwid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Extract the information.
                String filename =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
                // The file name must match the one being saved.
                if ((filename != null) && filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                        // Same rule as SAVED: the waiting load still runs after a cancelled save.
                        service.startLoader(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("fr.lornelio.ahkamttajwid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Extract the information.
                String filename =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
                // The file name must match the one being saved.
                if ((filename != null) && filename.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                        // Same rule as SAVED: the waiting load still runs after a failed save.
                        service.startLoader(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Listen to AudioCacheLoader broadcasts. When the cache has been loaded,
     * replace the current cache with the one received and notify listeners.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Create an instance of this object.
         *
         * @param service the service responding to the broadcast.
         */
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        /**
         * The corresponding audio cache service.
         */
        final AudioCacheService service;

        /**
         * Manage broadcasts.
         *
         * @param context the application context
         * @param intent  the intent that was received.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcast action.
            String action = intent.getAction();
            // Handle each action separately.
            if ("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Extract the information.
                String filename =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
                // The file name must match the one being loaded.
                if ((filename != null) && filename.equals(service.loadingFile)) {
                    // Only LOADED for the file now loading is accepted; broadcasts naming any other
                    // file are ignored.
                    service.loadedFile = filename;
                    // The received map replaces the current cache outright; the previous map is not
                    // saved here.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("fr.lornelio.ahkamttajwid.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFile)) {
                        service.pendingFile = "";
                    }
                    // The new map gets its listener before LOADED is broadcast, so later status
                    // changes are reported.
                    service.cache.setListener(new ReceiverCacheListener(this));
                    service.broadcastLoaded(filename);
                    // Loading state is cleared only after the broadcast. Until then a request for the
                    // same file is still seen as a duplicate.
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Extract the information.
                String filename =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
                // The file name must match the one being loaded.
                if ((filename != null) && filename.equals(service.loadingFile)) {
                    // A cancelled or failed load leaves the current cache and loadedFile unchanged.
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("fr.lornelio.ahkamttajwid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Extract the information.
                String filename =
                        intent.getStringExtra("fr.lornelio.ahkamttajwid.extra.FILENAME");
                // The file name must match the one being loaded.
                if ((filename != null) && filename.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}
