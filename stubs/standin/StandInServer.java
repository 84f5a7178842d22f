/*
 * Stand-in for the remote content the app reaches (a live stream with its status page, a remote
 * playlist, files to download). It runs on this machine only, on the port of the system property
 * standin.port (8765 by default), and serves the files in stubs/standin/files/ (the system
 * property standin.files names another folder):
 *   GET /files/NAME   the file NAME
 *   GET /stream       a live stream: the folder's audio files sent in a loop at BITRATE kbit/s
 *   GET /7.html       the stream's SHOUTcast-style status line:
 *                     current listeners, status, peak, max, unique listeners, bitrate, song title
 * Start it with: java stubs/standin/StandInServer.java [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder = new File(System.getProperty("standin.files", "stubs/standin/files"));
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private volatile int peakListeners;
    private volatile String songTitle = "";

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/files/", this::sendFile);
        server.createContext("/stream", this::sendStream);
        server.createContext("/7.html", this::sendStatus);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
        }
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        File[] tracks = audioFiles();
        if (tracks.length == 0) {
            send(exchange, 404, "text/plain", "No audio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (uniqueListeners) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
        exchange.getResponseHeaders().set("Content-Type", contentType(tracks[0].getName()));
        exchange.sendResponseHeaders(200, 0);
        int bytesPerTenth = BITRATE * 1000 / 8 / 10;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % tracks.length) {
                songTitle = tracks[i].getName().replaceFirst("\\.[^.]*$", "");
                byte[] data = Files.readAllBytes(tracks[i].toPath());
                for (int at = 0; at < data.length; at += bytesPerTenth) {
                    out.write(data, at, Math.min(bytesPerTenth, data.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        int unique;
        synchronized (uniqueListeners) {
            unique = uniqueListeners.size();
        }
        // The second field is always 1 here; a SHOUTcast server reports 0 there when no source
        // feeds the stream.
        String line = listeners.get() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE + "," + songTitle;
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles((dir, name) -> contentType(name).startsWith("audio/") && !name.endsWith(".m3u"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8765);
        StandInServer server = new StandInServer(port).start();
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + server.folder);
        Thread.currentThread().join();
    }
}
