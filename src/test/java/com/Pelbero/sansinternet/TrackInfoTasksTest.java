/*
 * Tests ShoutcastFetchTask against a JDK HttpServer on a free loopback port that answers /7.html
 * with whatever page holds at the time of the request. fetch runs the task on a stream URL and
 * waits for its background work with get(). It then idles the main looper so the callbacks land in
 * calls: onError adds the URI and then the code, and onLoaded adds the track. The single test
 * changes page between fetches and at the end stops the server, then checks the error code and the
 * empty track reported in each case.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * Read on every request, so setting it between fetches changes what the next fetch receives.
     */
    private String page;
    private String stream;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void serveStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler; the task is given a /stream URL on this server.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the task on the stream URL and returns what reached the callback, in order. */
    private List<Object> fetch(String streamUri) throws Exception {
        // Cleared first so the returned list holds only this fetch's callbacks.
        calls.clear();
        ShoutcastFetchTask task = new ShoutcastFetchTask(new ShoutcastFetchTask.MediaCallback() {
            @Override
            public void onLoaded(LoadedTrack track) {
                calls.add(track);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri);
                calls.add(code);
            }
        });
        task.execute(streamUri);
        // get blocks until the background work ends, but the callbacks are posted to the main
        // looper and need the idle below.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void failedLookupsReportTheirCodeThenTheEmptyTrack() throws Exception {
        page = "<html><head><title>Radio</title></head></html>";
        // A page with only a title and no comma-separated list gives code -1, followed by the
        // empty track.
        assertEquals(List.of(stream, -1, LoadedTrack.empty()), fetch(stream));
        page = "<html><body>3,1,12,64,9,Song</body></html>";
        // Six fields, one short of the seven in Station's status page, give -3.
        assertEquals(List.of(stream, -3, LoadedTrack.empty()), fetch(stream));
        page = "<html><body>3,1,twelve,64,9,128,Song</body></html>";
        // Seven fields with a non-numeric third one also give -3.
        assertEquals(List.of(stream, -3, LoadedTrack.empty()), fetch(stream));
        server.stop(0);
        // With the server stopped the connection fails, which gives -2.
        assertEquals(List.of(stream, -2, LoadedTrack.empty()), fetch(stream));
    }
}
