/*
 * Stand-in for the servers the app reaches over HTTP, which can't be had here: the remote audio
 * host (plain files served from a folder) and a Shoutcast server (a live stream at /stream and its
 * status page /7.html). It listens on loopback only; its port comes from the system property
 * audiohost.port (default 8765), the port the shipped track arrays name on localhost.
 */
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class AudioHostServer
{
    public static final int DEFAULT_PORT = 8765;

    private final File folder;
    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    /** Listeners the stream admits at once; the status page reports it. */
    public volatile int maxListeners = 32;
    /** The stream's bitrate in kbps, reported by the status page. */
    public volatile int bitrate = 128;
    /** The file streamed at /stream, looped; null takes the stream off the air. */
    public volatile String streamFile;
    /** The title of what the stream plays; the file name when not set. */
    public volatile String songTitle;

    public AudioHostServer(File folder) throws IOException
    {
        this(folder, Integer.getInteger("audiohost.port", DEFAULT_PORT));
    }

    public AudioHostServer(File folder, int port) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public AudioHostServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String url(String path)
    {
        return "http://localhost:" + getPort() + "/" + path;
    }

    public synchronized String statusLine()
    {
        String title = songTitle != null ? songTitle : streamFile == null ? "" : streamFile;
        return currentListeners + "," + (streamFile != null ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + title;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.equals("7.html"))
                send(exchange, 200, "text/html",
                        ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            else if (path.equals("stream"))
                stream(exchange);
            else {
                File file = new File(folder, path);
                if (path.isEmpty() || path.contains("..") || !file.isFile())
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name)
    {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        String file = streamFile;
        synchronized (this) {
            if (file == null || currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "stream unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            byte[] data = Files.readAllBytes(new File(folder, file).toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Sent in real time at the bitrate, as a live stream is, and for a minute at most.
            long end = System.currentTimeMillis() + 60000;
            while (streamFile != null && System.currentTimeMillis() < end) {
                out.write(data);
                out.flush();
                Thread.sleep(data.length * 8L / Math.max(1, bitrate));
            }
        } catch (IOException | InterruptedException closedByListener) {
            // the listener hung up
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
