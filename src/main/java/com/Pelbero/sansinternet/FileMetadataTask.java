package com.Pelbero.sansinternet;

/** Reads a remote or local audio file's tags; execute(url or path). */
public class FileMetadataTask extends MetadataLoadTask<String, TrackMetadata> {
    private final DialogCallback callback;

    public FileMetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Only the first argument is read. readTags gives null when the file can't be opened or
        // carries none of the three tags.
        return readTags(params[0], null);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
