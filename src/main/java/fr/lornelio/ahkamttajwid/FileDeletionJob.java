/*
 * Holds the service, track URI and path for one deletion: run deletes a file off the main thread,
 * then done applies the outcome to the service on the main thread.
 */
package fr.lornelio.ahkamttajwid;

import java.io.File;

/**
 * Deletes a cached file (in the background), then resets the track's cache entry and broadcasts
 * DELETED (on the main thread). A file that could not be deleted is reported as an error.
 */
final class FileDeletionJob {
    final AudioCacheService service;
    final String fromUri;
    final String path;

    FileDeletionJob(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    /**
     * Background part: delete the file.
     *
     * @return whether the file is gone.
     */
    boolean run(String file) {
        return new File(file).delete();
    }

    /**
     * Main-thread part: report the result.
     */
    void done(boolean deleted) {
        // On success the track's flag is cleared and its status set back to READY before DELETED
        // goes out, so listeners already see the reset entry.
        if (deleted) {
            // Same reset as when deleteCachedFile finds the file already gone.
            service.setFlag(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            service.broadcastFileError(path);
        }
    }
}
