/*
 * Drives AudioCacheService only through start intents. A JDK HttpServer on a free local port
 * serves one audio track and one HTML page. Services that the cache service starts are only
 * recorded by Robolectric, so runStartedServices builds each one and calls its onHandleIntent.
 * Local broadcasts collected in order are then checked after download, delete, save and reload of
 * the cache index, and on the error and skip paths. AsyncTasks run inline, so each step is
 * finished by the time its assertions run.
 */
package com.cymelin.moksaib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService's jobs through its intents, with FileDownloader, the saver and the loader
 * handed on through Robolectric and tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes are joined with short names in start(), last() and the filter, so a change
     * here must match the service's action, broadcast and extra strings.
     */
    private static final String ACTION = "com.cymelin.moksaib.AudioCache.action.";
    private static final String BROADCAST = "com.cymelin.moksaib.AudioCache.broadcast.";
    private static final String EXTRA = "com.cymelin.moksaib.extra.";
    /**
     * The exact body served for /track.mp3; the cached file must equal it byte for byte.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the chosen port back for each
        // request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", TRACK));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", "<html></html>".getBytes()));
        server.start();
        // Running AsyncTask work on the calling thread removes any need to wait for background
        // threads in the tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // The category is added because a filter rejects an intent carrying any category the
        // filter lacks, so broadcasts sent with CATEGORY_DEFAULT would otherwise be missed.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here; each test delivers its own commands through start().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the receiver is unregistered, so any broadcast sent
        // while the service shuts down is still collected. The server stops last with no delay.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadCachesTheTrackWithItsFile() throws Exception {
        String uri = download("/track.mp3");

        assertTrue(service.isCachedFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // The path comes from the service's index, so this checks both that the index points at
        // the file and that the file holds the served bytes.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals(BROADCAST + "DOWNLOADED", last().getAction());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = download("/track.mp3");
        String path = service.getItemPath(uri);

        start("DELETE", "FROM_URI", uri);
        // Idling the main looper delivers the local broadcasts the delete produced before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCachedFile(uri));
        assertEquals(BROADCAST + "DELETED", last().getAction());
        // The DELETED broadcast carries the removed path in TO_PATH, so a listener can tell which
        // file went away.
        assertEquals(path, last().getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveCacheThenLoadCacheGivesTheSameIndex() throws Exception {
        String uri = download("/track.mp3");

        start("SAVE_CACHE", "FILENAME", "test_cache.json");
        runStartedServices();
        // findCache returns the in-memory map for that file name. Holding the one from after the
        // save lets the test compare it with the one rebuilt by the load.
        AudioCacheMap saved = AudioCacheService.findCache("test_cache.json");
        assertEquals(BROADCAST + "SAVED", last().getAction());

        start("LOAD_CACHE", "FILENAME", "test_cache.json");
        runStartedServices();
        AudioCacheMap loaded = AudioCacheService.findCache("test_cache.json");

        // Loading must build a new map rather than keep the saved one, yet serialize identically
        // and still know the downloaded track.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isCached(uri));
        assertEquals(json(saved), json(loaded));
    }

    @Test
    public void downloadOfAPageOrOfAMissingFileEndsInError() {
        // /page.mp3 is served as text/html, and /missing.mp3 matches no context, so the server
        // answers 404. Both must leave an ERROR item with a non-empty message naming the URI.
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = download(name);

            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCachedFile(uri));
            assertEquals(BROADCAST + "ERROR", last().getAction());
            assertEquals(uri, last().getStringExtra(EXTRA + "FILE"));
            assertTrue(last().getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
        }
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the DOWNLOAD command must do nothing.
        shadowOf(manager).setActiveNetworkInfo(null);

        start("DOWNLOAD", "FROM_URI", url("/track.mp3"));

        // Nothing was started, no item was recorded and no foreground notification was posted, so
        // the request was dropped before any work began.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url("/track.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aTrackAlreadyCachedIsNotDownloadedAgain() {
        String uri = download("/track.mp3");

        start("DOWNLOAD", "FROM_URI", uri);

        assertNull(shadowOf(app).getNextStartedService());
        // A second request for a cached URI starts no downloader. The item stays READY instead of
        // going back into a download state.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    private String download(String path) {
        String uri = url(path);
        start("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        return uri;
    }

    private void start(String action, String extra, String value) {
        // Passes flags 0 and start id 1 through the controller, so the service sees the same call
        // a real start would make.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    /** Runs each service started so far (FileDownloader, saver, loader) on its intent, then delivers the broadcasts. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // The started class is built with its own intent and created, as the system would
                // do before handing work to it.
                Object started = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
                // getDeclaredMethod finds onHandleIntent only when the started class declares it
                // itself, and setAccessible is needed because it is protected.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(started, intent);
            } catch (ReflectiveOperationException e) {
                // Any reflective failure fails the test rather than being skipped.
                throw new AssertionError(e);
            }
            // Idling after each service delivers its broadcasts. It also lets any service it
            // started be picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent last() {
        // Throws if nothing has been received, which fails the test at the first missing
        // broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Compares maps by their serialized form, because the two instances are never equal by
     * identity.
     */
    private static String json(AudioCacheMap map) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        return out.toString("UTF-8");
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed-length 200 reply whose length is the exact body size, and the stream is
        // closed to complete the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
