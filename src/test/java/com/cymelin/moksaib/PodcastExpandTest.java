/*
 * Builds a playlist whose middle track is a podcast feed served by a local HTTP server and checks
 * how build expands it. Each feed item with an enclosure becomes a FILE track carrying the item's
 * title and description, while items without one are skipped. A page that is not RSS makes build
 * return null, and a cancel issued while the feed is being fetched cuts the playlist short. The
 * builder is a field so a server handler can cancel the same builder that is running build.
 */
package com.cymelin.moksaib;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A manager's EXPAND: podcast entries are fetched and replaced by their items' enclosures. */
@RunWith(RobolectricTestRunner.class)
public class PodcastExpandTest {
    /**
     * Three items; the middle one has no enclosure, so expanding this feed adds two tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\"><channel><title>Show</title><description>All episodes</description>\n"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"http://media.example.com/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>\n"
            + "<item><title>Notes</title><description>No audio</description></item>\n"
            + "<item><title>Episode 2</title><description>The second</description>"
            + "<enclosure url=\"http://media.example.com/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>\n"
            + "</channel></rss>\n";

    private HttpServer server;
    private Playlist.PlaylistBuilder builder;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        builder = new Playlist.PlaylistBuilder("Audio625044/list", "Audio625044/list");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * With cancelFirst the handler cancels the shared builder before it answers, so the cancel
     * lands while build is waiting on the fetch.
     */
    private void serve(final String path, final String body, final boolean cancelFirst) {
        server.createContext(path, exchange -> {
            if (cancelFirst) {
                builder.cancel();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Tracks in order: asset, podcast, stream; after expansion the episodes sit between the asset
     * and the stream.
     */
    private Playlist expand(String path) {
        String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return builder.addTracks(
                new String[] {"one.mp3", feedUrl, "http://radio.example.com:8000/live"},
                new String[] {"One", "Podcast", "Live"},
                new String[] {"", "", ""},
                new String[] {"asset", "podcast", "stream"}).build();
    }

    @Test
    public void replacesThePodcastByOneFileTrackPerEnclosure() {
        serve("/feed.xml", FEED, false);

        Playlist playlist = expand("/feed.xml");

        // 3 tracks - 1 podcast + 2 enclosures = 4.
        assertEquals(4, playlist.size());
        assertEquals("one.mp3", playlist.getItem(0).uri);
        AudioItem first = playlist.getItem(1);
        assertEquals("http://media.example.com/ep1.mp3", first.uri);
        assertEquals(AudioItem.TrackType.FILE, first.type);
        assertEquals("Episode 1", first.title);
        assertEquals("The first", first.description);
        assertEquals("Episode 2", playlist.getItem(2).title);
        assertEquals("http://radio.example.com:8000/live", playlist.getItem(3).uri);
    }

    @Test
    public void aFeedThatIsNotRssFailsTheExpansion() {
        serve("/page.html", "<html><body>Not a feed</body></html>", false);

        assertNull(expand("/page.html"));
    }

    @Test
    public void aCancelDuringTheFetchDropsTheFeedAndTheRest() {
        serve("/feed.xml", FEED, true);

        Playlist playlist = expand("/feed.xml");

        assertTrue(builder.isCancelled());
        // Only the asset, added before the feed, remains: the stream after the podcast is dropped
        // as well.
        assertEquals(1, playlist.size());
    }
}
