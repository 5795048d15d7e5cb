package com.Pelbero.sansinternet;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote audio file and its cached copy.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Items start as NONE and not downloaded.
     */
    public Status status = Status.NONE;
    /** Name of the cached file inside the map's directory; "" until a path is set. */
    public String fileName = "";
    /** True while the file is in the cache. */
    public boolean downloaded;
    /** Playback resume position. */
    public int progress;

    /**
     * A fresh item that is not in any map.
     */
    static CacheItem empty() {
        // Each call builds a new object, so a caller's changes never reach another item.
        return new CacheItem();
    }
}
