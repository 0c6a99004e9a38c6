/*
 * Keeps each track's cache state as CacheItem entries in one HashMap guarded by the object's lock.
 * Setters and most getters go through entry(), so they create the entry on first use, while the
 * folder and path helpers depend only on the Uri and the static files directory. Status changes
 * reach the single listener from inside setStatus. writeToParcel and CREATOR must handle the same
 * fields in the same order.
 */
package fr.lornelio.ahkamttajwid;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a map from a track's Uri to its cache entry. An entry is created the first
 * time its Uri is read or written; the listener is told when an entry's status changes. The map
 * travels as a Parcelable to the saver and back from the loader (the listener does not).
 * Its methods are synchronized, since the cache refresh tasks use it from a background thread.
 */
public class AudioCacheMap implements AudioCacheApi, Parcelable {
    /**
     * Shared placeholder the service replaces by a new map in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The app's files directory, set by AudioCacheService.onCreate.
     */
    private static File filesDir;

    private final Map<String, CacheItem> items = new HashMap<>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    static void setFilesDir(File dir) {
        filesDir = dir;
    }

    /**
     * @return the entry of the Uri, created if it has none.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        return entry(fromUri);
    }

    @Override
    public synchronized boolean isInCache(String fromUri) {
        // This is the only entry query that skips entry(), so it stays false until some getter or
        // setter has touched the Uri; a prior isCached or getStatus call makes it true.
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return entry(fromUri).cached;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        return entry(fromUri).path;
    }

    /**
     * @return the last path segment of the Uri, or the Uri itself when it has none.
     */
    @Override
    public String getDisplayName(String fromUri) {
        // Reads only its argument and no map state, so it takes no lock.
        String name = Uri.parse(fromUri).getLastPathSegment();
        return (name != null) ? name : fromUri;
    }

    @Override
    public synchronized CacheStatus getStatus(String fromUri) {
        return entry(fromUri).status;
    }

    @Override
    public String getCacheFolder() {
        // Until setFilesDir has run, filesDir is null, and new File(null, "audio_cache") yields
        // the relative path "audio_cache".
        return new File(filesDir, "audio_cache").getPath();
    }

    /**
     * @return a path in the cache folder named after the Uri (a name-based UUID), so each Uri
     * always gets the same file.
     */
    @Override
    public String getTempPath(String fromUri) {
        // Name-based UUIDs hash the UTF-8 bytes of the Uri, so the same Uri always maps to the
        // same file name and two different Uris almost never share one.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheFolder(), name).getPath();
    }

    @Override
    public synchronized void setProgress(String fromUri, int value) {
        entry(fromUri).progress = value;
    }

    @Override
    public synchronized void setItemStatus(String fromUri, int index, CacheStatus status) {
        // The index is stored even when the status is unchanged, in which case no notification
        // follows.
        entry(fromUri).index = index;
        setStatus(fromUri, status);
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheStatus status) {
        CacheItem item = entry(fromUri);
        // Writing the status the entry already has does nothing, so repeated setStatus(uri,
        // DOWNLOADING) calls notify the listener once. The listener runs while this object's lock
        // is held.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    @Override
    public synchronized void setFlag(String fromUri, boolean value) {
        entry(fromUri).cached = value;
    }

    @Override
    public synchronized void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first so createFromParcel knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeInt(item.cached ? 1 : 0);
            // The status travels by name and is rebuilt with valueOf, so renaming a CacheStatus
            // constant makes saved caches unreadable.
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.index);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size, so a size of 0 gives an empty map; the new map
            // has no listener until setListener is called.
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                item.cached = (in.readInt() != 0);
                item.status = CacheStatus.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.index = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
