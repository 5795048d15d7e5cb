/*
 * Tests AudioCacheService against a loopback HTTP server and the local broadcasts the service
 * sends. The server serves AUDIO for every path, except that paths starting with /slow wait on
 * gate, /page is labelled as HTML and /missing answers 404. Commands reach the service through
 * send, as with startService, and await polls until a condition holds, running on each round any
 * service the code under test started. Broadcast actions are kept by their last dot-separated
 * part, so tests look for names such as DOWNLOADED or count SAVED. registerCacheMap is called on
 * the class, so what it holds outlives a service instance, and tearDown clears the names the tests
 * use.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.Pelbero.sansinternet.";
    /**
     * Body sent for every path; a cached file must hold exactly these bytes.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, so a second start of the same service reaches the
     * same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * A single count: one countDown releases every request waiting on it, then and afterwards.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private ServiceController<AudioCacheService> cache;
    private AudioCacheService service;
    private HttpServer server;
    private String base;
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example an action ending in AudioCache.broadcast.DOWNLOADED is recorded as
            // DOWNLOADED.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                try {
                    // Waits at most 10 s, so a test that never opens the gate still ends.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is AUDIO.length for every answer, so the 404 and HTML answers carry the
            // same body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An IntentFilter matches only if it lists every category the intent carries, so
        // broadcasts sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = cache.get();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a handler still waiting on it return before the server
        // stops.
        gate.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.destroy();
        running.values().forEach(ServiceController::destroy);
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        AudioCacheService.registerCacheMap("other.dat", null);
    }

    /** Runs the services the code under test started, one instance per class, as Android would. */
    private void deliverStartedServices() {
        // The cache starts no playback service.
        for (Intent intent : LaunchScreen.deliver(null))
            running.computeIfAbsent(intent.getComponent().getClassName(), LaunchScreen::buildService).withIntent(intent).startCommand(0, ++startId);
    }

    /** Lets the worker threads and the main looper run until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 s; each round runs any service started meanwhile,
        // since a worker thread may start one.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            deliverStartedServices();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent command(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** Delivers an intent to the cache service, as startService does. */
    private void send(Intent intent) throws Exception {
        // Each delivery gets a new start id, as the system gives each startService call.
        cache.withIntent(intent).startCommand(0, ++startId);
        deliverStartedServices();
    }

    @Test
    public void downloadLandsInCacheAndDeleteRemovesIt() throws Exception {
        String uri = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay PendingIntent broadcasts PLAY; once the download finishes it is the first
        // broadcast the app records.
        send(command("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        await(() -> broadcasts.contains("DOWNLOADED"));

        File file = new File(service.getItemPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isInCache(uri));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The foreground notification is removed once the download finishes.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached URI only reports ALREADY_IN_CACHE.
        send(command("DOWNLOAD", uri));
        await(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        // A request that starts no download (already cached, or offline) leaves no notification up.
        assertTrue(shadowOf(service).isForegroundStopped());

        send(command("DELETE", uri));
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));

        // With no active network no download starts; nothing is awaited, and the checks run
        // straight after send.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(command("DOWNLOAD", uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void savedCacheIsRestoredByAnotherInstance() throws Exception {
        String uri = base + "song.mp3";
        send(command("DOWNLOAD", uri));
        await(() -> broadcasts.contains("DOWNLOADED"));
        String path = service.getItemPath(uri);
        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
        await(() -> broadcasts.contains("SAVED"));

        // As in a new process: a new instance and nothing registered, so the map comes from the file.
        cache.destroy();
        // With the registered map cleared, LOAD_CACHE must read test_cache.dat from disk.
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = cache.get();
        send(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
        await(() -> service.isInCache(uri));
        // The restored entry keeps the same path and the DOWNLOADED status.
        assertEquals(path, service.getItemPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void otherCacheFilesAreMergedAndUpdated() throws Exception {
        String uri = base + "song.mp3";
        send(command("DOWNLOAD", uri));
        await(() -> broadcasts.contains("DOWNLOADED"));
        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "old.dat"));
        await(() -> broadcasts.contains("SAVED"));
        // Unregistering old.dat makes loadFile read it from disk.
        AudioCacheService.registerCacheMap("old.dat", null);

        // The older file is merged into the current one and deleted.
        service.setCurrentFile("test_cache.dat");
        service.loadFile("old.dat");
        await(() -> service.isInCache(uri) && !app.getFileStreamPath("old.dat").exists());

        // A download for test_cache.dat is held until the switch to other.dat (tracking it too) saved
        // test_cache.dat; DOWNLOADED is sent for other.dat, then once the updater saved.
        String two = base + "slow.mp3";
        send(command("DOWNLOAD", two));
        service.setCurrentFile("other.dat");
        service.setItemStatus(two, CacheItem.Status.QUEUED);
        // Two SAVED in all: the earlier save of old.dat and the save of test_cache.dat on the
        // switch, while slow.mp3 still waits on the gate.
        await(() -> broadcasts.stream().filter("SAVED"::equals).count() == 2);
        gate.countDown();
        // Three DOWNLOADED in all: song.mp3 earlier, then two for slow.mp3.
        await(() -> broadcasts.stream().filter("DOWNLOADED"::equals).count() == 3);
        assertTrue(service.isInCache(two));
        // Read from disk, test_cache.dat also lists slow.mp3 once its download ends.
        assertTrue(AudioCacheMap.read(app, "test_cache.dat").isCached(two));
    }

    @Test
    public void httpErrorRefusedTypeAndCancelEndWithoutFile() throws Exception {
        // A 404 and a text/html answer both end in ERROR and leave no file.
        for (String uri : new String[] {base + "missing.mp3", base + "page.mp3"}) {
            send(command("DOWNLOAD", uri));
            await(() -> service.getItem(uri).status == CacheItem.Status.ERROR);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertEquals(2, broadcasts.stream().filter("ERROR"::equals).count());

        String slow = base + "slow.mp3";
        send(command("DOWNLOAD", slow));
        // The cancel arrives while the request is held on the gate, before the server has
        // answered.
        service.cancelDownload(slow);
        deliverStartedServices();
        // Opening the gate lets the response arrive; the download still ends CANCELLED, with no
        // file and no foreground notification.
        gate.countDown();
        await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
