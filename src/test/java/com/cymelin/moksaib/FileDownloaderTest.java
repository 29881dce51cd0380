/*
 * Drives the FileDownloader service against a local HTTP server and reads the local broadcasts it
 * sends, whose actions all start with PREFIX. setUp starts the server, registers one receiver that
 * keeps every intent in received in arrival order, and creates the service. Each test then calls
 * onHandleIntent itself and reads outcomes, which idles the main looper first so queued broadcasts
 * have been delivered. The track handler can hold the second part of its body on the release
 * latch, so the cancel test can send CANCEL while a download is under way.
 */
package com.cymelin.moksaib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.cymelin.moksaib.FileDownloader.broadcast.";
    /**
     * 3 MiB = 3,145,728 bytes, sent as a first chunk of SIZE / 2 + 1 MiB = 2,621,440 bytes and a
     * rest of SIZE / 2 - 1 MiB = 524,288 bytes.
     */
    private static final int SIZE = 3 * 1024 * 1024;
    private final byte[] body = new byte[SIZE];
    /**
     * Counted down only by the cancel test, after CANCEL has been sent; the slow handler waits on
     * it for at most 10 seconds before writing the rest.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private FileDownloader downloader;
    private File target;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port; job reads the chosen one back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared up front while only the first chunk follows at once; the
            // success test checks PROGRESS carries this value as TOTAL_BYTES.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, SIZE / 2 + 1024 * 1024);
                out.flush();
                // Only a request with a query string, such as ?slow, pauses between the two
                // chunks; the plain path streams both straight away.
                if (exchange.getRequestURI().getQuery() != null) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, SIZE / 2 + 1024 * 1024, SIZE / 2 - 1024 * 1024);
            } catch (InterruptedException | java.io.IOException ignored) {
                // the client hung up
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // -1 means no body; the test expects the service to report this as ERROR with a
            // message containing 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers all five outcome actions, so the order of every broadcast can be
        // checked from the single list.
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create() is run, not start: the tests call onHandleIntent themselves, so the work
        // runs on the test thread or on a thread the test owns.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // One target in the cache dir for every test; the success test also checks that no ".part"
        // file is left beside it.
        target = new File(context.getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent job(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra("com.cymelin.moksaib.extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .putExtra("com.cymelin.moksaib.extra.TO_PATH", target.getPath());
    }

    /**
     * LocalBroadcastManager delivers on the main looper, so it is idled before reading; each
     * action then has PREFIX stripped, e.g. PREFIX + "ERROR" becomes "ERROR".
     */
    private List<String> outcomes() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) names.add(intent.getAction().substring(PREFIX.length()));
        return names;
    }

    @Test
    public void downloadsToThePathWithProgress() throws Exception {
        downloader.onHandleIntent(job("/track.mp3"));

        List<String> names = outcomes();
        assertEquals("DOWNLOADING", names.get(0));
        assertTrue(names.contains("PROGRESS"));
        assertEquals("DOWNLOADED", names.get(names.size() - 1));
        // The first PROGRESS intent is read; its TOTAL_BYTES must equal the length the server
        // declared.
        Intent progress = received.get(names.indexOf("PROGRESS"));
        assertEquals(SIZE, progress.getLongExtra("com.cymelin.moksaib.extra.TOTAL_BYTES", 0));
        assertEquals(target.getAbsolutePath(), received.get(names.size() - 1).getStringExtra("com.cymelin.moksaib.extra.TO_PATH"));
        assertArrayEquals(body, java.nio.file.Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void anErrorStatusIsBroadcastAsError() {
        downloader.onHandleIntent(job("/missing.mp3"));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), outcomes());
        assertTrue(received.get(1).getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());
    }

    @Test
    public void aCancelStopsTheDownloadWithOneCancelled() throws Exception {
        Intent job = job("/track.mp3?slow");
        // The download runs on its own thread because the server blocks halfway through the body
        // until release is counted down.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until the first PROGRESS, so CANCEL is sent while bytes are
        // flowing rather than before the request is made.
        while (!outcomes().contains("PROGRESS") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Intent cancel = new Intent("com.cymelin.moksaib.FileDownloader.action.CANCEL")
                .putExtra("com.cymelin.moksaib.extra.FROM_URI", job.getStringExtra("com.cymelin.moksaib.extra.FROM_URI"));
        // Sent through onStartCommand on the test thread while the worker is still inside
        // onHandleIntent for the job; 2 is the startId.
        downloader.onStartCommand(cancel, 0, 2);
        // Lets the server write its held chunk so the worker's download can return.
        release.countDown();
        worker.join(10000);
        // IntentService hands every started intent to onHandleIntent, the cancel too.
        downloader.onHandleIntent(cancel);

        List<String> names = outcomes();
        // Exactly one CANCELLED, even though the cancel reached both onStartCommand and
        // onHandleIntent.
        assertEquals(1, names.stream().filter("CANCELLED"::equals).count());
        assertFalse(names.contains("DOWNLOADED"));
        assertFalse(names.contains("ERROR"));
        assertFalse(target.exists());
    }
}
