package com.Pelbero.sansinternet;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by source URI. The main thread, the cache services'
 * worker threads and the screens' sync tasks all use it, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes a tracked file itself.
     */
    interface DeleteListener {
        void onItemDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The item for key, created if the key is not tracked yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The tracked item, or an empty one for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Full path of the item's file, or "" if it has none. A bare file name (an item's fileName)
     * is resolved in the directory too.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : (key != null && key.indexOf('/') < 0 ? key : "");
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Only the file name is kept, as the files live in {@link #getDirectory()}.
     */
    synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    String getDirectory() {
        return new File(NetworkChecker.appContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in the directory named after the URI's last segment, with a hash of the URI in front
     * so that different URIs never share a file.
     */
    String createPath(String fromURI) {
        String segment = Uri.parse(fromURI).getLastPathSegment();
        String name = Integer.toHexString(fromURI.hashCode()) + "-" + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds the entries of other. On a key both have, other's item is taken only if it is cached
     * and this one's is not. Listeners are not told.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (entry.getValue().downloaded && !mine.downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads a cache file from the app's files directory.
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.fileName = entry.getString("fileName");
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /**
     * Writes the map to a cache file in the app's files directory.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("progress", item.progress));
            }
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
