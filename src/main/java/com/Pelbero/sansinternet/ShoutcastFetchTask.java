package com.Pelbero.sansinternet;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, scheme://host:port/7.html of the stream URL, whose
 * body is "current,status,peak,max,unique,bitrate,song title"; execute(stream URL). A failed lookup
 * calls onError(stream URL, code) and then onLoaded(LoadedTrack.empty()), so every lookup ends in
 * onLoaded.
 */
public class ShoutcastFetchTask extends MetadataLoadTask<String, LoadedTrack> {
    /** The server answered with a page that is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be read. */
    public static final int ERROR_NETWORK = -2;
    /** A status page without the seven fields. */
    public static final int ERROR_BAD_FIELDS = -3;

    public interface MediaCallback {
        void onLoaded(LoadedTrack track);

        /** @param uri the stream URL; codes -1 and -3 mean its page won't do on a later try either */
        void onError(String uri, int code);
    }

    private final MediaCallback callback;
    private String uri;
    private int error;

    public ShoutcastFetchTask(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedTrack doInBackground(String... params) {
        // Kept in a field so onPostExecute, on the main thread, can pass the same URL to onError.
        uri = params[0];
        String page;
        try {
            page = readStatusPage(uri);
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        // Lowercased only to find the tags without regard to case; the fields are cut from the
        // page itself, so the title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        // Searching after the opening tag means a closing tag that comes first doesn't count.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // The limit of 7 caps the count, but a body with fewer than six commas gives fewer fields
        // and is rejected here.
        if (fields.length != 7) {
            error = ERROR_BAD_FIELDS;
            return null;
        }
        // All six leading fields must be whole numbers; one bad figure rejects the whole page.
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++)
                figures[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_FIELDS;
            return null;
        }
        // fromHtml turns entities in the title back into text, e.g. "&amp;" becomes "&".
        return new LoadedTrack(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                Html.fromHtml(fields[6]).toString().trim());
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        // Null means one of the checks above set error; the callback still gets onLoaded after
        // onError.
        if (track == null) {
            callback.onError(uri, error);
            track = LoadedTrack.empty();
        }
        callback.onLoaded(track);
    }

    private static String readStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        // A SHOUTcast server answers anything but a browser with the audio stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A timeout throws an IOException, so it is reported as ERROR_NETWORK.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            // Always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
