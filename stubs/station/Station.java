/*
 * Stand-in for the servers the playlists name and that can't be had here: the remote file host
 * (GET /files/<name>), the podcast host (GET /podcast.xml, an RSS feed of the folder's audio files)
 * and the live radio station (GET /stream, audio looped over the folder's files at their bitrate,
 * with its SHOUTcast v1 status page GET /7.html). Plain JDK, bound to 127.0.0.1 only.
 * Start: mvn -q compile && java -cp target/classes station.Station [port] [folder]
 * (settings: -Dstation.maxListeners, -Dstation.bitrate).
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Station {
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    private final File folder;
    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "station");
        t.setDaemon(true);
        return t;
    });
    private final long startedAt = System.currentTimeMillis();
    private final int maxListeners = Integer.getInteger("station.maxListeners", 32);
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    /** The file the station has on air and how far into it the broadcast is. */
    private record OnAir(File file, long offset) {}

    private Station(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(workers);
        server.createContext("/files/", this::serveFile);
        server.createContext("/podcast.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    /** Starts a station on 127.0.0.1; port 0 takes any free port (see {@link #getPort()}). */
    public static Station start(int port, File folder) throws IOException {
        return new Station(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/station-media");
        Station station = start(port, folder);
        System.out.println("Station on http://localhost:" + station.getPort() + "/ serving " + folder.getAbsolutePath());
    }

    /** The folder's audio files by name, read afresh so that files added later show up. */
    private File[] audioFiles() {
        File[] files = folder.listFiles(f -> f.isFile() && !f.isHidden()
                && String.valueOf(URLConnection.guessContentTypeFromName(f.getName())).startsWith("audio/"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The bitrate setting, else the one in the file's first MPEG layer III frame header, else 128 kbit/s. */
    static int bitrate(File file) {
        Integer setting = Integer.getInteger("station.bitrate");
        if (setting != null) return setting;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[10];
            in.readFully(head);
            long pos = 0;
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') { // skip the ID3v2 tag (syncsafe size)
                pos = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f);
            }
            in.seek(pos);
            for (int i = 0, prev = 0; i < 8192; i++) {
                int b = in.read();
                if (b < 0) break;
                if (prev == 0xff && (b & 0xe6) == 0xe2) { // frame sync, layer III
                    int kbps = ((b & 0x18) == 0x18 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[in.read() >> 4 & 0x0f];
                    if (kbps > 0) return kbps;
                }
                prev = b;
            }
        } catch (IOException e) {
            // not an MPEG file we can read: take the default
        }
        return 128;
    }

    /** Where the broadcast is now: the files play one after another in a loop since the station started. */
    private OnAir onAir() {
        File[] files = audioFiles();
        long[] millis = new long[files.length];
        long total = 0;
        for (int i = 0; i < files.length; i++) {
            total += millis[i] = Math.max(1, files[i].length() * 8 / bitrate(files[i]));
        }
        if (total == 0) return null;
        long at = (System.currentTimeMillis() - startedAt) % total;
        int i = 0;
        while (at >= millis[i]) at -= millis[i++];
        return new OnAir(files[i], at * bitrate(files[i]) / 8);
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(folder, ex.getRequestURI().getPath().substring("/files/".length()));
        if (!Arrays.asList(audioFiles()).contains(file)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveFeed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + getPort());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in station podcast</title><link>" + base + "/</link>"
                + "<description>The audio files of the stand-in station</description>\n");
        for (File file : audioFiles()) {
            String url = base + "/files/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            xml.append("<item><title>").append(escape(title(file))).append("</title><description>")
                    .append(escape(title(file) + ", " + file.length() / 1024 + " KB at " + bitrate(file) + " kbit/s"))
                    .append("</description><enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
                    .append("\" type=\"audio/mpeg\"/></item>\n");
        }
        send(ex, 200, "application/rss+xml; charset=UTF-8", xml.append("</channel></rss>\n").toString());
    }

    /** Sends the broadcast from where it is now, a tenth of a second at a time, until the listener leaves. */
    private void serveStream(HttpExchange ex) throws IOException {
        OnAir onAir = onAir();
        if (onAir == null) {
            send(ex, 503, "text/plain", "No audio in " + folder);
            return;
        }
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        // maxListeners only shows on the status page and no listener is turned away, unlike a
        // SHOUTcast server, which refuses listeners once full.
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        try (ex) {
            // This is a plain HTTP 200 with no icy- headers and no in-stream metadata, whereas a
            // SHOUTcast v1 server answers ICY 200 OK and sends metadata when the request asks for
            // it.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (; onAir != null; onAir = onAir()) {
                try (RandomAccessFile in = new RandomAccessFile(onAir.file(), "r")) {
                    byte[] tenth = new byte[bitrate(onAir.file()) * 125 / 10];
                    in.seek(onAir.offset());
                    for (int n; (n = in.read(tenth)) > 0; Thread.sleep(100)) {
                        out.write(tenth, 0, n);
                        out.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the station stops
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    private void serveStatus(HttpExchange ex) throws IOException {
        OnAir onAir = onAir();
        send(ex, 200, "text/html", "<html><body>" + currentListeners.get() + "," + (onAir != null ? 1 : 0) + ","
                + peakListeners.get() + "," + maxListeners + "," + uniqueListeners.size() + ","
                + (onAir != null ? bitrate(onAir.file()) : 0) + "," + (onAir != null ? escape(title(onAir.file())) : "")
                + "</body></html>");
    }
}
