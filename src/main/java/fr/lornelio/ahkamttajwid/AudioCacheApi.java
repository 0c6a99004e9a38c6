/*
 * Every method is keyed by the track's Uri string; AudioCacheMap implements it with its
 * synchronized map, and AudioCacheListener receives the status changes it reports.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Access to the audio cache entries, keyed by the track's Uri; shared by the cache service and
 * its map.
 */
public interface AudioCacheApi {
    CacheItem getItem(String fromUri);

    /** @return whether the Uri has an entry. */
    boolean isInCache(String fromUri);

    /** @return whether the entry's file is flagged as cached. */
    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getDisplayName(String fromUri);

    CacheStatus getStatus(String fromUri);

    /** @return the folder holding the cached files. */
    String getCacheFolder();

    /** @return the path the Uri's file is downloaded to. */
    String getTempPath(String fromUri);

    void setProgress(String fromUri, int value);

    /**
     * Stores the index together with the status; AudioCacheMap writes the index first, so a
     * listener told of the change already sees the new index.
     */
    void setItemStatus(String fromUri, int index, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setPath(String fromUri, String path);

    void setFlag(String fromUri, boolean value);

    void setListener(AudioCacheListener listener);
}
