/*
 * Tests Playlist navigation and PlaylistExpander. playlistOf builds lists of ASSET tracks named
 * t0.mp3, t1.mp3 and so on, and the tests move through them with next and previous under each
 * repeat and shuffle mode, checking the indices and return values. The last test serves an RSS
 * feed from a local HttpServer to check that a PODCAST row is replaced by its episodes.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * A count of zero gives an empty list, used to check that next fails with nothing to play.
     */
    private static Playlist playlistOf(int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        for (int i = 0; i < count; i++)
            expander.tracks.add(new AudioItem("t" + i + ".mp3", "T" + i, "", AudioItem.Type.ASSET));
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowRepeat() {
        Playlist p = playlistOf(3);
        p.setCurrentIndex(2);
        // At the last row with repeat OFF, a track end has nowhere to go: next returns false and
        // the index stays at 2.
        assertFalse(p.next(Playlist.PlaylistTrigger.TRACK_END));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 after a track end, but a manual next still reports false.
        assertTrue(p.next(Playlist.PlaylistTrigger.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.PlaylistTrigger.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 to 0 forward, then 0 back to 2.
        assertTrue(p.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF, previous from row 0 fails and keeps the index.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertFalse(playlistOf(0).next(Playlist.PlaylistTrigger.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheRows() {
        Playlist p = playlistOf(40);
        // Shuffling must reorder only playback: the rows and the current index stay as they were.
        List<AudioItem> rows = new ArrayList<>(p.tracks);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(rows, p.tracks);
        assertEquals(7, p.getCurrentIndex());
        assertFalse(p.hasSameOrder(playlistOf(40)));

        // A round from the current track plays every track once.
        List<Integer> round = new ArrayList<>(List.of(7));
        // Collects the round until next returns false; 40 entries with 40 distinct values means
        // every row played exactly once.
        while (p.next(Playlist.PlaylistTrigger.MANUAL))
            round.add(p.getCurrentIndex());
        assertEquals(40, new HashSet<>(round).size());
        assertEquals(40, round.size());
        assertTrue(p.previous());
        // previous steps back to round.get(38), the track played just before the last.
        assertEquals(round.get(38), (Integer) p.getCurrentIndex());

        // ALL_TRACKS goes on past the last track in a new order.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(round.get(39));
        List<Integer> again = new ArrayList<>();
        // At most 40 steps from the round's last track; 40 distinct indices that differ from round
        // show a fresh order for the next pass.
        for (int i = 0; i < 40 && p.next(Playlist.PlaylistTrigger.TRACK_END); i++)
            again.add(p.getCurrentIndex());
        assertEquals(40, new HashSet<>(again).size());
        assertFalse(round.equals(again));

        // Shuffle off plays on in list order.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(7);
        // SEQUENTIAL ignores the shuffled order: from 7 the next row is 8.
        assertTrue(p.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(8, p.getCurrentIndex());
    }

    @Test
    public void expanderSkipsItemsWithoutAudioAndFailsOnABadFeed() throws Exception {
        // Three items, the middle one without an enclosure.
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                + "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://localhost:8765/files/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes</title><description>No audio</description></item>"
                + "<item><title>Ep 2</title><description>Second</description><enclosure url=\"http://localhost:8765/files/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast.xml", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // One ASSET row plus one PODCAST row; the feed row becomes its two episodes, so 1 + 2
            // = 3 tracks with "Ep 2" at index 2.
            Playlist p = new Playlist.PlaylistExpander("Audio553806/playlist", "Podcast")
                    .addTracks(new String[] {"intro.mp3", base + "/podcast.xml"}, new String[] {"Intro", "Feed"},
                            new String[] {"", ""}, new String[] {"ASSET", "PODCAST"})
                    .build();
            // The item without an enclosure is skipped.
            assertEquals(3, p.getCount());
            assertEquals("Ep 2", p.getItem(2).title);

            // No context is registered for /missing.xml, so the fetch fails and build returns null
            // instead of a list.
            assertNull(new Playlist.PlaylistExpander("x", "x").addTracks(new String[] {base + "/missing.xml"},
                    new String[] {""}, new String[] {""}, new String[] {"PODCAST"}).build());
        } finally {
            server.stop(0);
        }
    }
}
