package com.Pelbero.sansinternet;

/**
 * What a bound client may ask of the audio cache. Keys are the items' source URIs.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of an item in the cache map.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this on the thread that set the status, after releasing the map's
         * lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /** Sets whether the item's file is in the cache. */
    void setItemCached(String key, boolean cached);

    void setItemStatus(String key, CacheItem.Status status);

    /** Sets the item's playback resume position. */
    void setItemProgress(String key, int progress);

    CacheItem getItem(String key);

    /** True if the map has an entry for the key, cached or not. */
    boolean isTracked(String key);

    /** True if the item's file is in the cache. */
    boolean isInCache(String key);

    /** Merges another (older) cache file into the current one and deletes it. */
    void loadFile(String filename);

    /** Full path of the item's file, or "" if there is none. */
    String getItemPath(String key);

    /** Makes {@code filename} the cache file the map is saved to and loaded from. */
    void setCurrentFile(String filename);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);
}
