/*
 * Drives AudioService through start commands while Robolectric's ShadowMediaPlayer reports every
 * source as 5000 ms long. Advancing the main looper's clock moves playback, so positions, track
 * ends and scheduled errors follow from the idle times. Local broadcasts are collected in order,
 * and states(), last() and countErrors() read them back. The tests cover play, pause, stop,
 * skipping, the repeat modes, seeking, failures and waiting for a playlist to load.
 */
package com.cymelin.moksaib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FILE = "http://media.example.com/one.mp3";
    private static final String STREAM = "http://radio.example.com:8000/live";
    /**
     * Every test's timing is counted against this length; idling DURATION + 200 always carries a
     * track past its end.
     */
    private static final int DURATION = 5000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Each source gets the same duration with no preparation delay, so playback starts on the
        // first idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The category matches broadcasts sent with CATEGORY_DEFAULT; a filter without it would
        // reject them.
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.cymelin.moksaib.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Takes pairs of file and type. For example, threeKinds() gives three tracks titled Track 0,
     * Track 1 and Track 2 with null descriptions. The name and class name tie the list to
     * Audio625048, which the notification test relies on.
     */
    private Playlist playlist(String... filesAndTypes) {
        int n = filesAndTypes.length / 2;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            titles[i] = "Track " + i;
            types[i] = filesAndTypes[2 * i + 1];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio625048/test_list";
        builder.className = "com.cymelin.moksaib.Audio625048";
        return builder.addTracks(files, titles, new String[n], types).build();
    }

    private Playlist threeKinds() {
        return playlist("chime.wav", "asset", FILE, "file", STREAM, "stream");
    }

    private void send(String action, int index) {
        // Calling onStartCommand directly and then idling for 0 ms runs the tasks the command
        // posted without moving the clock.
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private void play(Playlist list, int index) {
        // The playlist is set first, so the play command's index refers to this list.
        service.setPlaylist(list);
        send(service.getPlayAction(), index);
    }

    private void idle(long millis) {
        // Moving the looper clock is what advances the shadow player's position and fires
        // end-of-track and scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.cymelin.moksaib.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with that action, or null when none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals("com.cymelin.moksaib.broadcast." + action)) found = intent;
        }
        return found;
    }

    @Test
    public void playsATrackWithPositionAndDuration() {
        Playlist list = threeKinds();
        play(list, 1);
        idle(2000);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(FILE, service.getCurrentItem().uri);
        assertEquals(DURATION, service.getDuration());
        // Both the service position and the last POSITION_CHANGED broadcast read 2000 after idling
        // 2000 ms from the start.
        assertEquals(2000, service.getPosition());
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", -1));
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT"));
        assertEquals(0, last("STATE_CHANGED").getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", -1));
        assertNotNull(last("TRACK_CHANGED"));
        // Only two state changes arrive, Preparing then Playing, with no stray states in between.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // While playing, a foreground notification reopens the owning screen.
        ShadowService shadow = shadowOf(service);
        PendingIntent tap = shadow.getLastForegroundNotification().contentIntent;
        assertEquals("com.cymelin.moksaib.Audio625048", shadowOf(tap).getSavedIntent().getComponent().getClassName());
        assertFalse(shadow.isForegroundStopped());
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumes() {
        Playlist list = threeKinds();
        play(list, 1);
        idle(1000);
        send(service.getPauseAction(), -1);
        idle(1000);

        assertTrue(service.isPaused());
        assertEquals(1000, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service.getPlayAction(), list.getCurrentIndex());
        idle(500);
        assertTrue(service.isPlaying());
        // Pausing at 1000 ms holds the position, and 500 ms after resuming it reads 1000 + 500 =
        // 1500, so the paused second did not count.
        assertEquals(1500, service.getPosition());
        assertEquals("Playing", states().get(states().size() - 1));
    }

    @Test
    public void stopReleasesTheTrack() {
        play(threeKinds(), 1);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Stopping releases the track, so the position reads -1 and the now-playing text is empty.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertEquals("", service.getNowPlayingText());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousMoveAndPlay() {
        Playlist list = threeKinds();
        play(list, 1);
        // Starting from index 1, Next moves to index 2, the stream.
        send(service.getNextAction(), -1);
        idle(200);
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service.getPrevAction(), -1);
        // Two Prev commands step from 2 back to 0, the asset.
        send(service.getPrevAction(), -1);
        idle(200);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // The first track of the asset folder has no track before it while repeat is off.
        send(service.getPrevAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist list = threeKinds();
        play(list, 2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 2 at its end. ALL_TRACKS then wraps 2 to 0, and OFF moves 0 to
        // 1. After Next moves to 2, the end of the last track with repeat off stops playback while
        // keeping index 2.
        idle(DURATION + 200);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(DURATION + 200);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(DURATION + 200);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        idle(DURATION + 200);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePosition() {
        play(threeKinds(), 1);
        service.seekTo(3000);
        idle(500);

        // Seeking to 3000 and then playing 500 ms gives 3000 + 500 = 3500.
        assertEquals(3500, service.getPosition());
    }

    @Test
    public void aFailingTrackIsReportedAndSkipped() {
        // FILE throws when opened, while STREAM opens and then fails 1000 ms into playback, so one
        // test covers both failure points.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo dropping = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        dropping.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), dropping);
        Playlist list = threeKinds();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(list, 1);

        // The file fails to open: the stream plays next.
        assertEquals("Unable to play Track 1.", last("ERROR").getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE"));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The stream fails while playing: the asset plays next.
        idle(1200);
        assertEquals("Unable to play Track 2.", last("ERROR").getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE"));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A track that played ends the run of failures, so the round goes on.
        idle(DURATION + 200);
        // Trace: the file fails (1), the stream fails at 1000 ms (2), and the asset plays to its
        // end. The file fails again (3), and the stream has played only 200 ms since starting, so
        // it is still before its 1000 ms error.
        assertEquals(3, countErrors());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playStopsWhenEveryTrackFails() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("unreachable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        play(playlist(FILE, "file", STREAM, "stream"), 0);

        // Each track fails once and playback then stops, rather than cycling through the failing
        // list forever.
        assertEquals(2, countErrors());
        assertTrue(service.isStopped());
    }

    @Test
    public void anAssetThatDoesNotExistIsAnError() {
        // The only track is an asset the app lacks; its error is reported and, with nothing left,
        // playback stops.
        play(playlist("missing.wav", "asset"), 0);

        assertEquals("Unable to play Track 0.", last("ERROR").getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void anEmptyPlaylistIsAnError() {
        play(playlist(), 0);

        assertEquals(context.getString(R.string.error_no_playlist),
                last("ERROR").getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // An empty list reports error_no_playlist without ever sending a state change.
        assertTrue(states().isEmpty());
    }

    @Test
    public void aPlayForAnotherListWaitsForItsManager() {
        Playlist list = threeKinds();
        // Play names a playlist id and gives a PendingIntent that starts Audio625048's playlist
        // manager. The service fires it and waits, stopped, until a list with that id is loaded.
        Intent load = new Intent("com.cymelin.moksaib.Audio625048.PlaylistManager.action.LOAD")
                .setClassName(context, "com.cymelin.moksaib.Audio625048_PlaylistManager");
        Intent play = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", 2)
                .putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", list.id)
                .putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);

        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Another manager's list does not end the wait.
        Playlist other = playlist(FILE, "file");
        // A different id must leave the service waiting.
        other.id = "Audio625047/other_list";
        AudioService.onPlaylistLoaded(other);
        idle(200);
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(list);
        idle(200);
        // Only the list with the awaited id is taken, and play starts at the requested index 2.
        assertEquals(list, service.getPlaylist());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anExpandedListOrAScreenEndsTheWait() {
        Playlist list = threeKinds();
        Intent play = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", list.id)
                .putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, new Intent(context, FileDownloader.class), 0));
        service.onStartCommand(play, 0, 1);
        // An expanded list arriving first ends the wait, so the later onPlaylistLoaded is not
        // taken.
        AudioService.onPlaylistExpanded(list);
        AudioService.onPlaylistLoaded(list);
        idle(200);
        assertNull(service.getPlaylist());

        service.onStartCommand(play, 0, 2);
        // Turning auto-play off during the wait also ends it. The loaded list is ignored and the
        // service stays stopped.
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(list);
        idle(200);
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
    }

    private int countErrors() {
        int n = 0;
        for (Intent intent : received) {
            // Only ERROR actions end with ERROR, so the other collected broadcasts are never
            // counted.
            if (intent.getAction().endsWith("ERROR")) n++;
        }
        return n;
    }
}
