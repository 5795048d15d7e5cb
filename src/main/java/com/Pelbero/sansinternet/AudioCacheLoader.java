package com.Pelbero.sansinternet;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the map registered under its name, registering a new map if there is
 * none, and replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");
        String result = "LOADED";
        try {
            // The file is read before the registry is consulted, so a failed read leaves any
            // registered map untouched.
            AudioCacheMap loaded = AudioCacheMap.read(this, filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // An already registered map is merged into, not replaced, so items set before the load
            // are kept.
            if (map == null) {
                AudioCacheService.registerCacheMap(filename, loaded);
            } else {
                map.merge(loaded);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        AudioCacheSaver.reply(this, "AudioCacheLoader", result, intent);
    }
}
