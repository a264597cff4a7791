/*
 * Tests the background info tasks against a local AudioHostServer: MetadataFetchTask reads
 * live-stream figures from the server's status page, while LocalInfoTask and RemoteInfoTask read
 * tags through the media metadata retriever. Every callback is appended to calls, so each test
 * checks both the order and the content of the results.
 */
package com.obvavik.mohamedtablawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import audiohost.AudioHostServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AudioHostServer server;
    /**
     * Holds metadata objects, null results and error strings in the order they arrive.
     */
    private final List<Object> calls = new ArrayList<>();
    private final MetadataFetchTask.TrackListener listener = new MetadataFetchTask.TrackListener() {
        @Override public void onMetadata(StreamMetadata metadata) { calls.add(metadata); }
        // Errors are recorded as "message code", for example a URI followed by -1.
        @Override public void onError(String message, int code) { calls.add(message + " " + code); }
    };

    @Before
    public void startServer() throws Exception {
        // A temporary folder with one four-byte file; port 0 lets the server pick a free port.
        File folder = Files.createTempDirectory("audiohost").toFile();
        Files.write(new File(folder, "song.wav").toPath(), new byte[] {1, 2, 3, 4});
        server = new AudioHostServer(folder, 0).start();
    }

    @After
    public void stopServer() {
        // Cleared before stopping, so no test's live stream setting carries over.
        server.streamFile = null;
        server.stop();
    }

    /**
     * Blocks on get() until the background work ends, then idles the main looper so the callbacks
     * posted there run.
     */
    private static void run(InfoTask<?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamFiguresComeFromTheServersStatusPage() throws Exception {
        server.streamFile = "song.wav";
        server.songTitle = "Song, live";
        server.bitrate = 96;
        server.maxListeners = 40;
        // Two listeners from one address and client: two current, one unique.
        InputStream first = new URL(server.url("stream")).openStream();
        InputStream second = new URL(server.url("stream")).openStream();
        first.read();
        second.read();

        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(server.url("stream"));
        run(task);
        // Closed only after the task has read the figures.
        first.close();
        second.close();

        assertEquals(1, calls.size());
        StreamMetadata metadata = (StreamMetadata) calls.get(0);
        // Online 1, two current listeners from one address and client, one unique listener, max
        // 40, peak 2, bitrate 96, then the title.
        assertEquals("1 2 1 40 2 96 Song, live", metadata.online + " " + metadata.currentListeners + " "
                + metadata.uniqueListeners + " " + metadata.maxListeners + " " + metadata.peakListeners + " "
                + metadata.bitrate + " " + metadata.getTitle());
    }

    // Each failure is reported with the stream's URI and its code, then the empty figures follow.
    @Test
    public void unreadableOrUnparsableStatusPageGivesAnErrorThenEmptyFigures() throws Exception {
        // Answers every path with an HTML page that is not a status page, which gives code -3.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "<html><body>Server is busy</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        String busy = "http://localhost:" + other.getAddress().getPort() + "/stream";
        // The URL stays valid after the stop, so fetching it fails with -1; "no server" is not a
        // URL at all and gives -2.
        String down = server.url("stream");
        server.stop();
        try {
            for (String uri : new String[] {busy, down, "no server"}) {
                MetadataFetchTask task = new MetadataFetchTask(listener);
                task.execute(uri);
                run(task);
            }
        } finally {
            other.stop(0);
        }

        assertEquals(List.of(busy + " -3", StreamMetadata.empty(), down + " -1", StreamMetadata.empty(),
                "no server -2", StreamMetadata.empty()), calls);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        // Tags are registered under the same file descriptor, offset and length that the task will
        // open.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        LocalInfoTask task = new LocalInfoTask(calls::add);
        task.execute(asset);
        run(task);

        TrackMetadata tags = (TrackMetadata) calls.get(0);
        // The genre is empty, not null, since a null would print as "null" in this string.
        assertEquals("Artist|Album|2020|", tags.artist + "|" + tags.album + "|" + tags.year + "|" + tags.genre);
    }

    // A file whose tags can't be read gives the callback null.
    @Test
    public void remoteFileTagsAreReadAndUnreadableTagsGiveNull() throws Exception {
        String good = server.url("song.wav");
        String bad = server.url("missing.wav");
        // The good URL returns a genre; setting the bad URL as a data source throws.
        ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());

        for (String url : new String[] {good, bad}) {
            RemoteInfoTask task = new RemoteInfoTask(calls::add);
            task.execute(url);
            run(task);
        }

        assertEquals("Genre", ((TrackMetadata) calls.get(0)).genre);
        // The bad URL yields a null result, and each task reports exactly once.
        assertNull(calls.get(1));
        assertEquals(2, calls.size());
    }
}
