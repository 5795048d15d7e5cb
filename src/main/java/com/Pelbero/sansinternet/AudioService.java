/*
 * Runs one MediaPlayer at a time for the track the held playlist points at. onStartCommand turns
 * each action into a call to play(), a resume, a pause or stop(). play() releases any old player,
 * picks an asset file, a cached copy or the URI itself, and prepares asynchronously; onPrepared
 * starts it, onCompletion asks the playlist for the next track, and onError re-prepares failed
 * network tracks a few times. Every state change goes through setState, which copies it into the
 * playlist, broadcasts it, drives the once-a-second position loop and switches the foreground
 * notification. Playlist managers' worker threads reach the running instance through the static
 * hand-off methods, which post to the main thread.
 */
package com.Pelbero.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with MediaPlayer. Screens bind it to read its state and start
 * it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports back by local broadcast
 * and stays in the foreground with a media notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Pelbero.sansinternet.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 553973;
    /** Network tracks that fail are prepared again this many times before giving up. */
    private static final int MAX_RETRIES = 3;

    /** The running service, touched on the main thread only. */
    private static AudioService instance;

    /** Automatic retries of the current network track; reset when the playlist moves on at a track's end and on each hand-off. */
    public int retryCount;

    /**
     * Set by a PLAY that must wait for its playlist to load, or from outside; playlistLoaded only
     * starts playback while it is true.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer, so a player that is still preparing
     * or already released is never queried.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Taken from each PLAY request and sent back with every state broadcast.
     */
    private int playerType;
    /**
     * Id of the playlist a PLAY request is waiting for; null when nothing is pending.
     */
    private String pendingPlaylistId;
    /**
     * Track to play once the pending playlist arrives; -1 means its current track, else the first.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 1000 ms only while Playing, so it ends by itself on any other state;
     * setState removes it before posting, so only one loop runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by a playlist manager's worker thread once it has loaded a playlist. The play
     * request that had to load its playlist first goes on when this is that playlist.
     */
    static void playlistLoaded(final Playlist loaded) {
        // Posted to the main thread because instance and the pending fields are only touched
        // there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist that arrives after another PLAY has replaced the pending id, or after
                // autoPlay was turned off, is ignored.
                if (service != null && loaded != null && service.autoPlay && TextUtils.equals(loaded.id, service.pendingPlaylistId)) {
                    // Cleared first so a second load of the same playlist does not restart
                    // playback.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread with the playlist its expansion built. A
     * stopped service that holds the same playlist takes it; a playing one gets it from the screen.
     */
    static void playlistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service swaps its playlist, so the track being played or paused
                // keeps its index.
                if (service != null && service.state == State.Stopped && expanded != null && expanded.isSamePlaylist(service.playlist))
                    service.playlist = expanded;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        // Cleared only if no newer instance has registered since.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // -1 asks play() for the current track, or the first when there is none.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is needed only when the request names a playlist with a load intent and the
            // service holds no playlist or a different one.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to another playlist: have its manager load it, and play the
                // track when playlistLoaded() hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else if (state == State.Paused && playlist != null
                    && AudioItem.areSame(currentItem, playlist.getItem(index == -1 ? playlist.getCurrentIndex() : index))) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing or Paused does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next() and previous() give false when the playlist cannot move, and then the playing
            // track goes on.
            if (playlist != null && playlist.next(Playlist.PlaylistTrigger.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Hands over the playlist to play; playback starts only with PLAY. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether the service may start a track by itself, as a pending play request does. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing a track from the network rather than from the app. */
    public boolean isStreaming() {
        // Any non-asset track counts, a remote file played from its cached copy included.
        return state == State.Playing && currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // A stopped service shows the no-track text even if it still remembers its last item.
        return currentItem != null && state != State.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    public int getDuration() {
        // -1 until prepared, also while Preparing.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared)
            player.seekTo(ms);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /** Starts the track at index, or the current one (else the first) for -1. */
    private void play(int index) {
        // Released first so an old player never keeps playing or calls back next to the new one.
        releasePlayer();
        if (playlist != null && index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Covers having no playlist and an index the playlist has no item for; stop() also ends
        // the service.
        if (item == null) {
            currentItem = null;
            stop();
            broadcastError(getString(R.string.no_current_track));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder when it has one; e.g. folder "tracks" and
                // uri "a.mp3" give "tracks/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A remote file the cache holds plays from its cached copy.
                File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
                // The path is built with the same naming as any cache map's createPath, so a
                // downloaded file is found without looking up a map; only REMOTE items use it,
                // while live streams and podcasts always play from their URI.
                player.setDataSource(item.isRemote() && cached.exists() ? cached.getPath() : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // Preparing is reported before prepareAsync, so screens see Preparing and then the Playing
        // that onPrepared sets.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // The service ends once no client is bound.
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared before release so getters stop using the player at once.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.PlaylistTrigger.TRACK_END)) {
            // Only a normal move to the next track clears retries; NEXT and PREVIOUS leave the
            // count as it is.
            retryCount = 0;
            play(playlist.getCurrentIndex());
        } else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        // Assets are never retried; a network track is prepared again while retryCount is below 3,
        // so with counts 0, 1 and 2 it retries and at 3 the next error stops.
        if (item != null && playlist != null && !item.isAsset() && retryCount < MAX_RETRIES) {
            retryCount++;
            // The item is found again by indexOf; if it is gone from the playlist (-1), play()
            // falls back to the current or first track.
            play(playlist.indexOf(item));
        } else {
            stop();
            broadcastError(item != null ? getString(R.string.error_unable_to_play, item.title) : getString(R.string.no_current_track));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // Kept in the playlist too, so anything holding the playlist can read the player's state.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            handler.post(positionUpdater);
            // Playing keeps the service in the foreground with an ongoing notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            // Stopped removes the notification along with the foreground state.
            stopForeground(true);
        } else {
            // Preparing and Paused leave the foreground but keep the notification, which is then
            // refreshed and, no longer ongoing, can be dismissed.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list the default category to match, as for the cache services'
        // replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The media notification: the track, and a tap that reopens the owning screen. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists again is harmless, so it is done on each
            // build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state == State.Playing)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with update-current means one pending intent, refreshed to the latest
            // owner on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
