package fr.lornelio.ahkamttajwid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listen to AudioCacheLoader broadcasts. When the cache has been loaded,
 * replace the current cache with the one received and notify listeners.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Create an instance of this object.
     *
     * @param service the service responding to the broadcast.
     */
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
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
