package com.Pelbero.sansinternet;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current position and the shuffle and repeat modes. One instance is
 * shared between a screen and AudioService. Shuffling leaves the tracks in their order and plays
 * them in an order of its own.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum PlaylistTrigger { MANUAL, TRACK_END }

    public enum PlaylistAutoMode { AUTOMATIC }

    public String id;
    public String title;
    /** Asset folder that ASSET uris are relative to. */
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Can hold an index out of range; getCurrentIndex turns that into -1.
     */
    public int position;
    public List<AudioItem> tracks = new ArrayList<>();
    /** The track indexes in the order SHUFFLE plays them; shuffle() makes it. */
    private List<Integer> order = new ArrayList<>();

    public int getCount() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current index, or -1 when no track is current. */
    public int getCurrentIndex() {
        return isValidIndex(position) ? position : -1;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check matters: with no current track getCurrentIndex is itself -1, so
        // isCurrentIndex(-1) would otherwise be true.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++)
            if (AudioItem.areSame(tracks.get(i), item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++)
            if (TextUtils.equals(tracks.get(i).uri, uri))
                return i;
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track ALL_TRACKS starts over (in a new order when shuffling).
     * @return false when there is no next track; the position is then left as it was
     */
    public boolean next(PlaylistTrigger trigger) {
        if (tracks.isEmpty())
            return false;
        // ONE_TRACK holds only when a track ends; a manual next still moves on, and so does a
        // playlist with no current track.
        if (trigger == PlaylistTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1)
            return true;
        List<Integer> playOrder = getPlayOrder();
        // With no current track indexOf gives -1, so index is 0 and the first track in play order
        // plays.
        int index = playOrder.indexOf(getCurrentIndex()) + 1;
        if (index >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                Collections.shuffle(order);
            index = 0;
        }
        position = playOrder.get(index);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one ALL_TRACKS goes to the last.
     * @return false when there is no previous track
     */
    public boolean previous() {
        List<Integer> playOrder = getPlayOrder();
        // With no current track this is -2, so ALL_TRACKS goes to the last track and the other
        // modes return false. ONE_TRACK is not consulted here.
        int index = playOrder.indexOf(getCurrentIndex()) - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty())
                return false;
            index = tracks.size() - 1;
        }
        position = playOrder.get(index);
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE that starts with the current track (the first
     * one when none is current). The tracks keep their order.
     */
    public void shuffle() {
        // Example: four tracks with track 2 current could give [2, 0, 3, 1]; with none current,
        // track 0 leads.
        int first = Math.max(getCurrentIndex(), 0);
        order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++)
            if (i != first)
                order.add(i);
        Collections.shuffle(order);
        // An empty playlist keeps an empty order, which matches its size of 0.
        if (!tracks.isEmpty())
            order.add(0, first);
    }

    /**
     * The track indexes in the order they play: the shuffled order with SHUFFLE (a new one when
     * there is none for these tracks yet), else the tracks' own order.
     */
    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only a change in track count brings a new order; replacing tracks with the same
            // number keeps the old one.
            if (order.size() != tracks.size())
                shuffle();
            return order;
        }
        // A fresh list on every call, so changes to it never reach the playlist.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++)
            indexes.add(i);
        return indexes;
    }

    /** Same tracks played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.getCount() != getCount())
            return false;
        // Either playlist may get a new shuffle order here, as getPlayOrder makes one when it has
        // none.
        List<Integer> playOrder = getPlayOrder(), otherOrder = other.getPlayOrder();
        // Compared by uri in play order: the same tracks in a different shuffle are not the same
        // order.
        for (int i = 0; i < tracks.size(); i++)
            if (!TextUtils.equals(getUri(playOrder.get(i)), other.getUri(otherOrder.get(i))))
                return false;
        return true;
    }

    /** Same logical playlist: same id, and the same owner when both know theirs. */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as equal.
        return other != null && TextUtils.equals(id, other.id)
                && (ownerClassName == null || other.ownerClassName == null || ownerClassName.equals(other.ownerClassName));
    }

    public boolean isSameInstance(Object o) {
        return this == o;
    }

    /** Called before a playlist is synced into the service; there is nothing to prepare. */
    public static void prepareSync() {
    }

    /** A playlist is expandable when its resource arrays hold a PODCAST entry to fetch. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // When the arrays differ in length, only the shared prefix is checked.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Type.PODCAST.name().equals(types[i]) && !TextUtils.isEmpty(files[i]))
                return true;
        return false;
    }

    /**
     * Saves a playlist as a JSON file in the app's files directory and opens it again: open()
     * reads the file and its save time, load() then reads the tracks.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set from another thread; open() and load() poll it between reads.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved, in epoch milliseconds. */
        public long lastModified;

        private final Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean failed;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public void open(Context context, String filename) throws IOException {
            // Set before the read so isPending turns false even when opening the file throws.
            started = true;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // A cancelled read returns with json still null, so finished becomes true and
                    // load() has nothing to read.
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without "saved" throws JSONException here and is marked failed.
                lastModified = json.getLong("saved");
            } catch (JSONException e) {
                failed = true;
            } finally {
                // On success finished stays false, so isRunning is true until load() runs. An
                // IOException leaves json null and finished true with failed false.
                finished = json == null || failed;
            }
        }

        /** Reads the playlist of the file open() read; null when cancelled. */
        public Playlist load(Context context) throws IOException {
            try {
                // Needs an open() that parsed the file; json is set nowhere else.
                JSONObject o = json.getJSONObject("playlist");
                Playlist p = new Playlist();
                // save() drops null values (JSONObject.put with null removes the key), so absent
                // keys come back as null.
                p.id = o.optString("id", null);
                p.title = o.optString("title", null);
                p.folder = o.optString("folder", null);
                p.ownerClassName = o.optString("ownerClassName", null);
                // An unknown mode or type name throws IllegalArgumentException, which the catch
                // turns into IOException.
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.position = o.getInt("position");
                // The saved order is read as is; getPlayOrder replaces it if its size doesn't
                // match the tracks.
                JSONArray order = o.getJSONArray("order");
                for (int i = 0; i < order.length(); i++)
                    p.order.add(order.getInt(i));
                JSONArray a = o.getJSONArray("tracks");
                for (int i = 0; i < a.length(); i++) {
                    // Checked once per track; the finally still marks the loader finished.
                    if (isCancelled())
                        return null;
                    JSONObject t = a.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.tracks.add(item);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            } finally {
                finished = true;
            }
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            try {
                // Needs the constructor that takes a playlist; the no-argument one leaves it null.
                JSONArray a = new JSONArray();
                for (AudioItem item : playlist.tracks)
                    a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                JSONObject o = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("position", playlist.position).put("order", new JSONArray(playlist.order)).put("tracks", a);
                // "saved" is what open() reads back into lastModified.
                String text = new JSONObject().put("saved", System.currentTimeMillis()).put("playlist", o).toString();
                File file = new File(context.getFilesDir(), filename);
                // Writing to a side file and renaming it over the target means a failed write
                // leaves the previous save as it was.
                File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file))
                    throw new IOException("Cannot write " + file);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * type names). A PODCAST entry is fetched and replaced by one REMOTE track per feed item
     * that has an enclosure.
     */
    public static class PlaylistExpander {

        public String sourcePath;
        public String title;
        public String ownerClassName;
        public PlaylistAutoMode autoMode = PlaylistAutoMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int position;
        public List<AudioItem> tracks = new ArrayList<>();

        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistExpander(Context context) {
            // Used by isSamePlaylist to tell apart playlists with the same id.
            ownerClassName = context.getClass().getName();
        }

        /**
         * The id doubles as the asset folder: build() uses sourcePath for both.
         */
        public PlaylistExpander(String id, String title) {
            this.sourcePath = id;
            this.title = title;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        /** Appends the entries to a copy of tracks, so the list it started from is left alone. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {
            started = true;
            List<AudioItem> list = new ArrayList<>(tracks);
            // Stops at the first cancel or failed feed; entries added before that stay in the
            // list.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                // An unknown type name throws IllegalArgumentException out of addTracks.
                AudioItem.Type type = AudioItem.Type.valueOf(trackTypeNames[i]);
                // A missing description or title becomes an empty string.
                String description = i < descriptions.length ? descriptions[i] : "";
                if (type == AudioItem.Type.PODCAST)
                    fetchFeed(files[i], list);
                else
                    list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", description, type));
            }
            tracks = list;
            return this;
        }

        private void fetchFeed(String feedUrl, List<AudioItem> list) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Each wait is capped at 15 seconds: 15 s to connect, then 15 s per read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any non-200 answer marks the expander failed, so build() returns null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return;
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Null for text events; the checks below only use it on tags.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Cleared at each item so one item's fields never carry into the next.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure URL are skipped.
                        if (!TextUtils.isEmpty(enclosure))
                            list.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.REMOTE));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /** The playlist, or null when fetching a feed failed. */
        public Playlist build() {
            started = true;
            try {
                if (failed)
                    return null;
                Playlist p = new Playlist();
                p.id = sourcePath;
                p.title = title;
                // Asset tracks are resolved against the playlist's folder, which is its source
                // path.
                p.folder = sourcePath;
                p.ownerClassName = ownerClassName;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.position = position;
                // A copy, so later changes to this expander's tracks don't reach the playlist.
                p.tracks = new ArrayList<>(tracks);
                // The shuffle starts with the track at position when that index is valid, else
                // with the first track.
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    p.shuffle();
                return p;
            } finally {
                finished = true;
            }
        }
    }
}
