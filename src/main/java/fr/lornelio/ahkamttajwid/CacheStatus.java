/*
 * Saved and parcelled by constant name, so renaming a constant breaks reading older caches.
 */
package fr.lornelio.ahkamttajwid;

/**
 * State of a track's cache entry, from download to playback.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY,
    PLAYING,
    PAUSED,
    STOPPED,
    STREAMING
}
