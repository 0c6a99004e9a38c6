/*
 * A plain mutable holder whose package fields AudioCacheMap reads and writes under its lock; only
 * status and cached have public getters.
 */
package fr.lornelio.ahkamttajwid;

/**
 * One track's cache entry: whether its file is cached, its status, the path of its file, the
 * playback progress and the index given with the last setItemStatus.
 */
public class CacheItem {
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    /**
     * Starts as "" rather than null.
     */
    String path = "";
    int progress;
    int index;

    /**
     * @return a new entry with nothing cached and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }
}
