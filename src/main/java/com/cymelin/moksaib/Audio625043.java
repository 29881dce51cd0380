/*
 * Drives an audio playlist screen: it builds or loads a track list, binds to AudioService for
 * playback, and mirrors the player in a seek bar, time labels, play and pause buttons, and shuffle
 * and repeat indicators. A fixed playlist is built straight from resource arrays. An expandable
 * one goes through Audio625043_PlaylistManager, which is started as a service and answers by local
 * broadcast, and PlaylistManagerReceiver then swaps the result in and hands it to the player.
 * Playback commands go out as service intents built from the bound service's action strings. State
 * comes back through AudioServiceReceiver, which ignores broadcasts unless the service holds this
 * screen's playlist. onStart binds and registers the receivers; onStop unbinds, unregisters and
 * saves an expandable playlist.
 */
package com.cymelin.moksaib;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio625043 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a service title may overwrite it, and it is saved in the instance bundle.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Almost every playback path
     * checks it for null, because taps and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only through cacheConnection. While it is null, download and delete requests fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no background pass outlives the started state.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of track info dialog 2. It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved with the instance, reapplied when the
     * dialog is prepared, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. fillTrackInfo writes them, onPrepareDialog hides every
     * section whose string is null or empty, and they survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null while dialog 3 is up. It is saved to the
     * bundle, and onCreate then passes a max age of 0 to the playlist load.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml with a stream URI and carried across recreation under the
     * LastBad7Html key; volatile because it is shared across threads.
     */
    volatile String lastHtml;
    /**
     * True when the resource track lists must go through the playlist manager. It gates the load
     * in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bind or list refresh starts track 0; it is cleared as soon as that
     * happens.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item is kept only while refreshNeeded is set. refreshProgress remembers a
     * spinner request made before the menu existed, so onCreateOptionsMenu can show the spinner
     * once it finds the item.
     */
    private MenuItem refreshItem;
    private boolean refreshProgress;
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is open. It is cleared by the dialog's OK button or by cancel, saved in
     * the bundle, and gates filling the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds the same playlist, onServiceConnected
     * replaces this with the service's object, so both then share one instance.
     */
    private Playlist playlist;
    private AudioCacheApi bindingTask;
    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so the next update finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name. It is looked up once in onCreate and used for the fallback
     * share text.
     */
    int appLabelId = -1;
    /**
     * Sound request waiting on a permission: the request code (1 ringtone, 2 notification, 3
     * alarm) and the row it came from. Both return to -1 whenever the request completes, is
     * refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new message goes into the same toast object.
     */
    private Toast toast = null;
    /**
     * Colours for the player controls (accentColor) and for the shuffle and repeat indicators
     * (tintColor). applyColorTheme sets both from the theme or the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound holds from onServiceConnected until unbind or disconnect. bindRequested stops
     * onStart from binding again while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the handling of those entries; they start
     * true and nothing here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused blink: the next tick shows the current time when this is true and hides
     * it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's queue; dialog swaps go through
     * it so they run after the current callback returns.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, when
     * either the player binds or the list is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Toggles the current time view while the player is paused. It is started on Paused and
     * stopped through stopBlinking and in onDestroy.
     */
    private Blinker progressBlinker;
    /**
     * Updates the seek bar and current time once a second while playing, rescheduling itself on
     * the seek bar.
     */
    private Runnable progressUpdater;

    static {
        Audio625043.activityHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * Builds the callbacks that need the outer instance: the blink tick, the one-second progress
     * updater, and the player and cache service connections.
     */
    public Audio625043() {
        super();
        this.currentTimeView = null;
        this.totalTimeView = null;
        this.trackTitleView = null;
        this.statusText = null;
        this.cacheTask = null;
        this.layoutManager = null;
        this.progressBlinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // Does nothing before the time view has been found. Otherwise it alternates
                // VISIBLE (0) and INVISIBLE (4) and flips the phase. INVISIBLE keeps the label's
                // space, so the row does not shift.
                if (Audio625043.this.currentTimeView != null) {
                    TextView currentTimeView;
                    int visibility;
                    if (Audio625043.this.blinkVisible) {
                        currentTimeView = Audio625043.this.currentTimeView;
                        visibility = 0;
                    }
                    else {
                        currentTimeView = Audio625043.this.currentTimeView;
                        visibility = 4;
                    }
                    currentTimeView.setVisibility(visibility);
                    Audio625043.this.blinkVisible = !Audio625043.this.blinkVisible;
                }
            }
        });
        this.trackInfoTask = null;
        this.trackInfoScrollY = 0;
        this.pendingItem = null;
        this.autoPlayFirst = false;
        this.playlist = null;
        this.refreshItem = null;
        this.refreshProgress = false;
        this.refreshNeeded = false;
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The chain ends when the service is gone or the seek bar was cleared, as onStop
                // does.
                if (Audio625043.this.audioService != null) {
                    if (Audio625043.this.seekBar != null) {
                        final int position = Audio625043.this.audioService.getPosition();
                        String text;
                        // -1 means the service has no position, so the label shows 0:00 instead of
                        // formatting -1.
                        if (position != -1) {
                            Audio625043.this.seekBar.setProgress(position);
                            text = TimeFormatter.format(position);
                        }
                        else {
                            Audio625043.this.seekBar.setProgress(position);
                            text = "0:00";
                        }
                        Audio625043.this.setCurrentTimeText(text);
                        // The updater reschedules itself only while playing, so a pause or stop
                        // ends the loop; updatePlaybackUi starts it again.
                        if (Audio625043.this.audioService.isPlaying()) {
                            Audio625043.this.seekBar.postDelayed(Audio625043.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The code below still checks audioService for null after this unwrap.
                Audio625043.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio625043.this.serviceBound = true;
                // Controls are redrawn first, so the seek bar and title match the service before
                // the playlists are reconciled.
                Audio625043.this.updatePlaybackUi();
                // After a rebind, a player that is already paused on this playlist gets the
                // blinking time straight away.
                if (Audio625043.this.audioService != null && Audio625043.this.isPlayingCurrentPlaylist() && Audio625043.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio625043.this.progressBlinker != null) {
                        Audio625043.this.progressBlinker.start();
                    }
                }
                if (Audio625043.this.playlist != null && Audio625043.this.audioService != null) {
                    final Playlist servicePlaylist = Audio625043.this.audioService.getPlaylist();
                    // If the service already has a non-empty list that isSameAs ours, this screen
                    // adopts the service's object, so current index and state are shared. If the
                    // service has no list or an empty one, it gets ours. A different non-empty
                    // playlist in the service is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio625043.this.playlist.isSameAs(servicePlaylist)) {
                            Audio625043.this.playlist = servicePlaylist;
                            Audio625043.this.audioService.startIndex = 0;
                            Audio625043.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio625043.this.trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio625043.this.audioService.setPlaylist(Audio625043.this.playlist);
                        Audio625043.this.audioService.startIndex = 0;
                        Audio625043.this.audioService.setAutoPlay(false);
                    }
                    // A track requested by the intent wins over autoPlayFirst. Both are consumed
                    // here, so a later rebind does not restart playback.
                    if (Audio625043.this.autoPlayTrack >= 0) {
                        Audio625043.this.playTrack(Audio625043.this.autoPlayTrack);
                        Audio625043.this.autoPlayTrack = -1;
                        Audio625043.this.autoPlayFirst = false;
                    }
                    else if (Audio625043.this.autoPlayFirst) {
                        Audio625043.this.playTrack(0);
                        Audio625043.this.autoPlayFirst = false;
                    }
                }
                // The indicators read the saved preferences first, so they show the user's last
                // choice.
                Audio625043.this.updateShuffleIndicator(Audio625043.this.getEffectiveShuffleMode());
                Audio625043.this.updateRepeatIndicator(Audio625043.this.getEffectiveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio625043.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Sets the service's current file to the shared audio_cache.dat and passes it this
                // screen's own cache file name for mergeAndDeleteFile.
                Audio625043.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio625043.this.cacheBound = true;
                Audio625043.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio625043.this.cacheService.mergeAndDeleteFile("Audio625043_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio625043.this.cacheBound = false;
                Audio625043.this.bindingTask = null;
            }
        };
    }

    /**
     * Builds the share line. The title comes first, followed by any non-empty artist, album and
     * year in parentheses, comma-separated. For example, title Song, artist A, no album and year
     * 1999 give "Song (A, 1999)". The URI is appended when the item is a shareable URL. With no
     * title the URI is used alone. The result is finally formatted into the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one detail exists; otherwise the bare
                // title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    s = details + ")";
                }
                else {
                    s = title;
                }
                // The URI is added only in the titled branch, because an untitled item already
                // shows its URI alone.
                if (audioItem.isShareableUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Second stage of setting a sound, after write-settings access. It stores the request so a
     * permission callback can resume it, then either asks for storage permission, with a rationale
     * dialog when Android suggests one, or calls setRingtone at once when the permission is
     * already granted. Request codes 1, 2 and 3 become sound types 1, 2 and 4, the types
     * getSoundTypeName names ringtone, notification and alarm.
     */
    private void handleSetSoundRequest(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A non-zero result means not granted, since PERMISSION_GRANTED is 0.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button. Only OK goes on to the system request, which
                        // reuses the stored request code so onRequestPermissionsResult can tell
                        // the sound type. Negative (-2) or any other button drops the pending
                        // request.
                        switch (which) {
                        default:
                            Audio625043.this.pendingRequestCode = -1;
                            Audio625043.this.pendingTrackIndex = -1;
                            break;
                        case -2:
                            Audio625043.this.pendingRequestCode = -1;
                            Audio625043.this.pendingTrackIndex = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Audio625043.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio625043.this.pendingRequestCode);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio625043.this.pendingRequestCode = -1;
                        Audio625043.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // With no rationale needed the request goes straight to the system; the pending
                // fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            switch (requestCode) {
            case 1:
                this.setRingtone(trackIndex, 1);
                break;
            case 2:
                this.setRingtone(trackIndex, 2);
                break;
            case 3:
                this.setRingtone(trackIndex, 4);
                break;
            default:
                break;
            }
            // The pending fields are cleared only on this synchronous path; the asynchronous paths
            // clear them in their own callbacks.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager with a LOAD for the saved JSON file, passing maxAgeMillis as the
     * maximum age. The reply comes later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent service = new Intent("com.cymelin.moksaib.Audio625043.PlaylistManager.action.LOAD", null, this, Audio625043_PlaylistManager.class);
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625043_playlist.json");
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(service);
    }

    /**
     * Copies what the dialog should show into the activity's trackInfo fields. For a stream result
     * the title gains the current song after a blank line: item Radio with song Tune gives Radio,
     * two line separators, then Tune. The stream section then lists status, listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are set empty in every case, so
     * those dialog sections stay hidden.
     */
    private static void fillTrackInfo(final Audio625043 audio, final AudioItem audioItem, final TrackInfo2 trackInfo) {
        String shoutcastText;
        // Only a stream lookup's result carries stream info; null, the shared empty instance and a
        // file result do not.
        if (trackInfo != null && trackInfo.isStream()) {
            final String lineSeparator = System.getProperty("line.separator");
            // An empty song title keeps the item title alone, with no trailing blank lines.
            audio.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(audio.getString(trackInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        }
        else {
            audio.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        audio.trackInfoShoutcast = shoutcastText;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = audioItem.description;
    }

    /**
     * Receives a lookup result from a task listener. It clears the task and the pending item at
     * once, then posts the dialog swap: dialog 3 is removed, the fields are filled, the scroll
     * offset is reset to 0 and dialog 2 is shown, so onPrepareDialog fills it from the new fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (Audio625043.this.mainHandler != null) {
            Audio625043.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, makes the next lookup build a fresh
                    // progress dialog.
                    Audio625043.this.removeDialog(3);
                    fillTrackInfo(Audio625043.this, audioItem, trackInfo);
                    Audio625043.this.trackInfoScrollY = 0;
                    Audio625043.this.showingTrackInfo = true;
                    Audio625043.this.showDialog(2);
                    Audio625043.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the accent colour while shuffling, and the tint colour when
     * sequential or for any other mode. Only the SEQUENTIAL and default branches reset the
     * drawable; SHUFFLE keeps the current one.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
                break;
            case SHUFFLE:
                color = this.accentColor;
                break;
            default:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, stores it under
     * PLAYLIST_MODE and updates the indicator. When switching to shuffle, the service list is
     * reshuffled only if hasSameOrder reports that its order differs from the screen's freshly
     * shuffled list, or if the screen has no playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if (this.playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }
                else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // commit returns only after the write, so getSavedShuffleMode sees the new value on its
        // next read.
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu choices pass null and show no toast; button taps pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the repeat drawable and colour. OFF uses the plain icon in the tint colour, ONE_TRACK
     * the repeat-one icon in the accent colour, and ALL_TRACKS the plain icon in the accent
     * colour. Each of these branches ends with an SRC_IN filter in its chosen colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.tintColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = this.accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the screen's playlist, refreshes
     * the indicator and stores the mode under REPEAT_MODE, which getSavedRepeatMode reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK (-1) from Cancel (-2) by the which
     * argument. Dismissal by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service is playing this activity's playlist,
     * and shows play otherwise. Buttons are looked up lazily when not cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (playing && this.isPlayingCurrentPlaylist()) {
            if (this.playButton == null) {
                this.playButton = (ImageButton)this.findViewById(R.id.play);
            }
            if (this.playButton != null) {
                this.playButton.setVisibility(View.GONE);
            }
            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
            }
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (this.playButton == null) {
                this.playButton = (ImageButton)this.findViewById(R.id.play);
            }
            if (this.playButton != null) {
                this.playButton.setVisibility(View.VISIBLE);
            }
            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
            }
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and the path the service
     * maps it to exists. Any missing piece counts as absent, which makes CacheSyncTask clear the
     * cached flag.
     */
    private static boolean isCachedFilePresent(final Audio625043 audio, final String fileName) {
        return audio.cacheService != null && fileName != null && fileName.length() > 0 && new File(audio.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastHtml; while lastHtml is null, every
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * First stage of setting a sound when the app may not write system settings. It stores the
     * request and explains why, and on OK opens the system write-settings page for this package
     * with request code 50. onActivityResult then checks access again and either resumes through
     * handleSetSoundRequest or drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                default:
                    Audio625043.this.pendingRequestCode = -1;
                    Audio625043.this.pendingTrackIndex = -1;
                    break;
                case -2:
                    Audio625043.this.pendingRequestCode = -1;
                    Audio625043.this.pendingTrackIndex = -1;
                    break;
                case -1:
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.cymelin.moksaib"));
                    Audio625043.this.startActivityForResult(intent, 50);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio625043.this.pendingRequestCode = -1;
                Audio625043.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it
    private static void syncWithService(final Audio625043 audio, final Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list is not equal to the screen's old list, the service's
                // position is carried into the new list, but only when the two are the same
                // playlist.
                if (!servicePlaylist.isEqualTo(audio.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's current index is kept if it points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first by identity
                    // and then by URI. Example: the service index is 3, but the playing item sits
                    // at 5 in the new list, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        final AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Reached both when the lists are equal and after the index copy; the playback
                // state follows the service either way.
                playlist.playbackState = audio.audioService.getPlaybackState();
            }
            // A service with no playlist at all simply receives the new one.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startIndex = 0;
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (Audio625043.this.toast == null) {
                Audio625043.this.toast = Toast.makeText(Audio625043.this, "", Toast.LENGTH_SHORT);
            }
            if (Audio625043.this.toast != null) {
                Audio625043.this.toast.setText(text);
                Audio625043.this.toast.show();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the control colours. -1 means no colour was given: the accent then comes from the text
     * colour of the toolbar theme, if one resolves, and otherwise keeps its previous value. The
     * tint starts equal to the accent and, when a toolbar theme exists, becomes that theme's
     * secondary colour for the accent. Play, pause, previous, next, the title and both times take
     * the accent; the shuffle and repeat indicators take the tint.
     */
    private void applyColorTheme(final int accentColor) {
        if (accentColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.accentColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks a sound request and hands it to SetRingtoneService. External storage must be mounted,
     * a playlist and the item must exist, the item must not be a live stream, and ringtone type 1
     * also needs hasPhoneNetwork. Each failure shows a long toast; success starts the service with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (this.hasPhoneNetwork() || ringtoneType != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // getSoundTypeName throws for types other than 1, 2 and 4; the callers
                        // here pass only those.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Plays a row. It moves the screen's current index, then, if the adapter has an item there and
     * the service is known, hands the playlist to the service and sends a play intent carrying the
     * index. Starting the service as well as binding it keeps it running after unbind. While
     * unbound, it binds with the same intent and leaves the redraw to onServiceConnected.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view lets updatePlaybackUi write the new track's text,
            // because it replaces a title only when the view is not cached, no text is stored, or
            // the text is no_track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is recorded even when no view is found, so the text is still saved and restored
     * across recreation.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts the playlist manager with an EXPAND that builds the playlist from the four resource
     * arrays and saves the result to the JSON file. Before the service starts, a seed playlist
     * with the name, the current shuffle and repeat modes and this class name is passed through
     * setLoadedPlaylist. The refresh spinner then shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent service = new Intent("com.cymelin.moksaib.Audio625043.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio625043_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio625043/playlist_1072808_841869_625043";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getEffectiveShuffleMode();
        playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio625043_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625043_track_files);
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625043_track_titles);
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625043_track_descriptions);
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625043_track_types);
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625043_playlist.json");
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(service);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll position, then handles any pending auto-play. A requested track plays only
     * if the service is stopped, or paused on a different playlist, so a paused session of this
     * playlist is kept. Example: with autoPlayTrack 2 and the service paused on this same list,
     * nothing plays and autoPlayTrack becomes -1.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio625043));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            boolean isCurrent = false;
            if (this.autoPlayTrack >= 0) {
                isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing to auto-play the method returns early; autoPlayFirst is already
                // false here.
                if (!this.autoPlayFirst) {
                    return;
                }
                isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Named preferences for the shuffle and repeat choices, kept apart from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.cymelin.moksaib.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks in order at the saved preference, the playlist's mode, the service's mode, then OFF.
     * getSavedRepeatMode returns null only when no preferences object is returned and otherwise
     * defaults to OFF, so the later fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat lookup: saved choice, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf needs an exact constant name; setRepeatMode stores name(), so values this class
     * writes read back as the same constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.RepeatMode repeatMode;
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (audioPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing has
     * been stored.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when the layout manager returns -1 because no row is
     * fully visible), plus the playlist's playback state and current index. It runs on pause and
     * before a refresh, so restoreListScroll can put the list back after the adapter is refilled.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs this screen's. The
     * broadcast handling, seeking and play and pause buttons depend on it, so a service playing
     * another list leaves these controls idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (VERSION_CODES.M) write-settings access needs no runtime grant, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * False only when the device reports phone type 0 (PHONE_TYPE_NONE). A missing
     * TelephonyManager counts as having a phone, so the ringtone option stays offered.
     */
    private boolean hasPhoneNetwork() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress action view on the refresh item when the menu exists. Otherwise it sets
     * refreshProgress, so onCreateOptionsMenu shows the spinner once the item is found.
     */
    private void showRefreshAction() {
        boolean refreshProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.action_refresh_progress);
            refreshProgress = false;
        }
        this.refreshProgress = refreshProgress;
    }

    /**
     * Removes the spinner and clears any deferred request; onStop calls this too, so a spinner
     * does not outlive the started state.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshProgress = false;
    }

    /**
     * Re-reads the seek bar and redraws the controls from the service. With the service on this
     * playlist it enables seeking, sets the maximum to the duration, shows position and total
     * (0:00 for -1), sets the title if none is shown, starts the updater when playing, and
     * installs a seek listener. Otherwise it disables and zeroes the bar, shows no_track, stops
     * the blink and refreshes the rows.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    final int duration = this.audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }
                    this.setTotalTimeText(totalText);
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second updater, which keeps itself going while the
                        // service reports playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    // With no track loaded the bar stays enabled but sits at 0.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek. Progress set by code also fires this callback and
                        // must not be sent back to the service as a seek.
                        if (fromUser && Audio625043.this.audioService != null) {
                            // The label follows the drag, but the service is told to seek only
                            // while it still plays this playlist.
                            if (Audio625043.this.isPlayingCurrentPlaylist()) {
                                Audio625043.this.audioService.seekTo(progress);
                            }
                            Audio625043.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and starts a SAVE. It runs
     * from onStop and after each load; onStop skips it while the manager is saving or expanding.
     */
    private void savePlaylist() {
        final Intent service = new Intent("com.cymelin.moksaib.Audio625043.PlaylistManager.action.SAVE", null, this, Audio625043_PlaylistManager.class);
        service.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625043_playlist.json");
        Audio625043_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(service);
    }

    /**
     * Stops the blinker and forces the time visible, since the stop may land on the hidden phase.
     * It does nothing before the time view has been found.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap. Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other
     * row is played.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * row, which is how onContextItemSelected dispatches. Group 6 (track info) appears only for a
     * loaded item. Groups 1 to 4 (ringtone, notification, alarm, share) depend on their enable
     * flags, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateRowContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneNetwork()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio625043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen is reachable for the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio625043.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings page (request 50). If access is now granted and a
     * request is pending, it moves on to the storage step; without access it drops the request.
     * The superclass sees every result, including 50.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleSetSoundRequest(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play hands the playlist to the service and starts it at the playlist's
     * current index, or 0 without a playlist. Pause and stop send the service's own actions.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the screen's current index and redraw rows. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the current row, which after an unbound next or previous is
                    // the newly selected one.
                    intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // Without the service on this list, previous only moves the selection; nothing
                // starts playing.
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                switch (this.getEffectiveRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a row context action by group id, with the item id as the row index. An item id
     * of -1 and any unknown group go to the superclass. Every handled group returns true, even
     * when it did nothing, such as with no playlist loaded.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                // Sound groups 1 to 3 share one path: without write-settings access the request
                // first passes through the system settings page, otherwise it goes straight to the
                // storage permission step.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleSetSoundRequest(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    break;
                }
                break;
            }
            case 18: {
                // Group 18 resets a row's cached size. For the row now playing in this playlist it
                // also rewinds the player to 0 and turns off auto-play. The cache entry's size is
                // set to 0 whenever the cache service is bound, and the rows redraw if anything
                // changed.
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean isCurrent;
                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    isCurrent = this.playlist.isCurrentIndex(itemId);
                }
                else {
                    isCurrent = false;
                }
                boolean changed = false;
                if (isCurrent) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                    }
                    changed = true;
                }
                else if (this.cacheService != null) {
                    this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                    changed = true;
                }
                if (!changed) {
                    break;
                }
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    break;
                }
                break;
            }
            case 6: {
                // Group 6 stores the item and shows progress dialog 3; onPrepareDialog starts the
                // lookup from pendingItem.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        this.showDialog(3);
                        break;
                    }
                }
                break;
            }
            case 12: {
                // Group 12 downloads only: live streams and items that are not downloadable are
                // skipped. A bound cache service downloads directly; while unbound, a DOWNLOAD
                // intent with AUTOPLAY false starts the cache service.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable()) {
                        if (item.type.isLiveStream()) {
                            break;
                        }
                        if (this.cacheService == null) {
                            this.startService(new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class).putExtra("com.cymelin.moksaib.extra.FROM_URI", item.uri).putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false));
                            break;
                        }
                        this.cacheService.downloadFile(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                // Group 13 cancels a download; it needs the bound cache service, so nothing
                // happens while unbound.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 11: {
                // Group 11 downloads and then plays. It builds a PLAY intent for AudioService with
                // the row, player type 0, the playlist id and the manager prefix, plus a pending
                // intent that reloads the saved playlist. It then wraps the PLAY intent in a
                // pending intent handed to the cache service as the autoplay intent.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each pending intent gets its own request code from NotificationIds.
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one.
                        final int requestId = NotificationIds.nextId();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent service = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", itemId);
                        service.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            service.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", playlist.id);
                        }
                        service.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625043_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            service.putExtra("com.cymelin.moksaib.extra.TITLE", title);
                        }
                        service.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), Audio625043_PlaylistManager.createLoadIntent(this, "Audio625043_playlist.json"), 0));
                        final PendingIntent playIntent = PendingIntent.getService(this, requestId, service, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, playIntent);
                        }
                        else {
                            this.startService(new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class).putExtra("com.cymelin.moksaib.extra.FROM_URI", item.uri).putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true).putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", playIntent));
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                break;
            }
            case 14:
            // Groups 14 and 15 both just play the row.
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Group 16 pauses only when the row is the current track of the playlist the
                // service holds; any other row is ignored.
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean isCurrent;
                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    isCurrent = this.playlist.isCurrentIndex(itemId);
                }
                else {
                    isCurrent = false;
                }
                if (!isCurrent) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                // Group 17 stops on the same condition as the pause group: the row must be the
                // current track of the service's playlist.
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean isCurrent;
                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    isCurrent = this.playlist.isCurrentIndex(itemId);
                }
                else {
                    isCurrent = false;
                }
                if (!isCurrent) {
                    break;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 19: {
                // Group 19 deletes the cached copy, directly when the cache service is bound or
                // through a DELETE intent otherwise.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            this.startService(new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class).putExtra("com.cymelin.moksaib.extra.FROM_URI", item.uri));
                            break;
                        }
                        this.cacheService.deleteItem(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleSetSoundRequest(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleSetSoundRequest(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    break;
                }
                break;
            }
            case 4: {
                // Group 4 shares the built listening text as plain text through ACTION_SEND. A
                // missing playlist or item shows a toast instead, and nothing is sent.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String s = this.buildListeningText(item);
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.appLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the screen in order. It inflates the controls stub, wires the buttons, prepares the
     * list, restores dialog, title and refresh state from the bundle, reads the auto-play extra,
     * then obtains a playlist. If the manager is already loading or expanding, the result comes
     * later by broadcast. Otherwise an expandable playlist is loaded through the manager, and a
     * fixed one is built from resources at once. Colours are applied last, after every view
     * exists.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio625043_activity_title);
        final ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) leaves the inflated layout's own root id in place.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when the row contents
        // change.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = ColorUtils.getAppNameRes(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already busy, no second request is sent; PlaylistManagerReceiver,
        // registered in onStart, takes its reply.
        if (!Audio625043_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625043_track_types, R.array.Audio625043_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // On a fresh start a saved playlist up to one day old (86400000 ms = 24 × 60 × 60
                // × 1000) is allowed. While the track info dialog is showing or being fetched, the
                // max age passed is 0 instead.
                final long maxAge = (!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio625043/playlist_1072808_841869_625043";
                final Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this, R.array.Audio625043_track_files, R.array.Audio625043_track_titles, R.array.Audio625043_track_descriptions, R.array.Audio625043_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getEffectiveShuffleMode();
                builder.repeatMode = this.getEffectiveRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; after recreation the bundle's values
            // stand.
            if (bundle == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio625043_track_types, R.array.Audio625043_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            // An expansion that is already running shows the spinner, deferred until the menu
            // exists.
            if (Audio625043_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        com.cymelin.moksaib.AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotationValue = defaultDisplay.getRotation();
        }
        this.applyColorTheme(-1);
    }

    /**
     * Builds the managed dialogs. Dialog 2 is the track info dialog around trackInfoView, and its
     * OK button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog; cancelling it stops the running lookup and removes the dialog. Contents are set in
     * onPrepareDialog, which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio625043.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio625043.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // A cancel after the result has arrived finds no task, and the dialog is
                        // then left to showTrackInfo's removeDialog.
                        if (Audio625043.this.trackInfoTask == null) {
                            return;
                        }
                        Audio625043.this.trackInfoTask.cancel(true);
                        Audio625043.this.trackInfoTask = null;
                        Audio625043.this.pendingItem = null;
                        Audio625043.this.removeDialog(3);
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share becomes an always-visible icon or is removed, and the
     * refresh item is kept only while refreshNeeded is set, replaying a deferred spinner request
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgress) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        com.cymelin.moksaib.AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference, so later checks of audioService
     * treat the player as unbound. The player binding itself is undone in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Options menu actions. The repeat choices need a playlist and otherwise fall through to the
     * superclass. The shuffle choices apply the mode without a toast. Refresh saves the list
     * position and rebuilds the playlist from resources. Share uses the service's now-playing text
     * and shareable URI, or the playlist's current item when nothing is loaded, and finally falls
     * back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.refresh: {
                handled = true;
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                handled = true;
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The service text counts only when it is non-empty and not the no_track
                    // placeholder.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String s = text;
                if (text.length() == 0) {
                    s = this.getString(R.string.listening_to, ColorUtils.getAppName(this, this.appLabelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position every time the screen leaves the foreground, so restoreListScroll
     * gets a fresh value.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog before each show. For dialog 2, each of the artist, album, year,
     * stream and description sections is shown with its heading and line view when its text is
     * non-empty and hidden otherwise; the title falls back to track_has_no_title. For dialog 3,
     * the metadata lookup for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filling runs only while showingTrackInfo is set, which fillTrackInfo's callers
                // set after storing fresh strings.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        }
                        else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after layout,
                            // because ScrollView clamps scrollTo to its current content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio625043.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 with no pending item is removed in a posted runnable rather than inside
                // this prepare callback.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem == null) {
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio625043.this.removeDialog(3);
                            }
                        });
                        break;
                    }
                    break;
                }
                // Live streams start a StreamMetadataTask only when hasNewHtml reports that the
                // URI differs from lastHtml. Otherwise the dialog opens at once with
                // TrackInfo2.empty().
                if (pendingItem.type.isLiveStream()) {
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
                                Audio625043.this.showTrackInfo(pendingItem, trackInfo);
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                        break;
                    }
                    this.showTrackInfo(pendingItem, TrackInfo2.empty());
                    break;
                }
                else {
                    this.pendingItem = pendingItem;
                    final TrackInfoTaskListener trackInfoTaskListener = new TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
                            Audio625043.this.showTrackInfo(pendingItem, trackInfo);
                        }
                    };
                    // Assets are opened inside the playlist folder when one is set: folder music
                    // and uri a.mp3 give music/a.mp3. A null or empty folder uses the uri alone.
                    if (pendingItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoTaskListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String fileName = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio625043.this.removeDialog(3);
                                        fillTrackInfo(Audio625043.this, pendingItem, null);
                                        Audio625043.this.trackInfoScrollY = 0;
                                        Audio625043.this.showingTrackInfo = true;
                                        Audio625043.this.showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Every other item is read from its URI by FileMetadataTask.
                    final FileMetadataTask fileTask = new FileMetadataTask(trackInfoTaskListener);
                    this.trackInfoTask = fileTask;
                    fileTask.execute(new String[] { pendingItem.uri });
                    break;
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens, so changes made through the indicator buttons show here. Any shuffle mode other
     * than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem((this.getEffectiveShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getEffectiveRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(checkedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. Request codes 1 to 3 set the sound for the stored row when the
     * first result is granted (0). An empty result array, which the system returns when the
     * request is interrupted, does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from stopped, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED triggers a new expansion, and SAVED a load allowing a copy up to one
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            com.cymelin.moksaib.AdManager.reset();
            final PlaylistStatus readStatus = Audio625043_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the dialog strings and scroll
     * offset, the refresh flags and the title. The scroll offset is read from the live view only
     * while the dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START action unless it is already bound or binding, registers the
     * three local receivers if they are not registered, then redraws from whatever is bound. The
     * bind result arrives in onServiceConnected, which redraws again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            this.bindService(new Intent("com.cymelin.moksaib.audio.action.START", null, this, AudioService.class).putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0), this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cymelin.moksaib.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cymelin.moksaib.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cymelin.moksaib.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy with it, cancels
     * the cache task, unbinds, unregisters the receivers and forgets cached views so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio625043_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Receives the toolbar colours. A background of -1 leaves the controls' background as it is,
     * while the foreground always goes to applyColorTheme, where -1 means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives player broadcasts registered in onStart and drops them all unless the service plays
     * this screen's playlist. STATE_CHANGED updates the controls for the new state and redraws
     * rows. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio625043.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
                intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default:
                        break;
                    // Stopped: zeroes the bar and the time, shows play, stops the blink, and
                    // blanks the title unless it already shows no_track.
                    case Stopped:
                        if (Audio625043.this.seekBar == null) {
                            Audio625043.this.seekBar = (SeekBar)Audio625043.this.findViewById(R.id.seekbar);
                        }
                        if (Audio625043.this.seekBar != null) {
                            Audio625043.this.seekBar.setProgress(0);
                        }
                        Audio625043.this.setCurrentTimeText("0:00");
                        Audio625043.this.updatePlayPauseButtons(false);
                        Audio625043.this.stopBlinking();
                        if (Audio625043.this.statusText != null && !Audio625043.this.statusText.equals(Audio625043.this.getString(R.string.no_track))) {
                            Audio625043.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // Preparing: takes the title from the service, shows the pause button, stops
                    // the blink and resets the bar and time.
                    case Preparing:
                        if (Audio625043.this.audioService != null) {
                            Audio625043.this.setTrackTitle(Audio625043.this.audioService.getNowPlayingText());
                        }
                        Audio625043.this.updatePlayPauseButtons(true);
                        Audio625043.this.stopBlinking();
                        if (Audio625043.this.seekBar != null) {
                            Audio625043.this.seekBar.setProgress(0);
                        }
                        Audio625043.this.setCurrentTimeText("0:00");
                        break;
                    // Playing: a full redraw, which also starts the one-second updater.
                    case Playing:
                        Audio625043.this.updatePlaybackUi();
                        Audio625043.this.updatePlayPauseButtons(true);
                        Audio625043.this.stopBlinking();
                        break;
                    // Paused: shows the play button and starts the blinking time.
                    case Paused:
                        Audio625043.this.updatePlayPauseButtons(false);
                        if (Audio625043.this.progressBlinker != null) {
                            Audio625043.this.progressBlinker.start();
                            break;
                        }
                        break;
                }
                final RecyclerView.Adapter adapter = Audio625043.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar has been found.
                if (Audio625043.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);
                    Audio625043.this.seekBar.setProgress(position);
                    Audio625043.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else {
                if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is blanked when the player is stopped and the title shows
                    // something other than no_track, matching the Stopped branch. An empty or
                    // missing text becomes no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio625043.this.audioService != null && Audio625043.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio625043.this.statusText != null && !Audio625043.this.statusText.equals(Audio625043.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio625043.this.getString(R.string.no_track);
                    }
                    Audio625043.this.setTrackTitle(nowPlayingText);
                    return;
                }
                if (!"com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.cymelin.moksaib.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio625043.this.setTrackTitle(errorMessage);
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Activity whose playlist, cache service and player this task reads, all from the
         * background thread.
         */
        Audio625043 activity;

        /**
         * Walks the playlist once and stops early when cancelled. A cached entry loses the flag
         * when its file is gone or the network is unavailable. A DOWNLOADED entry becomes cached
         * if its file exists and NONE otherwise. With a bound player, QUEUED entries start
         * downloading when isWifi holds, stale PLAYING or STREAMING marks become STOPPED, and the
         * current item gets PLAYING, STREAMING or PAUSED. The return value tells whether any entry
         * changed.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean available = NetworkState.isAvailable();
                final boolean downloadAllowed = NetworkState.isWifi();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With another playlist in the player, currentItem is AudioItem.empty();
                    // isCurrentItem is only acted on together with isCurrentPlaylist.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Example: the network is up but the cached file was deleted,
                                    // so the entry is marked uncached and changed becomes true.
                                    if (!(available && isCachedFilePresent(this.activity, cacheItem.fileName))) {
                                        this.activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && isCachedFilePresent(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the cached flag and the DOWNLOADED status are
                    // reconciled; play marks stay as they are.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (available && isCachedFilePresent(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && isCachedFilePresent(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed, the task was not cancelled and the list
         * exists.
         */
        @Override
        protected void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist with the
     * effective repeat and shuffle modes, sync it with the service, and refill the list and
     * indicators. LOADED also saves the playlist again and restores the pause blink, and EXPANDED
     * hides the spinner. NOT_LOADED falls back to expanding from resources. An ERROR carrying
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean handToService = true;
            if ("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService decides whether the new playlist is handed to the service. That
                // happens only when the service is bound and holds either no playlist or the same
                // one this screen had before the swap. The check must run before this.playlist is
                // replaced.
                if (Audio625043.this.audioService == null || (Audio625043.this.audioService.getPlaylist() != null && !Audio625043.this.audioService.getPlaylist().isSameAs(Audio625043.this.playlist))) {
                    handToService = false;
                }
                // The modes are read while this.playlist is still the old list, so the saved or
                // previous choice carries over to the loaded one.
                final Playlist.RepeatMode effectiveRepeatMode = Audio625043.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio625043.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio625043_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio625043.this.playlist = loadedPlaylist;
                    Audio625043.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio625043.this.playlist.shuffleMode = effectiveShuffleMode;
                    syncWithService(Audio625043.this, Audio625043.this.playlist);
                    Audio625043.this.refreshTrackList();
                    Audio625043.this.updateShuffleIndicator(Audio625043.this.getEffectiveShuffleMode());
                    Audio625043.this.updateRepeatIndicator(Audio625043.this.getEffectiveRepeatMode());
                    Audio625043.this.savePlaylist();
                    // This covers a case that syncWithService skips: a service still holding the
                    // screen's previous list, which does not match the new one by isSameAs, gets
                    // the new list here.
                    if (handToService) {
                        Audio625043.this.audioService.setPlaylist(Audio625043.this.playlist);
                        Audio625043.this.audioService.startIndex = 0;
                    }
                    Audio625043.this.updatePlaybackUi();
                    if (Audio625043.this.audioService != null && Audio625043.this.isPlayingCurrentPlaylist() && Audio625043.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio625043.this.progressBlinker != null) {
                        Audio625043.this.progressBlinker.start();
                    }
                }
            }
            else if ("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio625043.this.expandPlaylist();
            }
            else if ("com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as for LOADED, made against the list shown before the
                // expansion.
                if (Audio625043.this.audioService == null || (Audio625043.this.audioService.getPlaylist() != null && !Audio625043.this.audioService.getPlaylist().isSameAs(Audio625043.this.playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode effectiveRepeatMode = Audio625043.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio625043.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio625043_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio625043.this.playlist = loadedPlaylist;
                    Audio625043.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio625043.this.playlist.shuffleMode = effectiveShuffleMode;
                    syncWithService(Audio625043.this, Audio625043.this.playlist);
                    Audio625043.this.refreshTrackList();
                    Audio625043.this.updateShuffleIndicator(Audio625043.this.getEffectiveShuffleMode());
                    Audio625043.this.updateRepeatIndicator(Audio625043.this.getEffectiveRepeatMode());
                    if (handToService) {
                        Audio625043.this.audioService.setPlaylist(Audio625043.this.playlist);
                        Audio625043.this.audioService.startIndex = 0;
                    }
                }
                Audio625043.this.hideRefreshAction();
            }
            else if (!"com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cymelin.moksaib.Audio625043.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            Audio625043.this.hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

}
