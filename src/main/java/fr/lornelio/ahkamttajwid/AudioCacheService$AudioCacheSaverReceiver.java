package fr.lornelio.ahkamttajwid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listen to AudioCacheSaver broadcasts. Once the save operation is over,
 * start loading the pending cache file if there is one.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Create an instance of this object.
     *
     * @param service the service responding to the broadcast.
     */
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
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
