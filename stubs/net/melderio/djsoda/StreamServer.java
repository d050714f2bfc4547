package net.melderio.djsoda;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the stream server that the app's live-stream track talks to, which can't be had
 * here. On localhost it serves /live, an endless audio/mpeg stream that repeats the folder's
 * silence.mp3 at its bitrate; /7.html, the status page with the figures of its own state; and
 * every other path as a file from the folder.
 * Start: java -cp target/classes net.melderio.djsoda.StreamServer PORT FOLDER "SONG TITLE"
 */
public final class StreamServer {

    /**
     * The bitrate of silence.mp3, in kbps, which sets the pace of /live.
     */
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final String songTitle;
    /**
     * The address of each listener connected to /live now.
     */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    public StreamServer(int port, File folder, String songTitle) throws IOException {
        this.folder = folder;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path);
                if (file.isFile()) {
                    send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
     * and song title, comma-separated in the body.
     */
    private synchronized String status() {
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS
                + "," + new HashSet<>(listeners).size() + "," + BITRATE + "," + songTitle
                + "</body></html>";
    }

    /**
     * Streams until the listener goes away or the server stops; a listener past the limit is
     * turned away.
     */
    private void live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] silence = Files.readAllBytes(new File(folder, "silence.mp3").toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Bytes times 8 over kilobits per second gives the file's length in milliseconds.
            long millis = silence.length * 8L / BITRATE;
            while (true) {
                out.write(silence);
                out.flush();
                Thread.sleep(millis);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("Serving " + args[1] + " on http://localhost:" + server.getPort() + "/");
    }
}
