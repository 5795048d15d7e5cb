package com.Pelbero.sansinternet;

/** Receives the tags that FileMetadataTask or AssetMetadataTask read, on the main thread. */
public interface DialogCallback {
    /** @param metadata the track's artist, album and year, or null when none could be read */
    void onResult(TrackMetadata metadata);
}
