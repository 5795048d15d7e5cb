package station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class StationTest {
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesFilesFeedStreamAndCountsListeners() throws Exception {
        Path folder = Files.createTempDirectory("station");
        Files.write(folder.resolve("first.mp3"), new byte[400000]);
        Station station = Station.start(0, folder.toFile());
        String base = "http://localhost:" + station.getPort();
        try {
            assertEquals(400000, get(base + "/files/first.mp3").length());
            assertEquals("<html><body>0,1,0,32,0,128,first</body></html>", get(base + "/7.html"));

            Files.write(folder.resolve("second.mp3"), new byte[100]);
            String feed = get(base + "/podcast.xml");
            assertTrue(feed, feed.contains("<title>first</title>"));
            assertTrue(feed, feed.contains("<enclosure url=\"" + base + "/files/second.mp3\" length=\"100\" type=\"audio/mpeg\"/>"));

            HttpURLConnection stream = (HttpURLConnection) new URL(base + "/stream").openConnection();
            assertEquals("audio/mpeg", stream.getContentType());
            assertTrue(stream.getInputStream().read(new byte[1000]) > 0);
            assertTrue(get(base + "/7.html").startsWith("<html><body>1,1,1,32,1,128,"));
            stream.disconnect();
        } finally {
            station.stop();
        }
    }
}
