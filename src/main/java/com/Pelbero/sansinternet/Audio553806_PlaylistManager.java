/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: a
 * load goes through loadPlaylist, and a save goes through savePlaylist. An expand adds tracks from
 * string-array resources to the current playlist. The loaded or expanded playlist is kept in a
 * static field that other classes reach through getCurrentPlaylist and setCurrentPlaylist, so an
 * expand or save works on whatever an earlier load or expand left there. Every status change is
 * written to SharedPreferences, so getStatus and the is* helpers can read it from any context. A
 * CANCEL intent is caught in onStartCommand on the main thread, marks the running loader or
 * expander as cancelled, and stops the service.
 */
package com.Pelbero.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Pelbero.sansinternet.Playlist.PlaylistExpander;
import com.Pelbero.sansinternet.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553806_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio553806_PlaylistManager() {
        super("Audio553806_PlaylistManager");
    }

    /**
     * Shared by actions and broadcasts; getActionPrefix exposes it so receivers can match on it.
     */
    private static final String ACTION_PREFIX =
            "com.Pelbero.sansinternet.Audio553806" +
            ".PlaylistManager.";
    private static final String PREF_NAME =
            "com.Pelbero.sansinternet.Audio553806.PlaylistManager";
    // extras use a prefix without the "Audio553806" part
    private static final String EXTRA_PREFIX =
            "com.Pelbero.sansinternet.PlaylistManager.";

    /**
     * These are sent only through LocalBroadcastManager, so a receiver must register with it and
     * not with a Context.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
                    "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
                    "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
                    "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = ACTION_PREFIX +
                    "broadcast.ERROR";

    /**
     * Private, so an intent for these actions can only be built inside this class;
     * createLoadIntent is the only builder here.
     */
    private static final String
            ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD",
            ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE",
            ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND",
            ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * EXTRA_STATUS carries status.name() on the error and not-loaded broadcasts.
     */
    private static final String
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
                    "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
                    "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Assigned in onCreate, which must run before any broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance for as long as the process lives and is shared
     * with every caller of the accessors below.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default that
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context cxt, String filename) {
        Intent in = new Intent(ACTION_LOAD, null,
                cxt, Audio553806_PlaylistManager.class);
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return in;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored string must be a constant
     * name, as setStatus writes it; otherwise valueOf throws IllegalArgumentException.
     */
    static PlaylistManagerStatus
    getStatus(ContextWrapper cw) {
        PlaylistManagerStatus ret =
                PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistManagerStatus.valueOf(prefs.
                        getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }

        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * The status is persisted, so these report the last status written. It stays LOADING or
     * EXPANDING if the process ends before a final status is set.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = getStatus(cw);
        return status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistManagerStatus
            status = PlaylistManagerStatus.UNKNOWN;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so it lasts for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader holds the playlist being written, so it is left alone. In any other
     * status a running or pending load is marked cancelled. The expander is cancelled in every
     * status.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()
                        || loader.isPending()) {
                    loader.cancelMode =
                            PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an empty or missing name moves the status from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day is treated as stale and not read.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load because a CANCEL can arrive on the main thread while the
                // load runs. The expander test also catches an expander left cancelled by an
                // earlier expand.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced before the broadcast, so a receiver that calls
                // getCurrentPlaylist sees the new playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        in.putExtra(EXTRA_FILENAME, filename);
                        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(in);
                    }
                } else {
                    // EXTRA_STATUS tells why: STALE, NOT_FOUND, ERROR_LOADING, or FRESH when the
                    // loader's load returned null.
                    Intent in = new Intent();
                    in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);

                    in.putExtra(EXTRA_STATUS, status.name());
                    in.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(in);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // An expand needs a current playlist, from a load or setCurrentPlaylist, before it
                // runs.
                Playlist playlist, preExpanded = currentPlaylist;

                if (preExpanded == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String preExpandedId = preExpanded.id;
                String[] files, titles, descriptions, trackTypes;
                Resources resources;

                // Each of these ids is passed unchecked to getStringArray, so every extra must
                // name a string-array resource.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean shouldSave = false;

                // A null filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                if (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    shouldSave = true;
                }

                // This handles a cancel that was already requested before the expansion starts.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpanded.id);
                    return;
                } else if (preExpanded != null &&
                        (resources = getResources()) != null &&
                        (expander = new PlaylistExpander(preExpanded.id,
                                preExpanded.title)) != null) {
                    files = resources.getStringArray(filesId);
                    titles = resources.getStringArray(titlesId);
                    descriptions = resources.getStringArray(descriptionsId);
                    trackTypes = resources.getStringArray(trackTypesId);

                    // These fields come from the playlist before expansion, so the expanded
                    // playlist keeps its owner, position, modes and tracks.
                    expander.ownerClassName = preExpanded.ownerClassName;
                    expander.position = preExpanded.position;
                    expander.repeatMode = preExpanded.repeatMode;
                    expander.shuffleMode = preExpanded.shuffleMode;
                    expander.tracks = preExpanded.tracks;

                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                    playlist = null;
                }

                // The expander is non-null after the branch above whenever a playlist was built.
                // This catches a cancel that arrived during addTracks or build.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService is told before the broadcast and before any save.
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(in);
                        }

                        // The save sets SAVING and then SAVED or ERROR_SAVING, so the last stored
                        // status is no longer EXPANDED.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpandedId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpandedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the work in
     * progress at once instead of waiting behind it. The CANCEL intent still passes to super and
     * later reaches onHandleIntent, where it does nothing. stopSelf leads to onDestroy, which
     * repeats the cancel checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist ret = null;

        // Stored in the field so that onStartCommand and onDestroy can cancel this load.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening is not counted in the
                // lapse. Example: with a one-day max age (86,400,000 ms), a file modified 25 hours
                // ago gives a lapse of 90,000,000 ms and is STALE.
                long now = System.currentTimeMillis();

                loader.open(this, fileName);

                if (!loader.isCancelled() &&
                        !loader.isFailed()) {

                    long timeLapsed = now - loader.lastModified;

                    // A max age of 0 or less means any age is accepted. A negative lapse, where
                    // the file's lastModified lies after now, counts as stale.
                    if (maxAgeMillis <= 0 ||
                            (timeLapsed >= 0 &&
                                    timeLapsed <= maxAgeMillis)) {
                        // FRESH is set and AudioService is notified even if load returns null.
                        ret = loader.load(this);

                        setStatus(PlaylistManagerStatus.FRESH);

                        AudioService.playlistLoaded(ret);
                    } else {

                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null ||
                fileName == null ||
                "".equals(fileName)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);

            // This replaces the loader field, so a later onDestroy or CANCEL sees the save loader.
            // onDestroy skips it only while the status is SAVING.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent in = new Intent();
                    in.setAction(BROADCAST_PLAYLIST_SAVED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);

                    in.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(in);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field and the stored preference are written together, so the service's own broadcasts
     * and getStatus agree.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());

                // commit writes synchronously, so the status is stored before the broadcast that
                // follows and a receiver calling getStatus reads it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the field, so setStatus must be called before this to report the
     * right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);

        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(in);
    }

}
