package com.Pelbero.sansinternet;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time and broadcasts DOWNLOADING, PROGRESS and
 * then one of DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.Pelbero.sansinternet.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * URI to the time of its latest cancel request; a download requested at or before that time
     * stops, whether it is queued or running.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded at once so the running download sees it; it is still queued, and
        // the record is dropped when its turn comes, after every download requested before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same URI replaces the earlier time. A missing TIMESTAMP reads
            // as 0.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The record is removed only if it still holds this cancel's time, so a newer cancel
            // recorded meanwhile stays in force.
            cancels.remove(from, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            return;
        }

        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Written beside the target and renamed when complete, so TO_PATH never holds a part.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while queued is checked before any network use.
            if (isCancelled(from, timestamp)) {
                reply("CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(from).openConnection();
            // A connection must open within 15 s, and each read fails after 30 s without data.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other final code, 206 included, is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // For example, "audio/mpeg; charset=x" is checked as "audio/mpeg". The entries in the
            // refused list must be lower-case to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }

            reply("DOWNLOADING", intent);
            // An unknown length (-1) is sent as 0, an empty bar.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // Cancellation is checked before every read. The loop ends when read returns -1.
                for (int count; !isCancelled(from, timestamp) && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms; the first chunk always reports,
                    // because lastProgress starts at 0.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
                        progress.putExtras(intent);
                        reply("PROGRESS", progress);
                    }
                }
            }
            // The loop also ends on a cancel, so the file is checked again here to keep a partial
            // file from being renamed into place.
            if (isCancelled(from, timestamp)) {
                reply("CANCELLED", intent);
            } else if (part.renameTo(new File(toPath))) {
                reply("DOWNLOADED", intent);
            } else {
                throw new IOException("Cannot write " + toPath);
            }
        } catch (IOException e) {
            Intent error = new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            error.putExtras(intent);
            reply("ERROR", error);
        } finally {
            // After a successful rename no part file is left; this deletes only what a cancel or
            // an error leaves behind.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancels.get(from);
        // Equal times count as cancelled. For example, a cancel at 200 stops requests stamped 100
        // and 200, but not 300.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void reply(String result, Intent extras) {
        AudioCacheSaver.reply(this, "FileDownloader", result, extras);
    }
}
