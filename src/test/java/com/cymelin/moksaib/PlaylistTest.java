/*
 * Exercises Playlist built by PlaylistBuilder from four parallel arrays (locations, titles,
 * descriptions, types) and then moves through it. advance and previous return whether the current
 * index moved, and each test reads the index back after them under one repeat mode or under
 * shuffle.
 */
package com.cymelin.moksaib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Building a playlist from the track arrays, and moving through it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three tracks, one of each type: an asset, a downloadable file and a live stream; index i of
     * every array describes track i.
     */
    private static Playlist build(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio625040/list", "Audio625040/list");
        builder.repeatMode = repeatMode;
        return builder.addTracks(
                new String[] {"one.mp3", "http://media.example.com/two.mp3", "http://radio.example.com:8000/three"},
                new String[] {"One", "Two", "Three"},
                new String[] {"first", "second", "third"},
                new String[] {"asset", "file", "stream"}).build();
    }

    @Test
    public void buildsFromTheTrackArrays() {
        Playlist playlist = build(Playlist.RepeatMode.OFF);

        assertEquals(3, playlist.size());
        assertEquals("Audio625040", playlist.folder);
        // A new playlist has no current track, shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertEquals("one.mp3", asset.uri);
        assertTrue(asset.isAsset());
        assertEquals("Two", playlist.getItem(1).title);
        assertEquals("second", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertEquals(2, playlist.indexOfUri("http://radio.example.com:8000/three"));
    }

    @Test
    public void offStopsAtEitherEnd() {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        // With OFF, advancing past the last track (2) and going back before the first (0) both
        // return false and leave the index where it was.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void allTracksWrapsAround() {
        Playlist playlist = build(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: advancing from 2 gives 0, and previous from 0 gives 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnlyACompletedTrack() {
        Playlist playlist = build(Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays only after a COMPLETED advance, so the index stays 1; a MANUAL advance
        // still moves on to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The current index is set to 1 before shuffling to check that the same track is still
        // current afterwards.
        playlist.shuffle();

        assertEquals("http://media.example.com/two.mp3", playlist.getCurrentItem().uri);
        boolean[] played = new boolean[3];
        played[playlist.getCurrentIndex()] = true;
        // With OFF the walk ends instead of wrapping; every advance must land on a track not yet
        // seen, so all three are visited exactly once.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertFalse(played[playlist.getCurrentIndex()]);
            played[playlist.getCurrentIndex()] = true;
        }
        assertTrue(played[0] && played[1] && played[2]);
    }
}
