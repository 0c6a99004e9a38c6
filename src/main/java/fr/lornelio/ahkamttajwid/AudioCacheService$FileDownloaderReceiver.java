package fr.lornelio.ahkamttajwid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listen to "downloading" "errors", "cancelled" and "downloaded" broadcasts.
 * Update the corresponding status in the cache, and pass new information along
 * to the parent application.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Create an instance of this object.
     *
     * @param service the service responding to the broadcast.
     */
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
