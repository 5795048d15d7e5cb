package com.Pelbero.sansinternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under the request's file name to that file and replies SAVED,
 * CANCELLED (no map registered) or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /** Not an R id, so it never equals the cache service's download notification. */
    private static final int NOTIFICATION_ID = 1001;

    private final String name;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass reply under its own service name, which becomes part of the broadcast
     * action.
     */
    protected AudioCacheSaver(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService requires this soon after start from API 26; the channel is the
        // cache service's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, new Notification.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request whose file name has no registered map writes nothing and replies CANCELLED.
        String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        reply(map == null ? "CANCELLED" : save(map, filename), intent);
    }

    /**
     * Writes map to filename and gives the reply's name: SAVED or ERROR.
     */
    String save(AudioCacheMap map, String filename) {
        try {
            map.write(this, filename);
            return "SAVED";
        } catch (IOException | JSONException e) {
            return "ERROR";
        }
    }

    void reply(String result, Intent request) {
        reply(this, name, result, request);
    }

    /**
     * Broadcasts the result of the service called name with the request's extras; the cache
     * loader and the file downloader reply this way too.
     */
    static void reply(Context context, String name, String result, Intent request) {
        // For example, the name "AudioCacheSaver" with the result "SAVED" gives the action
        // "com.Pelbero.sansinternet.AudioCacheSaver.broadcast.SAVED".
        Intent reply = new Intent("com.Pelbero.sansinternet." + name + ".broadcast." + result);
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category of an
        // intent has to be in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, so a receiver can tell which request this answers.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
