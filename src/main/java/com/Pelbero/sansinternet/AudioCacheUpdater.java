package com.Pelbero.sansinternet;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the cache service's current one: marks KEY
 * as downloaded to PATH in that file's map, saves the file and replies SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Pelbero.sansinternet.extra.KEY");
        // The registered map is used when the cache service holds one for this file; otherwise the
        // file is read from storage.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
        } catch (FileNotFoundException e) {
            // A missing file starts an empty map, so the first recorded download creates the file.
            map = new AudioCacheMap(null);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // An unreadable or malformed file is not overwritten, and the reply stays ERROR.
            map = null;
        }
        if (map != null) {
            map.setPath(key, intent.getStringExtra("com.Pelbero.sansinternet.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            result = save(map, filename);
        }
        reply(result, intent);
    }
}
