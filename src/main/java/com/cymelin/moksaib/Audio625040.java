/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound playback
 * service and a cache service. onCreate either builds the playlist from resource arrays or asks
 * the playlist manager service to load or expand it. The manager answers through local broadcasts
 * that replace the playlist, hand it to the playback service and redraw the list. Playback
 * commands go to the service as started intents, and the UI reads state back from the bound
 * service and from its broadcasts. onStart binds and registers receivers, onStop undoes both, and
 * shuffle and repeat modes persist in shared preferences.
 */
package com.cymelin.moksaib;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the row-click and
 * row-context-menu listener of PlaylistAdapter, which is why updateList passes this instance to
 * the adapter three times.
 */
public class Audio625040 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Feeds PLAYLIST_FILENAME and getAnalyticsEventName, which lowercases it and appends _event,
     * giving audio_event.
     */
    private static final String BASE_NAME = "Audio";

    /**
     * The file name the playlist manager loads, saves and expands into; it also goes into the
     * reload intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = BASE_NAME + "625040_playlist.json";
    /**
     * Kept as a string and parsed with Long.parseLong at each use: 86400000 milliseconds, or 24
     * hours, passed as the maximum age when reloading the saved playlist in onCreate and
     * onRestart.
     */
    private static final String PLAYLIST_FETCH_TIMEOUT_MILLISECS = "86400000";
    /**
     * Set as the name of every playlist this activity builds, both the fixed one in onCreate and
     * the one handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio625040/playlist_1072808_841869_625040";
    /**
     * The cache service is pointed at this file as soon as it connects, before the
     * activity-specific file is passed to mergeAndDeleteFile.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Context-menu commands travel as the menu group id: ringtone 1, notification 2, alarm 3,
     * share 4. onCreateRowContextMenu here adds only groups 1, 2, 3, 4 and 6, while
     * onContextItemSelected also handles the 11 to 19 commands when items with those group ids
     * reach it.
     */
    private static final int CMD_RINGTONE = 1;
    private static final int CMD_NOTIFICATION = CMD_RINGTONE + 1;
    private static final int CMD_ALARM = CMD_NOTIFICATION + 1;
    private static final int CMD_SHARE = CMD_ALARM + 1;
    /**
     * Track info is fixed at 6, between the sound and share commands and the playback and download
     * commands that start at 11.
     */
    private static final int CMD_TRACK_INFO = 6;
    private static final int CMD_DOWNLOAD_AND_PLAY = 11;
    private static final int CMD_DOWNLOAD = 12;
    private static final int CMD_CANCEL_DOWNLOAD = 13;
    private static final int CMD_PLAY = 14;
    private static final int CMD_PLAY_NOW = 15;
    private static final int CMD_PAUSE = 16;
    private static final int CMD_STOP = 17;
    private static final int CMD_RESTART = 18;
    private static final int CMD_DELETE = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog: 2 is the
     * finished track-info dialog and 3 the progress dialog shown while metadata loads.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;
    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it, and the share
     * fallback text uses it to name the app.
     */
    int appLabelId = -1;

    /**
     * Permission request codes reuse the command values 1 to 3 so onRequestPermissionsResult can
     * tell which sound was asked for; REQUEST_WRITE_SETTINGS is 50, outside that range, and
     * identifies the return from the system settings screen.
     */
    private static final int PERMISSION_RINGTONE = CMD_RINGTONE;
    private static final int PERMISSION_NOTIFICATION = CMD_NOTIFICATION;
    private static final int PERMISSION_ALARM = CMD_ALARM;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Carry the command and row across the asynchronous permission and settings dialogs; -1 in
     * both means nothing is pending, and every exit from those flows resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the material style name.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static boolean initialized = true;

    /**
     * A single toast is reused by showToast so repeated shuffle and repeat messages replace the
     * text on screen instead of queueing.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * 0xdfffffff is an ARGB color: white with alpha 0xdf out of 0xff, so slightly translucent.
     * applyThemeColors overwrites both tints once the toolbar theme or swatch is known.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * The activity's own playlist, null until built in onCreate or delivered by the manager.
     * onServiceConnected may replace it with the service's instance when both are the same
     * playlist, after which changes made on either side are shared.
     */
    private Playlist playlist;
    /**
     * serviceBinding is set before each bindService call and cleared only in onStop, so onStart
     * does not start a second bind while one is outstanding; serviceBound is true between
     * connection and unbind or disconnect.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder on connection and nulled in onDestroy; it is not cleared on disconnect,
     * so code that needs a live binding also checks serviceBound.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * When cacheService is set, cache commands call it directly; when it is null they fall back to
     * started intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * showingTrackInfo and the trackInfo fields below hold the track-info dialog's content outside
     * its view, so onSaveInstanceState can store it, onCreate can restore it and onPrepareDialog
     * can refill the view. Either way of closing that dialog clears showingTrackInfo.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched: set by the track-info menu command, cleared when
     * the fetch finishes, fails or is cancelled, and saved as a parcelable under GettingTrackInfo
     * for onCreate to read back.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, or null. Task callbacks act only while it is non-null, which is
     * how cancellation and completion stop late results from opening a dialog.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against stream urls by isNewTrackInfo and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Feature switches, all true here. The first four decide which context-menu items appear and
     * whether their commands act; shareOnToolbar pins the share action to the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;

    /**
     * True when the resource arrays call for the manager to expand the playlist; it decides
     * whether onCreate asks the manager or builds the list itself, and whether onStop and
     * onRestart talk to the manager. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of row 0 once service and playlist are both ready; onCreate always sets it
     * to false.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the toolbar refresh item, or null when the menu is not built or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * progressWhenReady records a spinner request made before the options menu existed;
     * needsRefresh decides whether the refresh item is kept in that menu.
     */
    private boolean needsRefresh;

    private boolean blinkVisible = false;
    /**
     * Views looked up lazily on first use; onStop drops trackTitleView and seekBar so they are
     * found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The last text written to the title line. Saved state, refreshPlaybackUi and
     * AudioServiceReceiver compare it with the no_track string to tell a placeholder from a real
     * title.
     */
    private String statusText;

    /**
     * Created with the activity, so it runs posted work on the activity's thread; metadata
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * The row to play once service and playlist are both ready, read from the AutoPlayTrack intent
     * extra; -1 means none, and it is reset after one use.
     */
    private int autoPlayTrack = -1;

    private AudioCacheApi cacheRef;

    /**
     * Runs when a bind from onStart or playTrackAt completes: it stores the service, redraws the
     * controls, reconciles playlists and fires any pending autoplay. A service with no playlist or
     * an empty one gets the activity's; a service holding the same playlist by isSameAs has its
     * instance adopted; a service holding a different playlist is left as it is and the activity
     * keeps its own.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference, and the result may be null.
            // Later steps check audioService rather than assuming it is set.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before reconciliation, so while the service still holds another playlist
            // isPlayingThisPlaylist is false and the controls show the idle state.
            refreshPlaybackUi();

            // A service already paused on this playlist makes the current-time label blink, as
            // AudioServiceReceiver does for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here the activity and service hold one Playlist object, so index or
                    // mode changes made by either are seen by both; the adapter is pointed at that
                    // instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack row wins over pendingAutoPlay, and both are cleared so
                // the autoplay happens once; for example an extra of 3 plays row 3 and resets
                // autoPlayTrack to -1. With either playlist null nothing runs here, and updateList
                // handles the request when the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Redrawn once audioService is set, since the mode getters fall back to the playlist
            // and then the service when no preference is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service when a bind completes. setCurrentFile receives the shared
     * CACHE_FILENAME before the activity-specific file name is passed to mergeAndDeleteFile.
     * Disconnection clears cacheBound and cacheRef but leaves cacheService, so the cache commands
     * keep choosing the direct call while it is set.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDeleteFile("Audio625040_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, producing the
     * paused-state blink; blinkVisible holds the visibility to apply next. Runs do nothing until
     * currentTimeView has been looked up.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and current-time label. It reschedules
     * itself only while the service reports isPlaying, so a pause or stop ends the loop and
     * refreshPlaybackUi starts it again. A position of -1 means the service has none, and the
     * label then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public Audio625040() {
        playlistExpandable = false;
        pendingAutoPlay = false;
        configRetained = false;
    }

    /**
     * Builds the share text for one item. A non-empty title gets a parenthesised list of whichever
     * of artist, album and year are non-empty, comma-joined in that order; without a title the uri
     * stands in. A shareable URL is appended after a space. The result always goes through the
     * listening_to format string, also when the item is null.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title Song, no artist, album Hits, year 1999 gives Song (Hits,
                    // 1999); with only a year it gives Song (1999); with none of the three no
                    // parentheses are added.
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                // Only titled items reach this, so a shareable item yields, for instance, Song
                // (Hits) followed by a space and its uri.
                if (audioItem.isShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Untitled items fall back to the raw uri; an item with neither title nor uri
                // leaves an empty fragment for the format string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs a sound command once external-storage write access is granted. The command and row are
     * stored first because the permission flow is asynchronous: the system answer reaches
     * onRequestPermissionsResult with the command as request code, and that method reads
     * pendingRequestIndex. When access is already granted the sound is set at once and the pending
     * pair is cleared. onActivityResult also re-enters here after the write-settings screen, so
     * the storage check always follows the settings check.
     */
    private void applyWithPermission(final int command, final int index) {
        pendingRequestCode = command;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first;
            // OK requests the permission, while Cancel, any other button or dismissing the dialog
            // drops the pending command.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode becomes the request code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio625040.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Intentional fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // The command doubles as request code: 1, 2 and 3 equal PERMISSION_RINGTONE,
                // PERMISSION_NOTIFICATION and PERMISSION_ALARM, so the result maps back to a sound
                // type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, command);
            }
        } else {
            // Only the three sound commands act; any other command value is accepted but only
            // clears the pending state.
            switch (command) {
                case CMD_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CMD_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CMD_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Do nothing
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * a maximum age under MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and on PLAYLIST_NOT_LOADED the receiver
     * expands the playlist from resources instead.
     */
    private void refreshPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625040.PlaylistManager.action.LOAD", null, this, Audio625040_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Delivers stream metadata into the track-info dialog. infoTask and pendingTrackInfoItem are
     * cleared first, so the progress dialog's cancel listener and later callbacks treat the fetch
     * as finished. The dialog work is posted to handler because the callback may arrive from the
     * task. Artist, album and year are blanked for streams, and the item's own description is
     * kept.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // info is compared with TrackInfo2.empty() by identity, which is exactly what
                    // onPrepareDialog passes when the stream url equals lastBadHtml; that case,
                    // like a null result, shows only the item title with no listener block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = item.title;
                        // A current song title is appended after a blank line, so an item titled
                        // Radio playing Song shows Radio, an empty line, then Song.
                        if (info.getSongTitle().length() > 0) {
                            title += nl + nl + info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // The listener block has one line each for online status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator; any non-zero online value reads as online.
                        String shout = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shout += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        shout += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shout += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shout += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shout;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
     * persists the mode and optionally shows a toast. Choosing SHUFFLE reshuffles the activity's
     * playlist on every call. The service copy is reshuffled only when hasSameOrder reports that
     * its order differs from the activity's new order, so a service copy that already matches
     * keeps the order the list now shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerateItems = true;
                if (playlist != null) {
                    regenerateItems = !servicePlaylist.hasSameOrder(playlist);
                }
                if (regenerateItems) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored as the enum name under PLAYLIST_MODE with a synchronous commit; getShuffleMode
        // reads this before any playlist or service value, so it also drives the menu check marks
        // and the next launch.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolours the button with primaryTint; SEQUENTIAL and any other mode also reset
     * the drawable and use secondaryTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryTint, ALL_TRACKS the same icon in primaryTint,
     * and ONE_TRACK the repeat-one icon in primaryTint. The SRC_IN filter set at the end is the
     * one that remains on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the activity's playlist, and the mode is stored under
     * REPEAT_MODE, which getRepeatMode prefers over both. A null or empty toast message, as the
     * options-menu callers pass, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * True for any non-null url except the one recorded in lastBadHtml; while lastBadHtml is null
     * every non-null url counts as new. onPrepareDialog uses it to skip the stream fetch for the
     * recorded url.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * False with no service, no playlist, or a service playlist that isSameAs rejects.
     * AudioServiceReceiver drops every broadcast while this is false, so playback of another
     * playlist does not move these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * When both buttons exist exactly one is visible. Pause shows only when the caller asks for it
     * and the service is on this playlist; for example showPause true while the service plays
     * another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isPlayingActivePlaylist = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingActivePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; true otherwise,
     * including when the manager is unavailable. It hides the ringtone menu entry and makes
     * setAsRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Used when Settings.System.canWrite is false. After confirmation it opens the system
     * manage-write-settings screen for this package with REQUEST_WRITE_SETTINGS; onActivityResult
     * checks the setting again and, if granted, resumes the stored command through
     * applyWithPermission. Declining or dismissing clears the stored command and row.
     */
    private void requestWriteSettingsPermission(final int command, final int index) {
        pendingRequestCode = command;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelin.moksaib"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Intentional fall through
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share buttonListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch reaches cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Tints the player controls. A color of -1 means use the toolbar theme's text color; if that
     * theme attribute does not resolve, primaryTint keeps its previous value, initially
     * translucent white. secondaryTint starts equal to primaryTint and is then derived from it
     * through the toolbar theme. Play, pause, prev, next and the texts take primaryTint; shuffle
     * and repeat take secondaryTint until their indicator methods recolour them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context context = ThemeUtils.createThemedContext(this, toolbarThemeId);
                primaryTint = ThemeUtils.getTextColor(context);
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context context = ThemeUtils.createThemedContext(this, toolbarThemeId);
            secondaryTint = ThemeUtils.getSecondaryColor(context, primaryTint);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryTint);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryTint);
        }
    }

    /**
     * Checks run in order, each failure ending in a long toast: no mounted external storage, no
     * playlist, an out-of-range index or null item, a live stream, or the ringtone type on a
     * device without telephony. Notification and alarm sounds are allowed without telephony. On
     * success SetRingtoneService starts with the item, the playlist folder and the RingtoneManager
     * type, and reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(final int index, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The label is found once and cached; while it cannot be found the text is dropped.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the view is missing, because saved state, refreshPlaybackUi
     * and the service receiver compare it with the no_track text.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * With BASE_NAME set to Audio this returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return BASE_NAME.toLowerCase() + "_event";
    }

    /**
     * Starts playback of one row. The activity's current index moves first, even when nothing is
     * sent. The item is looked up through the adapter, and without an item or a service reference
     * nothing else happens. The playlist is handed to the service and the play intent with
     * TRACK_INDEX goes through startService, so the started service can keep playing after the
     * activity unbinds.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next refreshPlaybackUi fetch the
                // now-playing text again instead of keeping the old title.
                trackTitleView = null;
                // audioService can still be set after onServiceDisconnected cleared serviceBound,
                // so the connection is re-established with the same play intent; when still bound
                // the controls are redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Nothing is added for an invalid row. The header uses the item title, or a generic title when
     * the row yields no item; track info needs an item, and the ringtone entry also needs
     * telephony. Notification, alarm and share depend only on their enabled flags.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        boolean validItem = (playlist != null) && playlist.isValidIndex(position);
        if (validItem) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CMD_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CMD_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CMD_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CMD_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CMD_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625040_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings return is handled. Its result code is not consulted;
     * canWriteSettings is checked again instead. When the setting is now granted and a command is
     * pending, applyWithPermission resumes it and may still ask for storage access; otherwise the
     * pending command is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                        applyWithPermission(pendingRequestCode, pendingRequestIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The write-settings permission is a runtime-controlled setting only from API 23 (M); below
     * that no check is made and writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id. Play, pause and stop need a service and are sent as
     * started intents; play resumes from the activity's current index, or 0 without a playlist,
     * with player type 0. Shuffle toggles between SEQUENTIAL and SHUFFLE and repeat cycles through
     * its three modes, each change announced with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the activity's current index moves, through previous or a MANUAL advance,
                // and the list is redrawn without starting playback.
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from OFF a click selects ONE_TRACK, the next ALL_TRACKS, and the next
                // OFF again.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the command, as set by
        // onCreateRowContextMenu. An item id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            Intent serviceIntent;
            switch (item.getGroupId()) {
                // The three sound commands first need permission to write system settings and then
                // external-storage access; either step may show a dialog and finish later in
                // onActivityResult or onRequestPermissionsResult. A disabled flag swallows the
                // command, which is still reported as handled.
                case CMD_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(CMD_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CMD_RINGTONE, index);
                        }
                    }
                    break;
                case CMD_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(CMD_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CMD_NOTIFICATION, index);
                        }
                    }
                    break;
                case CMD_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(CMD_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CMD_ALARM, index);
                        }
                    }
                    break;
                // Sends the row's text as plain text through ACTION_SEND; an empty text falls back
                // to listening_to with the app name resolved in onCreate.
                case CMD_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String shareText = nowPlayingText;
                                if (nowPlayingText.length() == 0) {
                                    String name = ColorUtils.getAppName(this, appLabelId);
                                    shareText = getString(R.string.listening_to, name);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog as that dialog is shown.
                case CMD_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so choosing them on another row does nothing. startIndex and
                // autoplay are reset before the intent is sent.
                case CMD_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                        if (wasPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CMD_STOP:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                        if (wasPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Restart seeks to 0 when the row is the current track here, and with a cache
                // service resets the cached size of the row's uri to 0 in every case. wasPlaying
                // is reused as the need to redraw the list; it ends false only when the row is not
                // current and no cache service is set.
                case CMD_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                        if (wasPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            wasPlaying = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                                wasPlaying = true;
                            } else {
                                wasPlaying = false;
                            }
                        }
                        if (wasPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CMD_PLAY:
                case CMD_PLAY_NOW:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Download accepts only downloadable items that are not live streams. A set cache
                // service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY false
                // starts AudioCacheService, which works before any bind has completed.
                case CMD_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Prepares a PendingIntent that starts AudioService on this track with player type
                // 0, the playlist id, the manager preference prefix, the title when present and a
                // second PendingIntent that reloads the playlist file. It goes to the cache
                // service with the download request, directly or inside an intent with AUTOPLAY
                // true; a null PendingIntent is reported with a toast and nothing is downloaded.
                case CMD_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Every PendingIntent here gets its own request code from
                            // NotificationIds.nextId. The system treats PendingIntents that differ
                            // only in extras as the same, so distinct codes keep one download's
                            // intents from replacing another's.
                            int intentId = NotificationIds.nextId();
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625040_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cymelin.moksaib.extra.TITLE", title);
                            }
                            Intent reloadIntent = Audio625040_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), reloadIntent, 0));

                            PendingIntent action = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (action != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, action);
                                } else {
                                    Intent intent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", action);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cancelling needs a set cache service; unlike download and delete there is no
                // intent fallback.
                case CMD_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Delete calls the cache service when set and otherwise sends a DELETE intent with
                // the item uri.
                case CMD_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group returns true, whether or not it acted; only unknown groups
            // reach the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state and chooses how the playlist arrives. If the
     * playlist manager is not loading, an expandable playlist is requested through
     * refreshPlaylist, while a fixed one is built here from four parallel resource arrays and
     * shown at once. If the manager is already loading, nothing is requested and the playlist
     * arrives later through a broadcast to the receiver registered in onStart. Binding to the
     * playback service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625040_activity_title);

        // The controls are inflated from the stub before the buttons are looked up, so ids from
        // the controls layout can be found. setInflatedId(NO_ID) keeps the id the inflated root
        // already has.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so item changes do
        // not relayout the surrounding views.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingSavedTrack = false;

        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppNameRes(this);
        }

        // Reads what onSaveInstanceState wrote; the keys must match that method exactly, including
        // LastBad7Html. A restored pendingTrackInfoItem marks an interrupted metadata fetch and
        // makes the later playlist load use age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingSavedTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown again at once, before any service state is known.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, meaning no row is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay is always false after onCreate, so only an explicit AutoPlayTrack extra
        // starts playback on its own from this launch.
        pendingAutoPlay = false;

        if (!Audio625040_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable is decided from the track types and files arrays;
            // needsRefresh then keeps the refresh item in the options menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625040_track_types, R.array.Audio625040_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A track-info dialog that is showing or being fetched passes a maximum age of 0;
                // otherwise the constant parses to 86400000 milliseconds, 24 hours.
                refreshPlaylist(showingTrackInfo || showingSavedTrack ? 0 : Long.parseLong(PLAYLIST_FETCH_TIMEOUT_MILLISECS));
            } else {
                // A fixed playlist takes its shuffle and repeat modes from preferences at build
                // time, so the first list drawn already reflects them.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio625040_track_files,
                        R.array.Audio625040_track_titles,
                        R.array.Audio625040_track_descriptions,
                        R.array.Audio625040_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            // While the manager is loading, the expandable flag is recomputed only on a fresh
            // start; after recreation it comes from saved state. The spinner is requested only
            // while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625040_track_types, R.array.Audio625040_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio625040_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs the first time each id is shown; later showDialog calls
     * reuse them until removeDialog discards them. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both ways of
     * closing it clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the running task and clears the pending item, so the task's
                // callback, which checks infoTask, ignores any late result. With no running task
                // the cancel only dismisses the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon when shareOnToolbar is set and removed
     * otherwise. The refresh item survives only when needsRefresh is set; its reference lets
     * showRefreshItem swap in a progress view, and a spinner requested before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task keeps its callback from posting dialogs after the activity is gone;
     * dropping audioService makes later null checks treat the service as absent.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set result are consumed here; the shuffle items and unknown ids also reach the
     * superclass. The repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the uri of a shareable current item; without a service track it uses the
            // playlist's current item, and with no text at all listening_to is filled with the app
            // name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                String shareText = nowPlayingText;
                if (nowPlayingText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The first fully visible row is saved on every pause so updateList can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills five sections from the
     * trackInfo fields, hiding heading, divider and text of any empty one. For the progress dialog
     * it starts the metadata task that suits the pending item: stream, asset or file.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has gone through layout.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams use StreamMetadataTask unless the url is the one in
                    // lastBadHtml, in which case the dialog opens at once with only the item's
                    // title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 info) {
                                    // Results are ignored when infoTask has since been cancelled
                                    // or answered, so a late answer cannot open a dialog for the
                                    // wrong track.
                                    if (infoTask != null) {
                                        showTrackInfo(item, info);
                                    }
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // File and asset tracks share this callback. It removes the progress
                        // dialog and clears the task state itself, then posts the dialog update to
                        // handler. Missing tags become empty strings so their sections are hidden,
                        // the title falls back to the item uri, and a null result closes any
                        // track-info dialog and shows an error toast instead.
                        TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfoLoaded(final TrackInfo2 info) {
                                if (infoTask != null) {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    infoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (info != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                                        info.getSongTitle() : item.uri;
                                                trackInfoArtist = (info.artist != null && info.artist.length() > 0) ?
                                                        info.artist : "";
                                                trackInfoAlbum = (info.album != null && info.album.length() > 0) ?
                                                        info.album : "";
                                                trackInfoYear = (info.year != null && info.year.length() > 0) ?
                                                        info.year : "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = (item.description != null && item.description.length() > 0) ?
                                                        item.description : "";
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO);
                                                Toast.makeText(Audio625040.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Assets are opened as file descriptors relative to the playlist folder;
                        // openFd throws IOException, for example for a missing asset, and that
                        // path clears the task state and reports failure.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder music and uri song.mp3 give music/song.mp3; a
                                // null or empty folder leaves song.mp3.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio625040.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio625040.this, R.string.error_unable_to_get_track_info2, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry matching the current modes each time the menu is shown: any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem subMenuItem;
        int id;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        default:
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound commands passed in applyWithPermission; a grant sets the
     * stored row as that sound type, and an empty or denied result does nothing. The stored
     * command is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * When the activity comes back from stopped, an expandable playlist follows the manager's
     * saved status: EXPANDED expands again from resources, SAVED reloads the file with the 24-hour
     * maximum age, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.reset();
            status = Audio625040_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(Long.parseLong(PLAYLIST_FETCH_TIMEOUT_MILLISECS));
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and then save it. A
     * playlist built without tracks but with this activity's name, current modes and class name is
     * handed over through setCurrentPlaylist before the service starts. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625040_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio625040_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625040_track_files);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625040_track_titles);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625040_track_descriptions);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625040_track_types);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the new playlist, then scrolls
     * to the saved row. With a service reference, an autoplay starts only when the service is
     * stopped, or paused on a different playlist; a service paused on this same playlist is not
     * restarted. autoPlayTrack is consumed whether or not it played, and with no service yet both
     * requests wait for onServiceConnected.
     */
    private void updateList() {
        boolean samePlaylist;
        boolean startPlayback;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio625040));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                startPlayback = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (startPlayback) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                startPlayback = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (startPlayback) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * This activity writes PLAYLIST_MODE and REPEAT_MODE to this named file, which is separate
     * from getPreferences, where the scroll row and playback snapshot go.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cymelin.moksaib.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode yields OFF when nothing is stored, so the playlist, the service and then OFF
     * are consulted only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * As with getRepeatMode the stored value wins; SEQUENTIAL is the default both when nothing is
     * stored and at the end of the fallback chain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
     * setRepeatMode always writes mode.name(), so its values parse back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        String repeatMode;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatMode);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        String shuffleMode;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            shuffleMode = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return null;
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's private preferences, or 0,
     * the top, when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION, returned when no row is fully visible, becomes 0. The playlist's playback state
     * name and current index go into the same commit under playerState and currentTrack.
     */
    private void saveScrollPosition() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist; a service holding no playlist receives
        // newPlaylist unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers pass the activity's own playlist field, so isEqualTo compares
                // newPlaylist with the service copy, and a match skips the index repair below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist is left alone. It is not handed
                    // the new one, and startIndex is not reset.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its row still holds the track the
                    // service reports as current; otherwise that track is searched in newPlaylist
                    // by item, then by uri. Example: the service plays X but its row 4 now holds
                    // Y, and X is row 6 of the new list, so row 6 becomes current. If X is not
                    // found the new list's index is left as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The options menu may not exist yet when a refresh starts; progressWhenReady then records the
     * request and onCreateOptionsMenu applies it, after which the flag is cleared.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removing the action view restores the normal refresh icon, and any deferred spinner request
     * is dropped.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is written only while the
     * track-info dialog shows; otherwise no value is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action and player type 0 unless a bind is done or
     * underway; the connection callback reconciles playlists. Each receiver is created and
     * registered only when its field is null, and onStop unregisters and nulls them, so every
     * start registers fresh ones. The closing refresh uses whatever service reference is still
     * held from an earlier bind.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.cymelin.moksaib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");
            f.addAction("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.cymelin.moksaib.broadcast.POSITION_CHANGED");
            f.addAction("com.cymelin.moksaib.broadcast.TRACK_CHANGED");
            f.addAction("com.cymelin.moksaib.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, f);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist, with its modes and current index, is handed to the manager for
     * saving unless the manager is busy. Then the cache task is cancelled, the service unbound,
     * all three receivers unregistered and the blink stopped. The cached seek bar and title views
     * are dropped so the next refresh finds them again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio625040_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        if (blinker != null) {
            blinker.stop();
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A swatch color of -1 means none was found and the controls background is left as it is; the
     * contrast color is still applied, where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Redraws the seek bar, times, title and play/pause from the service. With no service, or a
     * service on another playlist, everything resets to 0:00 with the no_track title and the list
     * is redrawn. Otherwise the bar is enabled and sized to the duration, and the title is
     * replaced only when the view was dropped, nothing was shown or the no_track text is showing.
     * The seek listener is reinstalled on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                boolean communicating = audioService.hasTrack();
                if (communicating) {
                    String trackTitle;

                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        trackTitle = audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
                    }
                    int seekPosition = audioService.getPosition();
                    String durationText;
                    // A position or duration of -1 means the service has none, and the label shows
                    // 0:00; the one-second poller starts only while the service is playing.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        durationText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        durationText = "0:00";
                    }
                    setCurrentTimeText(durationText);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        durationText = TimeFormatter.format(totalTime);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        // Only user drags seek. While the service plays another playlist the label
                        // still follows the thumb but no seek is sent.
                        if (fromUser) {
                            String durationText;

                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(seekPosition);
                                }
                                durationText = TimeFormatter.format(seekPosition);
                                setCurrentTimeText(durationText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * One toast object is reused, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The playlist is placed with setCurrentPlaylist before the SAVE intent starts the manager,
     * with PLAYLIST_FILENAME as the file name extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625040.PlaylistManager.action.SAVE", null, this, Audio625040_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio625040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forcing the label visible matters because the blink may stop while the label is hidden;
     * without a looked-up label nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes over a playlist from the manager after a load or expansion. The manager's playlist
     * replaces the activity's, keeps the current shuffle and repeat modes, and is synced with the
     * service before the list and indicators are redrawn. PLAYLIST_NOT_LOADED falls back to
     * expanding from resources, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedPlaylist;
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one: true when a service is set and holds no
                // playlist or the same one, false without a service.
                boolean servicePlaylistEqual = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                savedPlaylist = Audio625040_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // The modes read before the swap override whatever the loaded file stored.
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved straight back; the expansion branch below skips
                    // this, since its request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // A service playing an unrelated playlist is left alone here, as in
                    // syncServicePlaylist.
                    if (servicePlaylistEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist savedPlaylist;
                boolean servicePlaylistEqual = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                savedPlaylist = Audio625040_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylistEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Do nothing
            } else if ("com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name; a missing extra skips the branch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is on this playlist;
     * anything else returns at once. State changes also redraw the list afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
                intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, or valueOf throws. States other
                // than the four handled leave the controls as they are, though the list is still
                // redrawn.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop clears a real title to an empty string but leaves the no_track
                    // placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Do nothing
                        } else {
                            setTrackTitleText("");
                        }
                        break;
                    // Paused keeps position and title and starts the blink; Playing does a full
                    // refresh, which also restarts the one-second poller.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label only when a seek bar is cached; a missing SEEK_POSITION
                // extra reads as 0.
                if (seekBar != null) {
                    String progressText;
                    int seekPosition = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    progressText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(progressText);
                }
            } else if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Non-empty text while the service is
                // stopped and a real title is shown becomes an empty title; for example stopped
                // with Song shown, a broadcast of Song2 blanks the line.
                String nowPlayingText = intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.cymelin.moksaib.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message; a missing message
                // leaves the title unchanged.
                String errorText = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with the
     * service's playback, off the main thread, and redraws the list when anything changed. It
     * reads the playlist and both services through its activity field. Cancellation is checked
     * before each item, so a cancel from onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio625040 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags come from NetworkState.isWifi. Because exists requires allowCache,
                // off Wi-Fi every cached entry counts as missing and is marked uncached, and every
                // DOWNLOADED entry is reset to NONE.
                boolean allowCache = NetworkState.isWifi();
                boolean isOnWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist nowPlaying is AudioItem.empty(), and
                    // the status writes below also require isPlayingThisPlaylist, so no row is
                    // marked as playing in that case.
                    AudioItem nowPlaying = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlaying = audioItem.matches(nowPlaying);
                            if (activity.cacheService.hasItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    // A cached entry whose file is missing is marked uncached; a
                                    // DOWNLOADED entry becomes cached when its file exists and
                                    // NONE when it does not. Either change sets changed.
                                    if (cacheItem.cached) {
                                        boolean exists = allowCache && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (!exists) {
                                            activity.cacheService.setItemCached(url, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = allowCache && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.cacheService.setItemCached(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                // QUEUED entries start downloading only on Wi-Fi and only for
                                // downloadable items that are not live streams; PLAYING or
                                // STREAMING entries that are not the service's current track are
                                // set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isPlaying) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED when paused; in any other
                            // state, such as stopped, continue skips the write.
                            if (isPlayingThisPlaylist && isPlaying) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; continue skips the
                    // changed flag for entries that need no update or are neither cached nor
                    // DOWNLOADED.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = allowCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemCached(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = allowCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null && activity.cacheService == null) {
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task or a
            // false result leaves the list as it is.
            Boolean boxedValue = (Boolean)result;
            if (!isCancelled() && boxedValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
