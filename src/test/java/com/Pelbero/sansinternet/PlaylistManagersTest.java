/*
 * Tests the playlist manager services by creating each with Robolectric and calling onHandleIntent
 * or onStartCommand directly with intents built from the prefix and EXTRA key scheme, then
 * checking the local broadcasts they send and their static state. listen registers a receiver that
 * records broadcasts into heard, and heard() runs the main looper before draining that list, so
 * each assertion sees only what arrived since the previous one. Every receiver and service
 * controller is kept in a list so tearDown can unregister and destroy them. Podcast expansion
 * fetches from a local HttpServer reached through a JVM proxy, and the asked and release latches
 * let a test hold the feed response while it cancels a running job.
 */
package com.Pelbero.sansinternet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The managers' jobs, started with their own intents and heard through their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Key prefix for every extra passed to or read from a manager here (FILENAME, the four
     * *_RES_ID arrays, SAVE_AFTER_EXPANDING, STATUS); unlike action names, it is the same for all
     * managers.
     */
    private static final String EXTRA = "com.Pelbero.sansinternet.PlaylistManager.extra.";
    /**
     * Two RSS items whose enclosures name localhost:8765; after expansion the second becomes track
     * 1, as expandsThePodcastEntryAndSavesIt checks.
     */
    private static final String FEED = "<rss><channel><item><enclosure url=\"http://localhost:8765/files/1.mp3\"/></item>"
            + "<item><enclosure url=\"http://localhost:8765/files/2.mp3\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Counted down by the feed handler as soon as a request arrives, so a test can wait until an
     * expand is really fetching.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * A count of zero makes the feed handler answer at once; the cancel test swaps in a latch of
     * one to hold the response back.
     */
    private CountDownLatch release = new CountDownLatch(0);
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * Turns the class's simple name into an action namespace, e.g. Audio553806_PlaylistManager
     * gives "com.Pelbero.sansinternet.Audio553806.PlaylistManager.".
     */
    private static String prefix(Class<?> manager) {
        return "com.Pelbero.sansinternet." + manager.getSimpleName().replace('_', '.') + ".";
    }

    /** Records each broadcast of the manager as "NAME" or "NAME:STATUS". */
    private void listen(Class<?> manager) {
        // Each action is namespace + "broadcast." + NAME; the receiver cuts this prefix off again,
        // so heard keeps only NAME.
        String broadcast = prefix(manager) + "broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(broadcast + name);
        // A filter matches only if it lists every category an intent carries, so this lets
        // broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without a STATUS extra the entry is just "PLAYLIST_SAVED"; with one it reads
                // e.g. "PLAYLIST_NOT_LOADED:STALE".
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(intent.getAction().substring(broadcast.length()) + (status == null ? "" : ":" + status));
            }
        };
        // Receivers live on the app-wide LocalBroadcastManager instance, which is why tearDown
        // must unregister them.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /** Creates the manager as the system would; tearDown destroys it. */
    private <T extends Service> T create(Class<T> manager) {
        // create() runs onCreate; the controller is kept so tearDown can run onDestroy.
        ServiceController<T> controller = Robolectric.buildService(manager).create();
        services.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.forEach(ServiceController::destroy);
    }

    private List<String> heard() {
        // Idling first delivers broadcasts the managers posted to the main looper, so nothing sent
        // before this call is missed.
        shadowOf(Looper.getMainLooper()).idle();
        // Copying then clearing makes each call return only the broadcasts heard since the last
        // call.
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    private Intent job(Class<?> manager, String action, String filename) {
        // An explicit intent for the manager class; filename may be null, as for CANCEL or the
        // expand without saving.
        return new Intent(prefix(manager) + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four IDs name parallel string arrays: file, title, description and track type per row.
     */
    private Intent expand(Class<?> manager, String filename, int files, int titles, int descriptions, int types) {
        return job(manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    /**
     * Expands the 553806 list from its own arrays and asks the manager to save the result under
     * filename.
     */
    private Intent expand553806(String filename) {
        return expand(Audio553806_PlaylistManager.class, filename, R.array.Audio553806_track_files, R.array.Audio553806_track_titles,
                R.array.Audio553806_track_descriptions, R.array.Audio553806_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Uses the 553973 arrays for whichever manager is given, with no file to save to.
     */
    private Intent expandWithTones(Class<?> manager) {
        return expand(manager, null, R.array.Audio553973_track_files, R.array.Audio553973_track_titles,
                R.array.Audio553973_track_descriptions, R.array.Audio553973_track_types);
    }

    private static Playlist seed553806() {
        // Only an ID, no title and no rows; the expand jobs fill it in.
        return new Playlist.PlaylistExpander("Audio553806/playlist_996751_503402_553806", null).build();
    }

    /**
     * The podcast host that the 553806 arrays name as localhost:8765. It runs on a free port, and the
     * JVM's HTTP proxy points there while it runs. It answers once release is counted down.
     */
    private HttpServer serveFeed() throws Exception {
        // Port 0 lets the OS pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast.xml", exchange -> {
            asked.countDown();
            try {
                // Waits at most ten seconds, so a test that never releases still gets its response
                // instead of hanging.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // FEED.length() equals the byte count because the feed text is plain ASCII.
            exchange.sendResponseHeaders(200, FEED.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(FEED.getBytes());
            }
        });
        server.start();
        StationScreensTest.proxyTo(server.getAddress().getPort());
        return server;
    }

    private static void stop(HttpServer server) {
        // A delay of zero stops at once without waiting for open exchanges.
        server.stop(0);
        StationScreensTest.clearProxy();
    }

    @Test
    public void saveThenLoadTheFreshFile() {
        var manager = create(Audio553797_PlaylistManager.class);
        listen(Audio553797_PlaylistManager.class);
        Playlist saved = new Playlist.PlaylistExpander("Audio553797/playlist_996751_503402_553797", "Mix")
                .fromResources(app, R.array.Audio553797_track_files, R.array.Audio553797_track_titles,
                        R.array.Audio553797_track_descriptions, R.array.Audio553797_track_types).build();
        // A shuffled list keeps its play order through the file.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle mode is set first so shuffle() builds a play order that the save must preserve.
        saved.shuffle();
        Audio553797_PlaylistManager.setLoadedPlaylist(saved);
        manager.onHandleIntent(job(Audio553797_PlaylistManager.class, "SAVE", "Audio553797_playlist.json"));
        assertEquals(asList("PLAYLIST_SAVED"), heard());
        assertEquals(PlaylistManagerStatus.SAVED, Audio553797_PlaylistManager.getStatus(app));

        // Clearing the loaded list makes the later getLoadedPlaylist come from the file, not from
        // memory.
        Audio553797_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(job(Audio553797_PlaylistManager.class, "LOAD", "Audio553797_playlist.json"));
        assertEquals(asList("PLAYLIST_LOADED"), heard());
        Playlist loaded = Audio553797_PlaylistManager.getLoadedPlaylist();
        // The count check keeps two empty lists from passing as trivially equal.
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved) && saved.getCount() > 0);
        assertEquals(PlaylistManagerStatus.FRESH, Audio553797_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndBadFilesNotLoaded() throws Exception {
        var manager = create(Audio553973_PlaylistManager.class);
        listen(Audio553973_PlaylistManager.class);
        // Saved timestamps are epoch milliseconds, matching what the manager compares against.
        long now = System.currentTimeMillis();
        // Two days old, against the one-day default of an intent without a max age; then a missing
        // file, one that is no JSON and one without a playlist.
        String[] texts = {"{\"saved\":" + (now - 2 * 86400000L) + "}", null, "not json", "{\"saved\":" + now + ",\"playlist\":{}}"};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null)
                Files.write(new File(app.getFilesDir(), i + ".json").toPath(), texts[i].getBytes());
            manager.onHandleIntent(job(Audio553973_PlaylistManager.class, "LOAD", i + ".json"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard());
        // The status left behind is that of the last load, the playlist-less 3.json.
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio553973_PlaylistManager.readStatus(app));

        // The file that is no JSON, through the other three managers.
        listen(Audio553797_PlaylistManager.class);
        listen(Audio553804_PlaylistManager.class);
        listen(Audio553806_PlaylistManager.class);
        // 2.json, the "not json" file written above, is still in the shared files directory.
        create(Audio553797_PlaylistManager.class).onHandleIntent(job(Audio553797_PlaylistManager.class, "LOAD", "2.json"));
        create(Audio553804_PlaylistManager.class).onHandleIntent(job(Audio553804_PlaylistManager.class, "LOAD", "2.json"));
        create(Audio553806_PlaylistManager.class).onHandleIntent(job(Audio553806_PlaylistManager.class, "LOAD", "2.json"));
        assertEquals(Collections.nCopies(3, "PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard());
        // A failed load must not leave the manager flagged as busy.
        assertFalse(Audio553806_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandsThePodcastEntryAndSavesIt() throws Exception {
        var manager = create(Audio553806_PlaylistManager.class);
        listen(Audio553806_PlaylistManager.class);
        Playlist seed = seed553806();
        // Set so the test can check that expansion keeps the owner.
        seed.ownerClassName = Audio553806.class.getName();
        Audio553806_PlaylistManager.setCurrentPlaylist(seed);
        HttpServer server = serveFeed();
        try {
            // The expand runs on this thread and finishes before the server and proxy are stopped.
            manager.onHandleIntent(expand553806("Audio553806_playlist.json"));
        } finally {
            stop(server);
        }
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        Playlist expanded = Audio553806_PlaylistManager.getCurrentPlaylist();
        assertEquals(seed.id, expanded.id);
        assertEquals(Audio553806.class.getName(), expanded.ownerClassName);
        assertEquals("http://localhost:8765/files/2.mp3", expanded.getUri(1));

        // Loads back the file that SAVE_AFTER_EXPANDING wrote.
        manager.onHandleIntent(Audio553806_PlaylistManager.createLoadIntent(app, "Audio553806_playlist.json"));
        assertEquals(asList("PLAYLIST_LOADED"), heard());
        assertTrue(Audio553806_PlaylistManager.getCurrentPlaylist().hasSameOrder(expanded));
    }

    @Test
    public void expandHandsTheExpandedListToAStoppedService() {
        AudioService service = create(AudioService.class);
        Playlist seed = new Playlist.PlaylistExpander("Audio553973/playlist_996751_503402_553973", null).build();
        service.setPlaylist(seed);
        Audio553973_PlaylistManager.setCurrentPlaylist(seed);
        create(Audio553973_PlaylistManager.class).onHandleIntent(expandWithTones(Audio553973_PlaylistManager.class));
        // Idling runs whatever the manager posted to hand the new list to the service.
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame checks the service holds the very object the manager expanded, not an equal
        // copy.
        assertSame(Audio553973_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, service.getPlaylist().getCount());

        // Resets the service to the unexpanded seed so the second manager's handoff can be seen.
        service.setPlaylist(seed);
        Audio553804_PlaylistManager.setCurrentPlaylist(seed);
        create(Audio553804_PlaylistManager.class).onHandleIntent(expandWithTones(Audio553804_PlaylistManager.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Audio553804_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void cancelStopsARunningExpandAndQueuedJobs() throws Exception {
        var manager = create(Audio553806_PlaylistManager.class);
        listen(Audio553806_PlaylistManager.class);
        Playlist before = seed553806();
        Audio553806_PlaylistManager.setCurrentPlaylist(before);
        // Holds the feed response until the CANCEL has been sent.
        release = new CountDownLatch(1);
        HttpServer server = serveFeed();
        // The expand runs on its own thread so this thread can send CANCEL while it blocks on the
        // feed.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand553806("cancelled.json")));
        try {
            worker.start();
            // Once the feed is asked for, the expand is under way, so the busy flags checked next
            // must be set.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            assertTrue(Audio553806_PlaylistManager.isExpanding(app) && Audio553806_PlaylistManager.isLoadingOrExpanding(app));
            manager.onStartCommand(job(Audio553806_PlaylistManager.class, "CANCEL", null), 0, 2);
            // Releasing only after CANCEL lets the fetch finish into a job that must now discard
            // its result.
            release.countDown();
            worker.join(10000);
        } finally {
            stop(server);
        }
        // Only the cancel error is heard: no EXPANDED and no SAVED.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), heard());
        // The current list is still the same seed object, and no file was written.
        assertSame(before, Audio553806_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());

        var other = create(Audio553804_PlaylistManager.class);
        listen(Audio553804_PlaylistManager.class);
        // A CANCEL that arrives before a queued LOAD makes that load report CANCELLED_LOADING when
        // it runs.
        other.onStartCommand(job(Audio553804_PlaylistManager.class, "CANCEL", null), 0, 1);
        other.onHandleIntent(Audio553804_PlaylistManager.createLoadIntent(app, "Audio553804_playlist.json"));
        assertEquals(asList("ERROR:CANCELLED_LOADING"), heard());

        var mix = create(Audio553797_PlaylistManager.class);
        listen(Audio553797_PlaylistManager.class);
        Audio553797_PlaylistManager.setLoadedPlaylist(before);
        mix.onStartCommand(job(Audio553797_PlaylistManager.class, "CANCEL", null), 0, 1);
        // The same for an EXPAND with no arrays, which must stop as cancelled rather than fail on
        // the missing extras.
        mix.onHandleIntent(job(Audio553797_PlaylistManager.class, "EXPAND", null));
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), heard());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio553797_PlaylistManager.getStatus(app));
    }
}
