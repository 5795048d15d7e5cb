/*
 * Drives AudioService directly: send calls onStartCommand, advance moves the main looper's clock,
 * and a local receiver records the state names and error messages the service broadcasts. setUp
 * builds the Audio553973 playlist from resources, keeps its first two tracks, registers 2000 ms
 * media with a 100 ms preparation delay for each, and reaches the service through the binder
 * onBind returns. Tests give the service a playlist with setPlaylist, then check the order of
 * states, the current item and the playlist's index.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.Pelbero.sansinternet.extra.";
    /**
     * Length of every track registered in setUp, in milliseconds.
     */
    private static final int DURATION = 2000;

    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(AudioService.State.valueOf(intent.getStringExtra(EXTRA + "STATE")).name());
            else if (intent.getAction().endsWith("ERROR"))
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
    };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A device reads an asset through the APK's file descriptor at the asset's offset; the
        // offset alone names the asset here, so each track decodes to its own media.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The asset folder that holds the listed track files.
        expander.sourcePath = "Audio553973/playlist_996751_503402_553973";
        playlist = expander.fromResources(context, R.array.Audio553973_track_files, R.array.Audio553973_track_titles,
                R.array.Audio553973_track_descriptions, R.array.Audio553973_track_types).build();
        // A copy of the first two tracks, so tests can replace entries with set.
        playlist.tracks = new ArrayList<>(playlist.tracks.subList(0, 2));
        for (AudioItem item : playlist.tracks) {
            // Each track opens at folder/uri, and its media is registered under the offset-based
            // key set above.
            AssetFileDescriptor afd = context.getAssets().openFd(playlist.folder + "/" + item.uri);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 100));
            afd.close();
        }

        // The screens' receiver filter.
        IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.broadcast.STATE_CHANGED");
        filter.addAction("com.Pelbero.sansinternet.broadcast.TRACK_CHANGED");
        filter.addAction("com.Pelbero.sansinternet.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent("com.Pelbero.sansinternet.audio.action.START");
        // The instance is reached through the ServiceBinder that onBind returns, as a bound screen
        // would reach it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        controller.destroy();
        // Clears the descriptor transform set in setUp.
        DataSource.reset();
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly, always with start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsNextAndRepeatsAllTracks() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);

        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0));
        // 150 ms passes the 100 ms preparation delay, so the track is Playing.
        advance(150);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(DURATION, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(new Intent(service.getNextAction()));
        advance(150);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());

        send(new Intent(service.getPauseAction()));
        advance(10);
        // Play with the paused track's index resumes it: the states show Paused then Playing, with
        // no Preparing.
        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1));
        advance(10);
        // The last track ends; ALL_TRACKS goes back to the first.
        advance(DURATION + 150);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, service.getState());

        send(new Intent(service.getStopAction()));
        advance(10);
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Paused", "Playing",
                "Preparing", "Playing", "Stopped"), states);
        // The playlist's playerState follows the service's state.
        assertEquals(AudioService.State.Stopped, playlist.playerState);
    }

    @Test
    public void endOfLastTrackStopsWithoutRepeat() {
        service.setPlaylist(playlist);
        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1));
        // With no repeat mode set on the playlist, the end of the last track stops playback and
        // leaves the index at 1.
        advance(DURATION + 300);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void networkTrackThatFailsAfterPreparingIsRetriedThreeTimesThenStops() {
        AudioItem remote = new AudioItem("http://localhost:8765/files/broken.mp3", "Broken Tone", "", AudioItem.Type.REMOTE);
        playlist.tracks.set(0, remote);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        // The player reports an error 200 ms into playback, after preparing has succeeded.
        info.scheduleErrorAtOffset(200, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote.uri), info);
        service.setPlaylist(playlist);

        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0));
        advance(3000);
        // Four Preparing states: the first attempt and three retries.
        assertEquals(4, states.stream().filter("Preparing"::equals).count());
        assertEquals(AudioService.State.Stopped, service.getState());
        // Only one error message is broadcast for all four attempts.
        assertEquals(List.of("Unable to play Broken Tone"), errors);
    }

    @Test
    public void cacheAndPlayLoadsItsPlaylistFirstAndPlaysTheCachedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Track 1 is a remote file the cache holds.
        AudioItem remote = new AudioItem("http://localhost:8765/files/remote_tone.mp3", "Remote Tone", "", AudioItem.Type.REMOTE);
        playlist.tracks.set(1, remote);
        // createPath gives the file where the cache keeps this URI; a one-byte file is written
        // there.
        File cached = new File(new AudioCacheMap(null).createPath(remote.uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {0});
        // Media is registered for the cached file's path, not for the URI, so the track can only
        // play from the cache.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow as it is created, so the data source of the last one can be
        // read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Playlist other = new Playlist();
        other.id = "other";
        // The service holds a different playlist, so the play request names one it has not loaded.
        service.setPlaylist(other);
        Intent load = new Intent("load", null, context, AudioService.class);
        // The request names track 1, the playlist's id and a PendingIntent that starts the load.
        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // The service fires the load intent and stays Stopped until that playlist arrives.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, service.getState());

        // Loading "other" first must not take the place of the requested playlist; the checks
        // below need the one whose id was asked for.
        AudioService.playlistLoaded(other);
        AudioService.playlistLoaded(playlist);
        advance(150);
        assertSame(playlist, service.getPlaylist());
        assertSame(remote, service.getCurrentItem());
        assertEquals(AudioService.State.Playing, service.getState());
        // The last player was given the cached file's path, so playback came from the cache.
        assertEquals(DataSource.toDataSource(cached.getPath()), players.get(players.size() - 1).getDataSource());
    }
}
