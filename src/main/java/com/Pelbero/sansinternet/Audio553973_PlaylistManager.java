/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued request at a time, and reports each outcome with local broadcasts. onHandleIntent picks a
 * path by intent action: loadPlaylist, an inline expansion that appends resource-array tracks to
 * the current playlist, or savePlaylist. Each step records a PlaylistManagerStatus through
 * setStatus, which also writes it to private shared preferences, so static helpers such as
 * isLoadingOrExpanding can query it from other components. The static currentPlaylist is shared
 * state: a successful load or expansion replaces it, and expansion and saving read it. Cancel
 * requests skip the queue through onStartCommand and set flags that the worker checks after
 * loading or expanding.
 */
package com.Pelbero.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads and saves playlists and expands them if needed.
 */
public class Audio553973_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    private static final String PREFIX = "com.Pelbero.sansinternet.";
    private static final String PLAYLIST_MANAGER = "Audio553973.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status; setStatus writes it and
     * readStatus reads it, so both must use this same name.
     */
    private static final String PREFS_NAME = PREFIX + "Audio553973.PlaylistManager";
    private static final String ACTION_PREFIX = PREFIX + PLAYLIST_MANAGER + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + PLAYLIST_MANAGER + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Key of the status entry inside that preferences file; its value is a PlaylistManagerStatus
     * constant name.
     */
    public static final String STATUS = "STATUS";

    /**
     * Broadcast actions sent through the local broadcast manager; every broadcast also carries
     * CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";

    // Each action can have arguments

    // Arguments common to all actions
    private static final String EXTRA_PREFIX = "com.Pelbero.sansinternet.PlaylistManager.extra.";

    /**
     * Relative path of the playlist JSON file.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * If positive, a playlist file older than this is treated as stale and not loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Arguments of ACTION_EXPAND
    /**
     * Playlist JSON file is saved when expansion completes.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of four string arrays that the expander reads side by side; each defaults to 0
     * when the intent lacks the extra.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // Arguments of broadcasts
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries the status enum name in PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a cancel request; once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * its name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio553973_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio553973_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist JSON file.
     * Upon completion of loading or if there's an error, a broadcast may be received.
     * @param context Context used to start the service
     * @param filename Relative path of the playlist JSON file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service with the load action.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio553973_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which needs 0 < maxAge; the
        // one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist JSON file.
     *
     * @param filename Relative path of the playlist JSON file
     * @param maxAge If positive, a file older than this is treated as stale and not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistManagerStatus statusToSet = null;
        // Kept in a field so onStartCommand and onDestroy can reach the running loader and cancel
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time taken before opening, so the file's age is measured from when the load
                // started.
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled()) {
                    // A cancelled open returns null without changing the status, so it stays
                    // LOADING. The caller then reports it as cancelled.
                    return playlist;
                } else if (loader.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: start 1,000,000 and lastModified 400,000 give age 600,000, fresh under
                // a one-day maxAge of 86,400,000; a negative age, meaning a modification time in
                // the future, also counts as stale.
                long age = start - loader.lastModified;
                if ((0 < maxAge) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return playlist;
                }
                // FRESH is set and AudioService is told before the caller broadcasts, so receivers
                // see FRESH as the stored status.
                playlist = loader.load(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                statusToSet = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistManagerStatus.ERROR_LOADING;
            }
            // Only the catch branches set statusToSet, so a successful or early-returning load
            // leaves the status it already set.
            if (null != statusToSet) {
                setStatus(statusToSet);
            }
        }
        return playlist;
    }

    // Reads the last status stored in the shared preferences.
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the preferences file or the key is absent.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(STATUS)) {
            String statusName = prefs.getString(
                    STATUS, PlaylistManagerStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistManagerStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * This is the common prefix of all action and broadcast names, for example
     * "com.Pelbero.sansinternet.Audio553973.PlaylistManager.".
     */
    public static String getPrefix() {
        return PREFIX + PLAYLIST_MANAGER;
    }

    /**
     * Replaces the shared playlist; the next expand or save request works on whatever is set here.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast.
        if (!((null != playlist) && (null != filename) && !"".equals(filename))) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        {
            // While the status is SAVING, onDestroy leaves the loader running instead of
            // cancelling it.
            setStatus(PlaylistManagerStatus.SAVING);
            // A loader built around the playlist to be written; it replaces the loader field, so a
            // later cancel targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Write the playlist file
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    // On success PLAYLIST_SAVED carries only the filename, and the method returns
                    // before the error path.
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the volatile field and the preferences together; commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences playlistManagerPrefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (null != playlistManagerPrefs) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (null != editor) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which failure happened; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work without a service instance; a status
     * such as EXPANDED stays stored after the service stops, until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistManagerStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (PlaylistManagerStatus.LOADING == status) || (PlaylistManagerStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (PlaylistManagerStatus.SAVING == status) || (PlaylistManagerStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the local manager, so only receivers in this app process get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled on destroy unless it is saving; an active
        // expander is always cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if ((null != loader) && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do for a null intent.
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so each failure below overwrites it.
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the caller gave no max age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            {
                // After loading, the cancel flag, a cancelled loader or a cancelled expander all
                // turn the result into CANCELLED_LOADING with an error broadcast, even if a
                // playlist was read.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // If the load was cancelled, neither broadcast it nor set the playlist as new.
                if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != loadedPlaylist) {
                    if (null != loadedPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        // Broadcast the loaded playlist's id
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING (a failed open too).
                    // EXTRA_STATUS tells receivers which of these occurred.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Current playlist is the one being expanded.
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Reads the shared playlist once, so a concurrent setCurrentPlaylist does not change
            // which playlist this request expands.
            Playlist playlistToExpand = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (null != playlistToExpand) {
                String playlistId = playlistToExpand.id;
                final int filesArrayResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                {
                    // A cancel that arrived before expansion started stops here with the playlist
                    // id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id
                        );
                        return;
                    } else {
                        if (null != playlistToExpand) {
                            Resources res = getResources();
                            if (null != res) {
                                this.expander = new Playlist.PlaylistExpander(
                                        playlistToExpand.id,
                                        playlistToExpand.title);
                                if (null != expander) {
                                    String[] fileNames = res.getStringArray(filesArrayResId);
                                    String[] titles = res.getStringArray(titlesArrayResId);
                                    String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                    String[] trackTypesNames = res.getStringArray(trackTypesArrayResId);
                                    // The expander starts from the current playlist's owner, position,
                                    // repeat, shuffle and existing tracks, so addTracks() extends
                                    // that playlist rather than building a new one.
                                    expander.ownerClassName = playlistToExpand.ownerClassName;
                                    expander.position = playlistToExpand.position;
                                    expander.repeatMode = playlistToExpand.repeatMode;
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expander.tracks = playlistToExpand.tracks;
                                    expandedPlaylist = expander
                                        .addTracks(fileNames, titles, descriptions, trackTypesNames)
                                        .build();
                                }
                            }
                        }
                    }
                    // Catches a cancel issued through onStartCommand or onDestroy while addTracks
                    // was running.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // expandedPlaylist is null if expanding failed.
                    if (null != expandedPlaylist) {
                        // Order on success: EXPANDED status, AudioService notified, shared
                        // playlist replaced, PLAYLIST_EXPANDED broadcast, then the optional save.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED
                        // follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saving always writes the shared current playlist; the intent supplies only the
            // filename.
            setStatus(PlaylistManagerStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches a busy worker at once
        // instead of waiting in the queue; the intent is still queued by super, where
        // onHandleIntent ignores it.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels whatever is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
