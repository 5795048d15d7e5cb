/*
 * Drives the Audio553797 screen under Robolectric against an AudioService that Robolectric
 * creates, covering row playback, the blinking time label, shuffle and the track-info dialog.
 * setUp registers media for REMOTE_URI with the shadow player, creates the service, launches the
 * screen with it through LaunchScreen.start and runs the looper once. Every step that moves the
 * clock goes through idle, which first hands intents the screen started to the service, so a tap's
 * request is acted on before time passes. The tests expect three rows, with row 2 pointing at
 * REMOTE_URI.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio553797Test {

    // The screen's remote row names the stand-in station at this address; the host's player and
    // tag reader answer for it, so no station runs.
    private static final String REMOTE_URI = "http://localhost:8765/files/remote_tone.mp3";

    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<?> controller;
    private Audio553797 activity;

    @Before
    public void setUp() throws Exception {
        // 60000 ms long with a 100 ms preparation delay, so the idle(200) after a tap is long
        // enough for the remote track to reach Playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_URI), new ShadowMediaPlayer.MediaInfo(60000, 100));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        controller = LaunchScreen.start("Audio553797", service);
        activity = (Audio553797) controller.get();
        // Runs what the launch queued, so the list and the control bar are filled before a test
        // reads them.
        idle(0);
    }

    @After
    public void tearDown() {
        // The screen goes through pause, stop and destroy before the service it was given is
        // destroyed.
        controller.pause().stop().destroy();
        serviceController.destroy();
    }

    /** Runs the main looper, handing what the screen started to the audio service. */
    private void idle(long ms) {
        // Delivery comes first; otherwise the clock would advance while a tapped request had not
        // yet reached the service.
        LaunchScreen.deliver(service);
        // idleFor runs every task that falls due within the given span, so idle(0) runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the current-time label goes invisible at some point in the next two seconds. */
    private boolean timeLabelBlinks() {
        TextView time = activity.findViewById(R.id.time_current);
        boolean hidden = false;
        // Twenty steps of 100 ms cover two seconds; visibility is sampled after each step and
        // OR-ed, so one hidden sample is enough to return true.
        for (int i = 0; i < 20; i++) {
            idle(100);
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /** The row titles as the list shows them. */
    private List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    @Test
    public void playsTheRemoteRowByUrlAndBlinksTheTimeOnlyWhenPaused() {
        ListView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getCount());

        // The bundled rows have no media here, so Chime can't be opened; its error stays shown.
        list.getAdapter().getView(0, null, list).performClick();
        idle(200);
        // The failed open leaves the service Stopped rather than Preparing.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Chime", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        list.getAdapter().getView(2, null, list).performClick();
        idle(200);

        assertEquals(REMOTE_URI, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.track_title)).getText().toString().contains("Remote Tone"));
        // The time label blinks while paused only.
        assertFalse(timeLabelBlinks());

        activity.findViewById(R.id.pause).performClick();
        idle(0);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(timeLabelBlinks());
    }

    @Test
    public void shuffleKeepsTheRowsAndNextStillPlaysEveryTrack() {
        // Every data source, bundled rows included, now answers as a 60 s track, so unlike the
        // first test each row can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        ListView list = activity.findViewById(R.id.recycler);
        // Captured before shuffle is switched on, so the later comparison shows that shuffling
        // leaves the displayed order as it was.
        List<String> rows = rowTitles(list);
        list.getAdapter().getView(1, null, list).performClick();
        idle(200);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        idle(0);
        assertEquals(rows, rowTitles(list));
        // A round of next from the current track plays every track once.
        Set<String> played = new HashSet<>();
        // With three rows this records the starting track and the two reached by next; the track
        // reached by the third next is not recorded, and the set comparison needs all three titles
        // among the recorded ones.
        for (int i = 0; i < rows.size(); i++) {
            played.add(service.getCurrentItem().title);
            activity.findViewById(R.id.next).performClick();
            idle(200);
        }
        assertEquals(new HashSet<>(rows), played);

        // A tapped row plays its own track.
        list.getAdapter().getView(2, null, list).performClick();
        idle(200);
        // Row 2 still maps to the remote track after shuffling, so a tap follows the displayed
        // row.
        assertEquals(rows.get(2), service.getCurrentItem().title);
        assertEquals(REMOTE_URI, service.getCurrentItem().uri);
    }

    @Test
    public void trackInfoOfTheRemoteRowShowsTheFileTags() throws Exception {
        // The retriever's tags are keyed by this DataSource, so the screen reading REMOTE_URI
        // finds them; no title or album tag is registered.
        DataSource source = DataSource.toDataSource(REMOTE_URI, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");

        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        // The context-menu item is built directly and handed to the screen, without a long press.
        activity.onContextItemSelected(trackInfo);
        // Waiting on metadataTask lets the background tag read finish; idle(0) then runs the
        // main-thread step that shows the dialog.
        activity.metadataTask.get();
        idle(0);

        // The file task reports to Audio553797_TagInfoCallback, which hands the file's tags to the dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        // No title tag was registered, so the title shown comes from the track's own title.
        assertEquals("Remote Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Station Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2025", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // With no album tag the album line is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }
}
