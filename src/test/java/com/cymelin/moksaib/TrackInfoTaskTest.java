/*
 * Robolectric tests for the three track-info tasks. The stream task reads a status page from a
 * local JDK HttpServer, while the file and asset tasks read tags that ShadowMediaMetadataRetriever
 * holds for a URL, a path or a descriptor source. Each test executes a task, and run waits for its
 * background work, then idles the main looper so the listener records exactly one result. The
 * results list and server are shared per test instance, and tearDown stops any server that serve
 * started.
 */
package com.cymelin.moksaib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three track-info tasks, as the screens' "Track info" job runs them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Collects every callback. run expects exactly one entry, so a test that runs a second task
     * clears the list first.
     */
    private final List<TrackInfo2> results = new ArrayList<>();
    private final TrackInfoTaskListener listener = new TrackInfoTaskListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo2 info) {
            // Robolectric's main looper is paused, so the callback only arrives when run idles it;
            // this check fails if a task delivers its result off the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(info);
        }
    };
    /**
     * Only serve sets this; tearDown stops it so the port is released even after a failed
     * assertion.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void streamReadsShoutcastStatusPage() throws Exception {
        // The fields read as 12 current, 1 online, 40 peak, 100 max, 9 unique and 128 bitrate. The
        // title keeps its own comma, so everything after the sixth comma must stay whole.
        String url = serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band, The - Song</body></html>");
        // The server only answers /7.html, yet the URL ends in /stream, so this passes only if the
        // task builds the status-page URL from the host and port.
        TrackInfo2 info = run(new StreamMetadataTask(listener).execute(url));
        assertTrue(info.isStream());
        assertEquals("Band, The - Song", info.getSongTitle());
        assertEquals(1, info.online);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void streamGivesNullForOtherPagesAndRefusedPorts() throws Exception {
        // A page without the comma-separated line gives null rather than partial info.
        String url = serve("<html><body><h1>Welcome</h1></body></html>");
        assertNull(run(new StreamMetadataTask(listener).execute(url)));

        results.clear();
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // run still requires one callback, so a failure is delivered to the listener as null, not
        // skipped.
        assertNull(run(new StreamMetadataTask(listener).execute("http://127.0.0.1:" + port + "/stream")));
    }

    @Test
    public void fileReadsTags() throws Exception {
        String url = "http://media.example.com/a/track.mp3";
        // Tags are registered against the exact string the task passes as its data source; the
        // shadow does no network access.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackInfo2 info = run(new FileMetadataTask(listener).execute(url));
        assertFalse(info.isStream());
        assertEquals("Morning", info.getSongTitle());
        assertEquals("Quartet", info.artist);
        assertEquals("Days", info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void fileGivesNullWhenSourceFails() throws Exception {
        String path = "/sdcard/missing.mp3";
        // This makes setting that data source throw, which the task must turn into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertNull(run(new FileMetadataTask(listener).execute(path)));
    }

    @Test
    public void assetReadsTagsWithFallbacksAndClosesDescriptor() throws Exception {
        // A real file gives a valid descriptor; its 64 zero bytes are never parsed, since the
        // shadow answers from registered tags.
        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Robolectric's own ParcelFileDescriptor.close() needs java.io opened to reflection on
        // JDK 17, so the descriptor here is closed through the JDK.
        final FileInputStream in = new FileInputStream(file);
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(in.getFD()) {
            @Override
            public void close() throws IOException {
                in.close();
            }
        };
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, file.length());
        // The source is built from the same descriptor, offset and length the task passes, so the
        // shadow lookup matches.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        // No ARTIST tag is set, so the artist must fall back to ALBUMARTIST, and the missing album
        // must come back as an empty string.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Bells");
        // The year must be the first four characters, "1999".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "19990102");
        TrackInfo2 info = run(new AssetMetadataTask(listener).execute(afd));
        assertEquals("Chime", info.getSongTitle());
        assertEquals("Bells", info.artist);
        assertEquals("", info.album);
        assertEquals("1999", info.year);
        // Closing pfd closes in, whose descriptor afd returns, so an invalid descriptor proves the
        // task closed afd.
        assertFalse(afd.getFileDescriptor().valid());
    }

    /** Waits for a task the test executed and returns what its listener received. */
    private TrackInfo2 run(AsyncTask<?, ?, TrackInfo2> task) throws Exception {
        // Waits at most 15 seconds and throws TimeoutException on expiry; the returned value is
        // ignored because the listener's copy is what counts.
        task.get(15, TimeUnit.SECONDS);
        // Runs the queued completion callback that hands the result to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** Serves the page at /7.html on 127.0.0.1 and returns a stream URL on that host and port. */
    private String serve(final String page) throws IOException {
        // Port 0 gives an ephemeral port, and backlog 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // The declared length matches the UTF-8 body exactly, so the client reads the
                // whole page.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
