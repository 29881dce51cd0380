/*
 * Runs playback as a service that is both started and bound. onStartCommand maps the PLAY, PAUSE,
 * STOP, PREV and NEXT actions to private methods. Each track gets a new MediaPlayer, prepared
 * asynchronously, and the prepared, completion and error listeners move through the Playlist.
 * Every state change goes through setState, which copies the state into the playlist, adds or
 * removes the foreground notification, runs a one-second position ticker while playing and
 * broadcasts STATE_CHANGED. A PLAY for a list the service does not hold fires that list's load
 * intent and waits; onPlaylistLoaded and onPlaylistExpanded end the wait.
 */
package com.cymelin.moksaib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, one MediaPlayer per track. Commands come
 * as started-service intents, state goes out as local broadcasts, and the screens bind to read it.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Screens get these values through the get...Action methods to build their command intents.
     */
    private static final String ACTION_PLAY = "com.cymelin.moksaib.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cymelin.moksaib.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cymelin.moksaib.audio.action.STOP";
    private static final String ACTION_PREV = "com.cymelin.moksaib.audio.action.PREV";
    private static final String ACTION_NEXT = "com.cymelin.moksaib.audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_playback";

    /* The running service, for the playlist managers' hooks; set and read on the main thread. */
    private static AudioService instance;

    /* Consecutive tracks skipped after playback errors; the screens reset it on every command. */
    public int startIndex;

    /**
     * The list being played; it stays null until a screen hands one over or an awaited list is
     * loaded.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; the position, duration, seek and resume
     * paths check it before using the player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /* A PLAY for a playlist not yet loaded waits here until its manager loads it; a screen that
       hands over its own list turns autoPlay off, which ends the wait. */
    private boolean autoPlay;
    /**
     * The id of the list a PLAY waits for, with pendingTrackIndex as the track to start; null when
     * nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Used both as the foreground notification's id and as the request code of its PendingIntent.
     */
    private int notificationId;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself every second only while Playing; setState removes it on
            // every change and posts it again on Playing, so only one copy runs.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcastIntent("com.cymelin.moksaib.broadcast.POSITION_CHANGED");
                intent.putExtra("com.cymelin.moksaib.extra.SEEK_POSITION", player.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A successful prepare resets the error-skip counter, so later failures count from
            // zero.
            startIndex = 0;
            // A pause that came while preparing keeps the track paused.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist picks the next track; false ends playback through stop().
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                prepare(playlist.getCurrentItem());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlaybackError();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static hooks find nothing once the service is
        // gone.
        instance = this;
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.nextId();
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.cymelin.moksaib.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.cymelin.moksaib.extra.PLAYLIST_ID");
            // For example, while holding list "a", a PLAY for "b" fires b's load intent and waits;
            // a PLAY for "a", or one with no PLAYLIST_ID, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the list in hand: have its manager load it, and play once it is loaded.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait; autoPlay stays true, but with a null
                    // id no loaded list can match.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // PREV and NEXT move the playlist first and then play its new current index; when the
            // playlist refuses the move, nothing happens.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    /** A manager loaded p from its file: a PLAY waiting for that list plays it now. */
    public static void onPlaylistLoaded(final Playlist p) {
        // Posting to the main looper keeps the service's fields read and written on the main
        // thread, whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Three conditions must hold: a service exists, a PLAY is waiting (autoPlay), and
                // the loaded list is the one awaited; any other load is ignored.
                if (service != null && service.autoPlay && p.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(p);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** A manager expanded seed: the screen hands over the new list, so a PLAY stops waiting for it. */
    public static void onPlaylistExpanded(final Playlist seed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the wait is cleared; autoPlay is left as it is and nothing is played here.
                if (service != null && seed.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public void setAutoPlay(boolean b) {
        autoPlay = b;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // With no current item, as after stop(), this counts as not streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return prepared;
    }

    public int getPosition() {
        // -1 whenever no player is prepared, including while a track is still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An untitled track shows its URI instead.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /* Plays track index of the playlist (-1: its current track, else the first); resumes it when paused. */
    private void play(int index) {
        // A missing or empty list only broadcasts an error and leaves the playback state
        // unchanged.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index 7 in a five-track list whose current index is 2 plays track 2;
            // when the current index is not valid either, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same track is left alone while playing or preparing, and resumes when paused:
        // start() on a prepared player, or back to Preparing so onPrepared starts it. Without this
        // check, a repeated PLAY would restart the track from the beginning.
        if (state != PlaybackState.Stopped && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // Every track gets a new MediaPlayer, and the old one is released first.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED and the now-playing text go out before preparing begins, so screens can
        // show the new title while it loads.
        broadcastManager.sendBroadcast(broadcastIntent("com.cymelin.moksaib.broadcast.TRACK_CHANGED"));
        Intent textIntent = broadcastIntent("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off, which needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder; for example, folder "folder"
                // and uri "a.mp3" open "folder/a.mp3", and an empty folder means the asset root.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; the prepared listener or the error listener reports
            // the outcome later.
            player.prepareAsync();
        } catch (IOException e) {
            onPlaybackError();
        }
    }

    /* Reports the failed track and skips to the next one, until every track has failed in a row. */
    private void onPlaybackError() {
        broadcastError(getString(R.string.error_unable_to_play, getNowPlayingText()));
        releasePlayer();
        // For example, in a three-track list where every track fails, startIndex goes 1, 2, 3; at
        // 3 the skipping ends in stop(), after each track was tried once.
        startIndex++;
        if (startIndex < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void pause() {
        // While preparing there is no started player to pause; setting Paused makes onPrepared
        // skip start().
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started part of the service; clients that are still bound keep it
        // alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is also copied into the playlist, so code that holds only the list can read
        // it.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            // Foreground only while Playing; every other state, Paused included, removes the
            // notification through stopForeground(true).
            startForeground(notificationId, buildNotification());
            handler.post(positionTicker);
        } else {
            stopForeground(true);
        }
        Intent intent = broadcastIntent("com.cymelin.moksaib.broadcast.STATE_CHANGED");
        intent.putExtra("com.cymelin.moksaib.extra.STATE", newState.name());
        // PLAYER_TYPE is always PlayerType.STREAM's ordinal, whatever the track's type.
        intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    /* The notification shown while playing; a tap reopens the screen that owns the playlist. */
    private Notification buildNotification() {
        // A playlist with no className opens MainActivity, and the intent is marked with the
        // fromNotification extra.
        Intent intent = new Intent().setClassName(this,
                playlist.className != null ? playlist.className : MainActivity.class.getName());
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("com.cymelin.moksaib.broadcast.ERROR");
        intent.putExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must declare that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
