package com.Pelbero.sansinternet;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads a bundled track's tags; execute(the descriptor from AssetManager.openFd), which it closes. */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final DialogCallback callback;

    public AssetMetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        try {
            // Only params[0] is read and closed. Any further descriptors passed to execute are
            // ignored.
            return readTags(null, params[0]);
        } finally {
            try {
                // Closing in finally releases the descriptor even when reading the tags throws.
                params[0].close();
            } catch (IOException ignored) {
                // The tags are read already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
