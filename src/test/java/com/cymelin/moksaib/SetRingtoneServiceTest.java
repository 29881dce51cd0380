/*
 * Tests SetRingtoneService by calling onHandleIntent directly with an audio item, an asset folder
 * and a sound type. Each test then checks the single local broadcast that comes back, the file
 * written to the public external folder for that type, the row inserted through MediaProvider and
 * the default URI that RingtoneManager reports. setUp registers the provider and a receiver before
 * creating the service. Each set call clears the received list, so a test sees only the broadcast
 * for its latest request.
 */
package com.cymelin.moksaib;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp; local broadcasts arrive through the main looper, so it is
     * read only after idling.
     */
    private final List<Intent> received = new ArrayList<>();
    private MediaProvider media;
    private SetRingtoneService service;

    /** The device's media store, as far as the service uses it: it keeps the rows and their MIME types. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keeps inserted values in order; the row at index n-1 has id n, which is how getType
         * finds a row from its URI.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes the caller makes to its own values do not alter the
            // stored row.
            rows.add(new ContentValues(values));
            // Ids start at 1: the first insert into EXTERNAL_CONTENT_URI returns that URI with /1
            // appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // A URI with no id parses to -1, so index -2; that URI, or any id not issued by
            // insert, throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * delete and update report zero rows changed, and query returns null; none of them touches
         * the stored rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registers the provider under MediaStore.AUTHORITY, so the service's resolver calls for
        // media URIs reach this instance.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
        // Lets a broadcast that carries the default category still match; one with no categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only onCreate runs; each request is then handled by calling onHandleIntent on this
        // instance, synchronously.
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
    }

    /**
     * Fails unless the request produced exactly one outcome broadcast, and returns that broadcast;
     * the folder extra names the assets directory the asset is read from.
     */
    private Intent set(AudioItem item, int type) {
        received.clear();
        service.onHandleIntent(new Intent(context, SetRingtoneService.class)
                .putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", "Audio625048")
                .putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void setsAnAssetAsEachSoundType() throws Exception {
        AudioItem chime = new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET);
        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio625048/chime.wav")) {
            // The array is sized by available(), and the assertion checks that one read filled it,
            // so the expected bytes are the whole asset.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        // These three arrays line up by index: type i must land in folder i, with only flag i set
        // to true.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent done = set(chime, types[i]);

            assertEquals("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET", done.getAction());
            assertEquals(types[i], done.getIntExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", 0));
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "chime.wav");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            // Rows build up across iterations in this test's provider, so iteration i reads row i
            // and expects id i + 1.
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < flags.length; j++) {
                // For the notification pass (i = 1), IS_NOTIFICATION must be true and IS_RINGTONE
                // and IS_ALARM false.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void downloadsAFileTrack() throws Exception {
        // One nonzero byte at offset 100 makes a copy that drops or shifts data fail the
        // comparison.
        byte[] body = new byte[4096];
        body[100] = 42;
        // This server binds its own port and is addressed directly by URL, so it does not rely on
        // any proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The title is empty on purpose; the assertions expect the row's title to fall back to
            // the file name taken from the URL.
            AudioItem bell = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3",
                    "", "", AudioItem.TrackType.FILE);
            Intent done = set(bell, RingtoneManager.TYPE_NOTIFICATION);

            assertEquals("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET", done.getAction());
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertEquals("bell.mp3", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anAssetThatDoesNotExistIsAnError() {
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        Intent done = set(missing, RingtoneManager.TYPE_ALARM);

        assertEquals("com.cymelin.moksaib.SetRingtoneService.ERROR", done.getAction());
        // The error message must name the asset that could not be found, and the broadcast still
        // carries the requested type.
        assertTrue(done.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE").contains("missing.wav"));
        assertEquals(RingtoneManager.TYPE_ALARM, done.getIntExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", 0));
        // A failed copy must leave no media row and no default alarm sound behind.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
