package com.Pelbero.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Common base of the track-info lookups, the type the screens keep for the running one. They stop
 * it with cancel(true): AsyncTask then skips onPostExecute, so a cancelled task calls nothing back.
 *
 * @param <P> what the lookup reads (a stream URL, a file URL or path, an asset descriptor)
 * @param <R> what it hands to its callback
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads ARTIST, ALBUM and YEAR from the asset when one is given, else from the URL or path.
     *
     * @return the tags, or null when the source can't be read or holds none of them
     */
    static TrackMetadata readTags(String uri, AssetFileDescriptor asset) {
        // One retriever per call, released in the finally block below on every path, including the
        // early null return.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null)
                // The asset lies inside the apk, so the retriever reads its slice of the file.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            else if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A source without any of the three tags gives null rather than a TrackMetadata of
            // nulls.
            if (artist == null && album == null && year == null)
                return null;
            return new TrackMetadata(artist, album, year);
        } catch (RuntimeException e) {
            // setDataSource throws on a source it can't open.
            return null;
        } finally {
            // release is declared to throw IOException, so it gets its own try inside finally.
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
    }
}
