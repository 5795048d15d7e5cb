/*
 * Robolectric tests launch the Audio553804 and Audio553806 screens against a local Station that
 * serves a temporary folder. They check the list rows, playback through AudioService and the
 * track-info dialog. setUp copies one episode into the folder and points the JVM's HTTP proxy at
 * the station, so the fixed STATION address reaches it, and tearDown undoes each of these steps.
 * launch makes a fresh AudioService and Audio553806_PlaylistManager and starts the screen through
 * LaunchScreen. pump then hands each service start the screen queued to the matching instance by
 * hand, idling the main looper between them. The service and manager fields hold only the latest
 * pair, so after a second launch pump reaches only the newer services.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.Station;

/** The screens whose lists the stand-in station serves: 553804's live stream and 553806's podcast. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

    /** Where the screens' arrays put the station. */
    static final String STATION = "http://localhost:8765";
    /**
     * proxyTo sets these by position (0 host, 1 port, 2 non-proxy hosts), so the order matters;
     * clearProxy removes all three.
     */
    static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    /**
     * Holds only plain files added by addEpisode, which lets tearDown delete them one level deep
     * and then the folder itself.
     */
    Path folder;
    Station station;
    AudioService service;
    Audio553806_PlaylistManager manager;
    /**
     * Every controller from every launch, so tearDown can pause and stop each one even after a
     * second launch in one test.
     */
    final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    /**
     * Every service made by launch; tearDown calls onDestroy on each, older pairs included.
     */
    final List<Service> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("station");
        addEpisode("first.mp3");
        // The station takes a free port and the JVM's HTTP proxy sends localhost:8765 there, so
        // parallel runs do not collide.
        station = Station.start(0, folder.toFile());
        // This must come after start, because the port is known only once the station has bound
        // one.
        proxyTo(station.getPort());
    }

    @After
    public void tearDown() {
        // Stopped screens leave the process-wide broadcast manager, so the next test's broadcasts
        // reach only its own screens.
        for (ActivityController<? extends Activity> screen : launched)
            screen.pause().stop();
        // These services were created through controllers but are destroyed by calling onDestroy
        // directly.
        services.forEach(Service::onDestroy);
        station.stop();
        // Clearing the properties keeps later tests in the same JVM from being proxied to a
        // station that has stopped.
        clearProxy();
        for (File file : folder.toFile().listFiles())
            file.delete();
        folder.toFile().delete();
    }

    /** Sends the JVM's plain HTTP requests (so localhost:8765's) to 127.0.0.1:port. */
    static void proxyTo(int port) {
        System.setProperty(PROXY[0], "127.0.0.1");
        System.setProperty(PROXY[1], String.valueOf(port));
        // The JDK's default non-proxy list covers localhost and loopback addresses, so emptying it
        // is what sends localhost:8765 through the proxy. Station's feed builds its enclosure URLs
        // from the Host header, so they name localhost:8765 too.
        System.setProperty(PROXY[2], "");
    }

    static void clearProxy() {
        for (String key : PROXY)
            System.clearProperty(key);
    }

    void addEpisode(String name) throws Exception {
        // Every episode is a copy of the same MP3 under a new name, and Station lists files sorted
        // by name.
        Files.copy(Paths.get("stubs/station-media/remote_tone.mp3"), folder.resolve(name));
        // Registers a 1000 ms duration and a 10 ms preparation delay for the exact URL the feed
        // will give, so ShadowMediaPlayer can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "/files/" + name), new ShadowMediaPlayer.MediaInfo(1000, 10));
    }

    /** Starts the screen from its launcher entry and runs what it asks of the services. */
    Activity launch(String screen) throws Exception {
        // Created before the screen starts, so pump has an instance ready for the start commands
        // the screen sends while launching.
        service = Robolectric.buildService(AudioService.class).create().get();
        launched.add(LaunchScreen.start(screen, service));
        // Built but never started through its controller; pump calls onHandleIntent on it
        // directly.
        manager = Robolectric.buildIntentService(Audio553806_PlaylistManager.class).create().get();
        services.addAll(List.of(service, manager));
        // Runs whatever the screen asked of the services while it was being created.
        pump();
        return launched.get(launched.size() - 1).get();
    }

    /** Runs the service requests the screen made, in order, and delivers what they broadcast. */
    void pump() {
        // Each call takes the next queued start off the shadow application, in order. Starts
        // queued while earlier ones are handled are picked up too, and the loop ends when none are
        // left.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String target = intent.getComponent().getClassName();
            // Starts aimed at any other component are taken off the queue and dropped.
            if (target.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (target.equals(Audio553806_PlaylistManager.class.getName()))
                manager.onHandleIntent(intent);
            // Runs the tasks now due on the main looper, such as broadcast deliveries, so the next
            // request sees their effects.
            idle(0);
        }
        // Advances the paused looper's clock by 100 ms, so tasks posted with short delays also
        // run.
        idle(100);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int rows(Activity activity) {
        // R.id.recycler is a ListView in this build, so its adapter gives the row count.
        return ((ListView) activity.findViewById(R.id.recycler)).getAdapter().getCount();
    }

    /** Taps the row at position in the screen's list. */
    static void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.recycler);
        // Builds a fresh row view (no view to reuse) and clicks it, so only a click listener set
        // on the row itself reacts, not the list's item listener.
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void playsTheLiveStreamAndShowsTheStationStatusAsTrackInfo() throws Exception {
        // The live stream needs its own media info; this one gives a 600000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "/stream"), new ShadowMediaPlayer.MediaInfo(600000, 10));
        Audio553804 activity = (Audio553804) launch("Audio553804");
        assertEquals(2, rows(activity));

        tapRow(activity, 1);
        pump();
        // Tapping row 1 makes the stream the current item, and it plays.
        assertEquals(STATION + "/stream", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Local Radio", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // A listener on the station, so its status page has one to count.
        try (InputStream listener = new URL(STATION + "/stream").openStream()) {
            assertTrue(listener.read(new byte[100]) > 0);
            RoboMenuItem trackInfo = new RoboMenuItem(1);
            trackInfo.setGroupId(6);
            // The menu item built above is passed straight to the screen, with no long press.
            activity.onContextItemSelected(trackInfo);
            // The status is fetched off the main thread, so this waits in real time, up to 10
            // seconds, for showingTrackInfo. idle(0) on each round lets the result's posted work
            // run. It stays inside the try so the listener is still connected during the fetch.
            for (long end = System.currentTimeMillis() + 10000; !activity.showingTrackInfo && System.currentTimeMillis() < end; Thread.sleep(20))
                idle(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // Station's status page reads, for example, "1,1,1,32,1,32,first": one current listener,
        // on air, peak 1, a 32-listener maximum, one unique address and 32 kbit/s.
        assertTrue(status, status.startsWith("Station is online"));
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        assertTrue(status, status.contains("Bitrate: 32 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Local Radio"));
    }

    @Test
    public void listsThePodcastFeedAndPlaysAnEpisode() throws Exception {
        Audio553806 activity = (Audio553806) launch("Audio553806");
        assertEquals(1, rows(activity));
        // Station's feed titles an episode by its file name without the extension, so first.mp3
        // becomes "first".
        assertEquals("first", ((AudioItem) ((ListView) activity.findViewById(R.id.recycler)).getAdapter().getItem(0)).title);

        tapRow(activity, 0);
        pump();
        // Playback uses the enclosure URL from the feed, which matches the media info registered
        // in addEpisode.
        assertEquals(STATION + "/files/first.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void newStartLoadsTheSavedListAndRefreshFetchesTheFeedAgain() throws Exception {
        // The first launch fetches the feed, which has one episode.
        assertEquals(1, rows(launch("Audio553806")));
        // Added after the first launch, so only a new fetch of the feed can show it.
        addEpisode("second.mp3");

        Audio553806 again = (Audio553806) launch("Audio553806");
        // The new screen still shows one row, so it loaded the list saved earlier rather than
        // fetching the feed.
        assertEquals(1, rows(again));

        // Refresh asks the manager to fetch again; pump runs that request.
        shadowOf(again).clickMenuItem(R.id.refresh);
        pump();
        assertEquals(2, rows(again));
        // Station sorts files by name, so second.mp3 comes after first.mp3 and sits at index 1.
        assertEquals("second", ((AudioItem) ((ListView) again.findViewById(R.id.recycler)).getAdapter().getItem(1)).title);
    }
}
