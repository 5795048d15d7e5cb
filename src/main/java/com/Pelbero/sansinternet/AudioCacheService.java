/*
 * Keeps an in-memory map of audio cache items for the current cache file. It starts downloads
 * through FileDownloader and hands loading, saving and updates of other cache files to separate
 * services, whose results come back as local broadcasts. Clients use the AudioCacheApi methods or
 * send action intents to onStartCommand. onCreate must run first: it creates the broadcaster and
 * registers the four receivers, which update the map, the pending-download set and the counter
 * that keeps the service in the foreground. savingFilename and loadingFilename each track one save
 * and one load at a time. A static registry maps cache filenames to AudioCacheMap instances, and
 * change and save timestamps decide whether a save is due when downloads end or the service is
 * destroyed.
 */
package com.Pelbero.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that tracks cached audio files, downloads them on request and loads and saves
 * the cache map files.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Cache file that cacheMap belongs to; empty until the first switch. FileDownloaderReceiver
     * compares each broadcast's cache filename with it to decide whether a result is "mine", and
     * startDownload and cancelDownload stamp it onto downloader requests.
     */
    private String currentFilename = "";
    /**
     * File to load once the tracked save ends: when non-empty, each saver outcome (saved,
     * cancelled, error) passes it to startLoading, and a load of that name clears it.
     */
    private String pendingFilename = "";

    /**
     * Wall-clock milliseconds of the last item status change or completed load;
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver confirmed. Example: change at 1000, save starts at
     * 1200, another change at 1300, SAVED arrives; lastSaveTime becomes 1200, which is below 1300,
     * so a save is still due.
     */
    private long lastSaveTime;
    /** When the save in progress started; lastSaveTime takes it once that save is done. */
    private long saveStartTime;

    /**
     * URIs whose downloads this service started or saw reported as downloading. Created lazily,
     * and reset to null whenever it empties, so every reader goes through isPending or a null
     * check.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so registrations outlive a single service instance. Created lazily by
     * registerCacheMap; the concurrent map rejects null keys and values, which the callers' checks
     * keep out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Field initializers, including cacheMapListener, run before this body, so the first map gets
     * a non-null delete listener. Its status listener is attached later in onCreate.
     */
    public AudioCacheService() {
        super();

        cacheMap = new AudioCacheMap(cacheMapListener);
    }

    /**
     * Asks {@link AudioCacheUpdater} to mark {@code fromUri} as downloaded to {@code toPath}
     * in the cache file {@code filename}.
     */
    private static void requestSetDownloaded(@NonNull final AudioCacheService caller, @Nullable final String filename, @Nullable final String fromUri, @Nullable final String toPath, @Nullable final Intent originalIntent) {
        // All three strings must be non-empty; otherwise no update is requested and the download
        // is recorded in no other cache file.
        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            return;
        }

        // Explicit action plus explicit component, so only AudioCacheUpdater receives it.
        Intent intent = new Intent("com.Pelbero.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null, caller.getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the received downloader broadcast, including any autoplay flag and
        // pending intent. The puts below then overwrite keys with the same names.
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.Pelbero.sansinternet.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.Pelbero.sansinternet.extra.KEY", fromUri);
        intent.putExtra("com.Pelbero.sansinternet.extra.PATH", toPath);
        // On Android 8.0 and later this requires the started service to call startForeground
        // promptly.
        ContextCompat.startForegroundService(caller, intent);
    }

    /**
     * Register an {@code AudioCacheMap} to be used for a particular playlist's {@code filename}.
     * Passing a {@code null} map removes the registration.
     */
    public static void registerCacheMap(@Nullable final String filename, @Nullable final AudioCacheMap cacheMap) {
        // A null or empty filename is ignored, both for registering and for removal.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    // A null map removes the registration; removing an absent name does nothing.
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the cache map registered for {@code filename}, or {@code null} if there is none.
     * @see #registerCacheMap
     */
    @Nullable
    public static AudioCacheMap getCacheMap(@Nullable final String filename) {
        // Returns null for a null or empty name, before any registration, or when nothing is
        // registered under the name.
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }

        return result;
    }

    /**
     * Called when the active download count reaches zero and in onDestroy. It starts a save only
     * if a status change or load happened after the last confirmed save began.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Persists the flag "notfound_" + filename in the service's private preferences. loadFile
     * reads it and then never requests that file again. apply() writes asynchronously, but later
     * reads in this process already see the new value.
     */
    private static void markNotFound(final @NonNull Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts at most one save per filename: a repeat request for the file already being saved
     * returns at once. A request for a different file replaces savingFilename, so the saver
     * receiver then matches only the newer save's result.
     */
    private void startSaving(@Nullable String filename, final @Nullable AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (filename.equals(savingFilename)) {
                return;
            }

            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The saver gets only the filename, so the map is registered under that name before
            // the saver starts.
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.Pelbero.sansinternet.extra.FILENAME", filename);
            savingFilename = filename;
            // Becomes lastSaveTime only when the matching SAVED broadcast arrives.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * With no map registered for filename, it installs a fresh empty map, registers it and starts
     * an asynchronous load; the map stays empty until the loader reports back. With a registered
     * map, it adopts that map, attaches this service's listeners and, if useExisting is set,
     * passes the current map to its merge. currentFilename is updated in both cases.
     */
    private void switchCacheFile(final String filename, boolean useExisting) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            newCacheMap.deleteListener = cacheMapListener;
            newCacheMap.statusListener = itemListener;

            // useExisting is true for the first file in setCurrentFile and for load results, and
            // false when leaving an already named file, whose items were just saved under the old
            // name. A merge is skipped when the registered map is already the current one.
            if (useExisting && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * A strict comparison: equal timestamps count as saved. Both start at zero, so a new instance
     * reports no change until a status change or load stamps lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'. Null
     * gives "" and a path with no separator comes back unchanged. Example: "music/dir\\song.mp3"
     * gives "dir\\song.mp3"; "dir\\song.mp3" gives "song.mp3".
     */
    private static String lastPathSegment(String path) {
        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }

        if (index >= 0) {
            // Moves past the separator itself, so a path ending in a separator yields "".
            ++index;
            path = path.substring(index);
        }

        return path;
    }

    /**
     * Handles a load that loadFile asked for. The map registered under an older cache file becomes
     * the current map: the current map is passed to its merge, and it is re-registered under
     * currentFilename. The older file is then deleted, flagged as not found and unregistered.
     * Returns true only when a map was registered under filename; otherwise nothing changes.
     */
    private static boolean mergeAndDelete(final @NonNull AudioCacheService service, final @Nullable String filename) {
        boolean result = false;

        // Refuses the current file itself, which would otherwise delete the file that holds the
        // live data.
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            AudioCacheMap oldCacheMap = getCacheMap(filename);
            if (oldCacheMap != null) {
                if (oldCacheMap != null) {
                    oldCacheMap.deleteListener = service.cacheMapListener;
                    oldCacheMap.statusListener = service.itemListener;
                    if (oldCacheMap != service.cacheMap && service.cacheMap != null) {
                        oldCacheMap.merge(service.cacheMap);
                    }
                    service.cacheMap = oldCacheMap;
                    // Registering under the current name lets the next save write the merged data
                    // to the current cache file.
                    registerCacheMap(service.currentFilename, service.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache files live.
                File oldCacheFile = service.getFileStreamPath(filename);
                String oldCachePath = oldCacheFile.getAbsolutePath();

                if (oldCacheFile.exists()) {
                    // The deletion result is not used; the flag and unregistration below happen
                    // whether or not the file is removed.
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(final boolean deleted) {

                        }
                    }).execute(oldCachePath);
                }

                // Stops loadFile from requesting this file again now that its contents live in the
                // current map.
                markNotFound(service, filename);

                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Receives per-item deletion results from the map: success broadcasts DELETED with key and
     * path, failure broadcasts an ERROR carrying a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. Package-private, set to null in onDestroy, and null-checked by the API
     * methods below, which then fall back to no-ops or empty results.
     */
    AudioCacheMap cacheMap;

    /**
     * Attached as each active map's status listener. Every status change stamps lastChangeTime,
     * which makes a save due, then broadcasts STATUS_CHANGE with the enum name and key, and
     * finally calls the optional in-process listener.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.Pelbero.sansinternet.extra.STATUS", status.name());
                intent.putExtra("com.Pelbero.sansinternet.extra.FILE", key);

                broadcaster.sendBroadcast(intent);

                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
    };

    @Override
    public final void setItemCached(final String key, final boolean cached) {
        // The setters below silently do nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    @Override
    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final CacheItem getItem(final String key) {
        // Returns CacheItem.empty() rather than null when no map is active, so callers need no
        // null check.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(final String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        else {
            // Without a map, no key is tracked.
            return false;
        }
    }

    @Override
    public final boolean isInCache(final String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        else {
            return false;
        }
    }

    /**
     * Asks the loader to read another cache file for merging, not to switch to it. The LOADED
     * result carries MERGE_AND_DELETE and goes to mergeAndDelete. It skips files flagged not found
     * and the current file. Using startService directly leaves loadingFilename untouched, so it
     * does not disturb a load started by startLoading.
     */
    @Override
    public final void loadFile(final String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // Defaults to false for files never flagged.
                    notfound = preferences.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notfound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.Pelbero.sansinternet.extra.FILENAME", filename);
                    intent.putExtra("com.Pelbero.sansinternet.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final String getItemPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        else {
            return "";
        }
    }

    /**
     * The same file does nothing. For the first file, while currentFilename is still empty, the
     * existing map is adopted through a merge and nothing is saved. Otherwise the outgoing map is
     * saved under its old name, then the switch happens without merging. Once onDestroy has
     * cleared cacheMap, it goes straight to switchCacheFile.
     */
    @Override
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCacheFile(filename, true);
                    return;
                }

                // Keeps the outgoing map findable under its old name after cacheMap is replaced.
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            switchCacheFile(filename, false);
        }
    }

    /**
     * Always saves the current map, so a SAVE_CACHE intent naming another file writes the current
     * data under that name.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }


    /**
     * Set semantics: a URI added twice is stored once, so one removal clears it.
     */
    private void addPendingDownload(final String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * One builder, reused for every download notification. Each progress update changes its text
     * and progress, and later builds keep those values until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads keeping the service in the foreground. Every decrement clamps it at
     * zero; reaching zero stops the foreground state, and the receivers also call saveIfChanged
     * then.
     */
    private int activeDownloadCount;

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override public void onCreate() {
        super.onCreate();

        // local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android 8.0. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // set the cache map we'll use to load files
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A map left as AudioCacheMap.EMPTY is replaced too, so the setters below always work
            // on a mutable map after creation.
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // The constructor's map has only a delete listener; status changes start reaching
        // itemListener from here on.
        cacheMap.statusListener = itemListener;

        // register receiver to get FileDownloader messages
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Pelbero.sansinternet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Pelbero.sansinternet.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Pelbero.sansinternet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Pelbero.sansinternet.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
            // this process reach them.
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register receiver to get AudioCacheSaver messages
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Pelbero.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Pelbero.sansinternet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // No save is in flight when the service starts, so startSaving is not blocked by a
                // leftover name.
                savingFilename = "";
            }
        }

        // register receiver to get AudioCacheLoader messages
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Likewise clears any load in flight, so startLoading accepts the first request.
                loadingFilename = "";
            }
        }

        // register receiver to get AudioCacheUpdater messages
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Pelbero.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Pelbero.sansinternet.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Pelbero.sansinternet.AudioCache.action.START")) {

        }
        else if (action.equals("com.Pelbero.sansinternet.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");

            // A missing filename falls back to the current file; if both are empty, startSaving
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change happened after the
            // last confirmed save began.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Pelbero.sansinternet.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.Pelbero.sansinternet.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Unlike loadFile, this ignores the not-found flag and the current file; startLoading
            // skips only a load already in flight for the same name.
            startLoading(filename);
        }
        else if (action.equals("com.Pelbero.sansinternet.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.Pelbero.sansinternet.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Pelbero.sansinternet.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Pelbero.sansinternet.extra.AUTOPLAY_INTENT");
            // The result is not reported back to the sender of the intent; outcomes arrive as
            // broadcasts.
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Pelbero.sansinternet.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the item key.
            String key = intent.getStringExtra("com.Pelbero.sansinternet.extra.FROM_URI");
            deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Start a download. If {@code overwrite} is {@code false} and the {@code fromURI} is already
     * in the cache, no download occurs and an "already in cache" broadcast is sent instead.
     *
     * @param fromURI The URI to download.
     * @param overwrite A flag to specify if the file should be re-downloaded or not.
     * @param autoplay True to send {@code autoplayIntent} as soon as the download has finished.
     * @param autoplayIntent Intent that specifies what audio to play if autoplay is set to {@code true}.
     * @return {@code true} if the URI is already downloading, already in the cache, or the download
     * was started, else {@code false}.
     */
    public final boolean startDownload(@Nullable final String fromURI, boolean overwrite, boolean autoplay, @Nullable final PendingIntent autoplayIntent) {
        // return {@code true} if this file is currently downloading.
        boolean result = isPending(fromURI);
        // A URI already downloading returns true without touching the notification or the counter.
        if (result) {
            return result;
        }

        // start foreground processing
        result = false;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter goes up on every call past the pending check; a call that starts no download
        // (file already in the cache, no network) lowers it again before it returns.
        ++activeDownloadCount;
        // Called on every request that gets past the pending check, which satisfies
        // startForegroundService callers; the counter check at the end drops the foreground state
        // again if no download is now pending.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {

                String toPath = "";

                // check if file is already downloaded
                if (!overwrite && cacheMap.isCached(fromURI)) {
                    toPath = cacheMap.getPath(fromURI);

                    File file = new File(toPath);
                    if (file.exists()) {
                        // Setting READY goes through itemListener, so it also broadcasts a status
                        // change and stamps lastChangeTime.
                        cacheMap.setStatus(fromURI, CacheItem.Status.READY);

                        // broadcast an "already in cache" message
                        Intent intent = new Intent();
                        intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", fromURI);
                        intent.putExtra("com.Pelbero.sansinternet.extra.TO_PATH", toPath);

                        broadcaster.sendBroadcast(intent);
                        result = true;
                    }
                }

                if (!result) {
                    // Without network the status is left as it was and result stays false; the
                    // counter check below then releases the foreground state.
                    if (NetworkChecker.isAvailable()) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

                        // mkdirs returns false when the directory already exists; the result is
                        // not needed.
                        File cacheDir = new File(cacheMap.getDirectory());
                        cacheDir.mkdirs();

                        toPath = cacheMap.createPath(fromURI);
                        cacheMap.setPath(fromURI, toPath);

                        // The path is read back from the map, so the downloader writes exactly
                        // where the map says the file lives.
                        toPath = cacheMap.getPath(fromURI);
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", fromURI);
                        intent.putExtra("com.Pelbero.sansinternet.extra.TO_PATH", toPath);
                        intent.putExtra("com.Pelbero.sansinternet.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", autoplay);
                        // Lets the receiver tell, when the result arrives, whether the download
                        // belongs to the file that is current then; if not, the result is recorded
                        // in its own cache file through the updater.
                        intent.putExtra("com.Pelbero.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.Pelbero.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader is always sent false; the overwrite argument here only
                        // skips the cache-hit check above.
                        intent.putExtra("com.Pelbero.sansinternet.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.Pelbero.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        startService(intent);
                        // Added after the service starts and before the check below, so the
                        // counter stays raised until a downloader result lowers it.
                        addPendingDownload(fromURI);

                        result = true;
                    }
                }
            }
        }

        // Example: on a cache hit the counter goes from 0 to 1, the URI is not pending, so it
        // drops back to 0 and the foreground state stops. When a download starts, the URI is
        // pending and the counter stays at 1.
        if (!isPending(fromURI)) {
            --activeDownloadCount;
            if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Calls {@link #startDownload} without overwrite or autoplay.
     * @see #startDownload
     */
    @Override
    public final boolean downloadFile(String key) {
        // Used by AudioCacheApi callers: no re-download of cached files and no autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Asks {@link FileDownloader} to cancel the download of {@code key} if it is queued or downloading.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(key);
                // Only queued or downloading items are cancelled. The counter and pending set are
                // released when the downloader's CANCELLED broadcast arrives, not here.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.Pelbero.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", key);
                    intent.putExtra("com.Pelbero.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.Pelbero.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Delete a file from the cache. If {@code key} is {@code null} or empty, or the item is not
     * in the cache, the method returns {@code false}. Otherwise it returns {@code true}; an
     * existing file is deleted in the background.
     * @param key The {@code key} (which is the same as {@code fromURI}) of the item to delete.
     * @see CacheItem
     */
    @Override
    public final boolean deleteItem(final String key) {
        // Returns true as soon as the item is flagged cached, even when its path is empty (nothing
        // is done then) or the later delete fails. The outcome is reported through DELETED or
        // ERROR broadcasts. A missing file is simply marked uncached, with no broadcast beyond the
        // status change.
        boolean result = false;

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File trackedFile = new File(path);
                        if (trackedFile.exists()) {
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteComplete(final boolean deleted) {
                                    if (deleted) {
                                        // Runs later on completion, after the file is gone, so the
                                        // flags change only when the deletion worked.
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Convenience method to broadcast an error with an empty file extra.
     */
    final void broadcastError() {
        // broadcast the error
        Intent intent = new Intent();
        // Sends an empty FILE extra and no ERROR_MESSAGE.
        intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelbero.sansinternet.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Convenience method to specify the file that this method is reacting to, so that the {@code file}
     * parameter of the broadcast is properly set.
     * @param file The file that is the source of the error.
     */
    final void broadcastErrorFor(final String file, final String errorMessage) {
        // broadcast the error
        Intent intent = new Intent();
        intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelbero.sansinternet.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Pelbero.sansinternet.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Convenience method to broadcast that {@code filename} was loaded.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        // Sent after a load for the current file or a merge load succeeds.
        intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Pelbero.sansinternet.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Convenience method to broadcast that loading or saving {@code filename} was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        // Shared by cancelled loads and cancelled saves; the FILENAME extra is the only way to
        // tell them apart.
        intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Pelbero.sansinternet.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Convenience method to broadcast that an item was deleted, with the from-URI and
     * to-path extras set.
     */
    final void broadcastDeleted(final String fromURI, final String toPath) {
        Intent intent = new Intent();
        // Sent from deleteItem and from the map's delete listener.
        intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", fromURI);
        intent.putExtra("com.Pelbero.sansinternet.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Convenience method to broadcast that an item was downloaded, with the from-URI and
     * to-path extras set.
     */
    final void broadcastDownloaded(final String fromURI, final String toPath) {
        Intent intent = new Intent();
        // Sent for every downloader success handled by the receivers, whether or not the URI was
        // pending.
        intent.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", fromURI);
        intent.putExtra("com.Pelbero.sansinternet.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Return {@code true} if {@code fromURI} is present in the {@link #pendingDownloads} set.
     */
    final boolean isPending(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first so no result reaches the service while it shuts down.
     * Clearing savingFilename lets the final saveIfChanged start even if another save is in
     * flight; its result then reaches no receiver of this instance.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set. startSaving registers it in the static registry, which
        // outlives this instance.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaches the listeners, because the map may stay reachable through the static
            // registry after this service is gone.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Optional in-process listener that itemListener calls after each status broadcast; null means
     * none.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Handles the updater's replies to requestSetDownloaded for downloads recorded in a cache file
     * other than the current one. SAVED runs autoplay and always broadcasts DOWNLOADED. SAVED,
     * CANCELLED and ERROR all release the pending entry and one count of activeDownloadCount, but
     * only when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelbero.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.Pelbero.sansinternet.extra.PATH");

                    if (intent.getBooleanExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Pelbero.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // send() throws CanceledException when the pending intent was
                                // cancelled; autoplay is then dropped.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelled) {
                                // the autoplay target no longer accepts requests
                            }
                        }
                    }

                    // Usually false here, because FileDownloaderReceiver removes the URI from the
                    // pending set on DOWNLOADED before asking the updater.
                    if (isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }
            else if ("com.Pelbero.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.KEY");
                // No broadcast is sent for cancelled or failed updates; only the bookkeeping is
                // released.
                if (fromURI != null && fromURI.length() > 0 && isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.Pelbero.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A result counts as "mine" when its cache filename
     * equals currentFilename. A result for another file is still applied to the current map when
     * that map tracks the URI. cacheMap is not null here, because the receiver is unregistered in
     * onDestroy before cacheMap is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.AUDIO_CACHE_FILENAME");

            boolean isMine = false;
            if (filename != null && filename.equals(currentFilename)) {
                isMine = true;
            }

            if ("com.Pelbero.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isMine || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.Pelbero.sansinternet.extra.TO_PATH");
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

                        // Marks downloads started elsewhere as pending without raising
                        // activeDownloadCount; later decrements are clamped at zero.
                        addPendingDownload(fromURI);

                        Intent downloading = new Intent();
                        downloading.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", fromURI);
                        downloading.putExtra("com.Pelbero.sansinternet.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.Pelbero.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isMine || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.Pelbero.sansinternet.extra.TO_PATH");

                        // The map change goes through itemListener, which stamps lastChangeTime so
                        // the coming saveIfChanged writes the new state.
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Pelbero.sansinternet.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelled) {
                                    // the autoplay target no longer accepts requests
                                }
                            }
                        }

                        // Read before the removal below; a result for the current file counts as
                        // pending even when the URI is not in the set.
                        boolean wasPending = isMine || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        if (wasPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // record the download in its own cache file if it's not the current one
                    if (!isMine) {
                        // Runs even when the current map also tracks the URI, so the item is
                        // marked in both files. requestSetDownloaded does nothing when the
                        // broadcast carried no cache filename or path.
                        String toPath = intent.getStringExtra("com.Pelbero.sansinternet.extra.TO_PATH");
                        requestSetDownloaded(AudioCacheService.this, filename, fromURI, toPath, intent);
                    }
                }
            }

            if ("com.Pelbero.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isMine || cacheMap.contains(fromURI)) {
                        // Byte counts arrive as longs and are cast to int for the notification's
                        // progress bar.
                        long totalBytes = 0;
                        long progressBytes = intent.getLongExtra("com.Pelbero.sansinternet.extra.PROGRESS_BYTES", 0);
                        totalBytes = intent.getLongExtra("com.Pelbero.sansinternet.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.Pelbero.sansinternet.extra.TO_PATH");
                        // Only the target file's name, taken from the last path segment, is shown
                        // in the notification.
                        String file = "";
                        if (toPath != null) {
                            file = lastPathSegment(toPath);
                        }

                        // set the notification progress
                        final Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reusing the foreground notification id replaces the notification shown
                        // by startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.Pelbero.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isMine || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

                        // Only downloads still counted release a count, so a cancellation for an
                        // untracked URI does not lower activeDownloadCount.
                        if (isMine || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.Pelbero.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.Pelbero.sansinternet.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isMine || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

                        // A non-empty downloader message is forwarded in the FILE extra; otherwise
                        // broadcastError sends an empty FILE.
                        String message = intent.getStringExtra("com.Pelbero.sansinternet.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.Pelbero.sansinternet.extra.FILE", message);
                            broadcaster.sendBroadcast(error);
                        }
                        else {
                            broadcastError();
                        }

                        // Same release rule as for cancellations: only counted downloads lower
                        // activeDownloadCount.
                        if (isMine || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers are non-null exactly while they are registered; onCreate and onDestroy test these
     * fields to register and unregister each one once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * File whose save result is awaited; "" means none. It is null until onCreate sets it.
     */
    private String savingFilename;

    /**
     * File whose load result is awaited; "" means none. It is null until onCreate sets it.
     */
    private String loadingFilename;

    /**
     * Results with MERGE_AND_DELETE come from loadFile and go to mergeAndDelete. Other LOADED
     * results are accepted for the current file or the tracked load and switch to that file's map.
     * Cancellations and errors are reported only for the tracked load, and merge-load errors stay
     * silent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads ignore loadingFilename, so they run beside a normal load.
                    if (intent.getBooleanExtra("com.Pelbero.sansinternet.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(AudioCacheService.this, filename)) {
                            // Only a merge that happened counts as a change, making the merged
                            // data due for saving.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // Passing true merges the current map into the registered one when they
                        // differ. When the fresh map that switchCacheFile registered is still the
                        // current one, no merge happens.
                        switchCacheFile(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // A load counts as a change, so the next saveIfChanged writes the loaded
                        // and merged state.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");
                // A cancellation for any other file is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");

                // A missing file in a merge load is flagged so loadFile never requests it again;
                // nothing is broadcast.
                if (intent.getBooleanExtra("com.Pelbero.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.Pelbero.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");

                // Failed merge loads are dropped without a broadcast; only the tracked normal load
                // reports an error.
                if (!intent.getBooleanExtra("com.Pelbero.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Skips a load already in flight for the same name. A different name replaces loadingFilename,
     * so the earlier load's result is then accepted only if its file is current.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) {
                return;
            }

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.Pelbero.sansinternet.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // A load that starts here satisfies any deferred request for the same file.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Each outcome of the tracked save (saved, cancelled or error) clears savingFilename and then
     * starts any deferred load in pendingFilename. Results for other files are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelbero.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");
                // Only the save this service is waiting for is accepted, which keeps lastSaveTime
                // tied to saveStartTime.
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the cache clean as of the save's start; changes made while the save ran
                    // stay due for the next save.
                    lastSaveTime = saveStartTime;

                    Intent saved = new Intent();
                    saved.setAction("com.Pelbero.sansinternet.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);

                    saved.putExtra("com.Pelbero.sansinternet.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved);

                    savingFilename = "";

                    // The deferred load starts only after the save finished, so the file is not
                    // read while it is being written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.Pelbero.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.Pelbero.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Pelbero.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The error broadcast names no file.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LocalBroadcastManager created in onCreate. Every broadcast sent and received here goes
     * through it, so all of them stay inside this process.
     */
    LocalBroadcastManager broadcaster;
}
