package fr.lornelio.ahkamttajwid;

/**
 * Told by the cache map when the status of an entry changes.
 */
public interface AudioCacheListener {
    /**
     * @param fromUri the Uri of the entry.
     * @param status  its new status.
     */
    void onStatusChanged(String fromUri, CacheStatus status);
}
