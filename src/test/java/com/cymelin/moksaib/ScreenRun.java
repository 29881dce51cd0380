/*
 * Runs a screen's Robolectric test against a loopback HTTP server that answers every request
 * routed through the JVM's http proxy properties, and against one playback service that serves
 * both binds and start commands. Intents for started services are drained from the shadow
 * application and dispatched by hand. The constructor overwrites the proxy properties after the
 * field initializers have saved their earlier values. close restores those values, destroys the
 * playback service and stops the server, so every run must be closed. statusPage is volatile
 * because the server's handler threads read it while a test thread may change it.
 */
package com.cymelin.moksaib;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a screen needs to run on the host (Robolectric) as it runs on a device: the playback
 * service it binds, its started services handed on, and the playlists' example.com hosts served by
 * a server on 127.0.0.1, reached through the JVM's standard http proxy properties.
 */
final class ScreenRun implements Closeable {
    /** The SHOUTcast status page of every stream: listeners 12, online, peak 30, max 100, unique 15, 128 kbps. */
    static final String STATUS_PAGE = "<html><body>12,1,30,100,15,128,Morning song</body></html>";
    /** What the streams' hosts serve as their status page; a test may set a page that is not SHOUTcast's. */
    volatile String statusPage = STATUS_PAGE;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final ServiceController<AudioService> audioController;
    private final HttpServer server;
    /**
     * Field initializers run before the constructor body sets the properties, so these hold the
     * values from before this run, or null if they were unset.
     */
    private final String proxyHost = System.getProperty("http.proxyHost");
    private final String proxyPort = System.getProperty("http.proxyPort");
    /**
     * Pre-incremented in run, so the first onStartCommand gets start id 1 and each later call gets
     * the next number.
     */
    private int startId;

    ScreenRun() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the proxy property;
        // backlog 0 means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context catches every path, so serve decides by path alone and ignores the
        // requested host.
        server.createContext("/", this::serve);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // create() runs onCreate once; this same instance answers binds and receives every start
        // command in run.
        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        // Makes bindService for AudioService connect to this instance's binder instead of creating
        // another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /** The one episode of the feed at http://feeds.example.com/NAME.xml. */
    static String episodeUrl(String feedName) {
        return "http://media.example.com/" + feedName + "/episode1.mp3";
    }

    /**
     * Paths ending in /7.html get statusPage, paths ending in .xml get a one-item RSS feed, and
     * any other path gets 404 with no body.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.endsWith("/7.html")) {
            body = statusPage;
        } else if (path.endsWith(".xml")) {
            String feedName = path.substring(path.lastIndexOf('/') + 1, path.length() - ".xml".length());
            body = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Talks</title>"
                    + "<item><title>Episode one</title><description>The first episode.</description>"
                    + "<enclosure url=\"" + episodeUrl(feedName) + "\" type=\"audio/mpeg\" length=\"1000\"/>"
                    + "</item></channel></rss>";
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
        // body; an empty statusPage therefore goes out as a 200 with no body.
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void idle() {
        // Runs everything queued on the main looper, so posted work, including new service starts,
        // has happened before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every service intent the app started to its service, in order, until none is left. */
    void handOn() throws Exception {
        // Handling one intent can start more services, so the queue is polled again after each
        // one; 50 rounds stop services that keep starting each other.
        for (int i = 0; i < 50; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new AssertionError("the services never settled");
    }

    /** Hands one service intent on: the playback service through onStartCommand, an IntentService handles it. */
    void run(Intent intent) throws Exception {
        // Needs an explicit component on the intent; an intent without one throws a
        // NullPointerException here.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // A fresh service is built for each intent and destroyed afterwards; onHandleIntent is
            // protected, so it is invoked by reflection on IntentService's declaration, on the
            // calling thread, not on a worker thread.
            ServiceController<? extends Service> service =
                    Robolectric.buildService(type.asSubclass(Service.class), intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            service.destroy();
        }
    }

    @Override
    public void close() {
        // The service is destroyed while the proxy still points at the server, so any requests it
        // makes while shutting down are still answered.
        audioController.destroy();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        server.stop(0);
    }

    private static void restore(String key, String value) {
        // A property that was unset before the run is cleared rather than set to a value.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
