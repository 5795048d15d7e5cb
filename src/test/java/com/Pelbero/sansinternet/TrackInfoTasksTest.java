package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String page;
    private String stream;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void serveStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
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
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void statusPageGivesListenersBitrateAndTitle() throws Exception {
        page = "<html><head></head><body>3,1,12,64,9,128,Band - Song, live &amp; loud</body></html>";
        List<Object> result = fetch(stream);
        assertEquals(1, result.size());
        LoadedTrack track = (LoadedTrack) result.get(0);
        assertEquals(3, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(12, track.peakListeners);
        assertEquals(64, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Band - Song, live & loud", track.getSongTitle());
    }

    @Test
    public void failedLookupsReportTheirCodeThenTheEmptyTrack() throws Exception {
        page = "<html><head><title>Radio</title></head></html>";
        assertEquals(List.of(stream, -1, LoadedTrack.empty()), fetch(stream));
        page = "<html><body>3,1,12,64,9,Song</body></html>";
        assertEquals(List.of(stream, -3, LoadedTrack.empty()), fetch(stream));
        page = "<html><body>3,1,twelve,64,9,128,Song</body></html>";
        assertEquals(List.of(stream, -3, LoadedTrack.empty()), fetch(stream));
        server.stop(0);
        assertEquals(List.of(stream, -2, LoadedTrack.empty()), fetch(stream));
    }

    @Test
    public void tagTasksHandTheTagsOrNullToTheDialog() throws Exception {
        final TrackMetadata[] result = new TrackMetadata[1];
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onResult(TrackMetadata metadata) {
                result[0] = metadata;
            }
        };
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        run(new AssetMetadataTask(callback).execute(descriptor));
        assertEquals("Tone Maker", result[0].artist);
        assertEquals("Test Tones", result[0].album);
        assertEquals("2024", result[0].year);

        // A remote file is opened by URL, a local one by path; one without tags gives null.
        String url = stream.replace("/stream", "/files/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        run(new FileMetadataTask(callback).execute(url));
        assertEquals("Remote Band", result[0].artist);
        assertNull(result[0].year);
        run(new FileMetadataTask(callback).execute("/sdcard/Music/untagged.mp3"));
        assertNull(result[0]);
    }

    private static void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final String ASSET = "Audio553973/playlist_996751_503402_553973/middle_tone.mp3";
}
