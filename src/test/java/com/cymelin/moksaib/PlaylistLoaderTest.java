/*
 * Round-trips a Playlist through PlaylistLoader's save and load in the app's private files and
 * checks that items, order, folder, repeat mode and current index all come back. It also covers
 * the two failure cases: a missing file makes load throw FileNotFoundException, while a file
 * holding no playlist loads without throwing but sets isFailed.
 */
package com.cymelin.moksaib;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The playlist file the managers save and load. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void savesAndLoadsBackWithItsAge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder expected after loading, Audio625041, is the part of this path before the
        // slash.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio625041/list", "Audio625041/list");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.addTracks(
                new String[] {"one.mp3", "http://media.example.com/two.mp3"},
                new String[] {"One", "Two"},
                new String[] {"first", ""},
                new String[] {"asset", "file"}).build();
        // Index 1 is set so that load has to restore the current track as well as the items.
        saved.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Audio625041_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio625041_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        assertFalse(loader.isFailed());
        // Both bounds are wall-clock milliseconds read around save, so lastModified has to be the
        // time the file was written.
        assertTrue(loader.lastModified >= before && loader.lastModified <= after);
        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals("Audio625041", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(0).matches(saved.getItem(0)));
        assertEquals("first", loaded.getItem(0).description);
        assertEquals("Two", loaded.getItem(1).title);
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsNotFound() throws Exception {
        // Nothing has written this name, so load throws instead of reporting a failure.
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "Audio625042_playlist.json");
    }

    @Test
    public void aFileWithoutAPlaylistFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("Audio625043_playlist.json", Context.MODE_PRIVATE)) {
            // Text that is not a playlist; load returns normally and reports the problem only
            // through isFailed.
            out.write("<html>".getBytes("UTF-8"));
        }

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio625043_playlist.json");

        assertTrue(loader.isFailed());
    }
}
