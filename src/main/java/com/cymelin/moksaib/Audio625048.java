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
import android.content.pm.PackageManager;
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

import com.cymelin.moksaib.AudioService.PlaybackState;
import com.cymelin.moksaib.CacheItem.CacheState;
import com.cymelin.moksaib.Playlist.AdvanceReason;
import com.cymelin.moksaib.Playlist.PlaylistBuilder;
import com.cymelin.moksaib.Playlist.PlaylistSource;
import com.cymelin.moksaib.Playlist.RepeatMode;
import com.cymelin.moksaib.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a playlist with playback controls.
 */
public class Audio625048 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable passes it this activity and the
     * "material" key to decide whether the parent screen can be reached.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Background color most recently applied to the music controls; onToolbarSwatchReady sets it
     * only when the swatch is not -1, so a missing swatch keeps the previous color.
     */
    private int toolbarSwatchColor;

    /* The status text displayed */
    private String statusText;

    /**
     * Service instance taken from the binder in playerConnection; it stays null until the
     * connection arrives and is set back to null in onDestroy, which is why nearly every use tests
     * it first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and clears it, so a second onStart without an onStop cannot register a
     * second receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /* Flag signaling if the cache service is bound or not */
    private boolean cacheBound;
    /**
     * Set by cacheConnection when bound; the download and delete context actions call it directly
     * when present and otherwise send explicit intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same create-on-start, clear-on-stop pattern as audioReceiver, as does
     * playlistReceiver below.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate; all three receivers register and unregister through this one local
     * manager, so they only hear broadcasts sent through it, and registration must come after
     * onCreate, as onStart does.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /* The track information dialog */
    private View trackInfoView;

    /* Initial scroll y position of information dialog */
    int trackInfoScrollY;
    /* Track fields used when redisplaying track info after the user has rotated the screen */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /* Item currently running track info task, if any */
    AudioItem pendingItem;
    /* Metadata task currently running, null otherwise */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isDifferentFromLastHtml; a live stream whose uri equals it skips the stream
     * metadata fetch and shows empty info. It is kept across recreation under the "LastBad7Html"
     * key, and volatile makes the latest write visible to reads on any thread.
     */
    volatile String lastBadHtml;

    /* Whether the playlist can be expanded or not */
    private boolean playlistExpandable;
    /* Whether the first track should be played once the playlist is shown */
    private boolean refreshPending;
    /* Whether we are retaining the instance for a configuration change */
    private boolean retainingConfig;

    /* List view used to show the playlist */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveScrollPosition and restoreScrollPosition use it to keep the first
     * fully visible row under "listIndex" in the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    /* Refresh action that gets animated while the playlist gets expanded */
    private MenuItem refreshMenuItem;
    /* Animate refresh action once it is shown, if playlist gets expanded */
    private boolean startProgressWhenReady;
    /* Add the refresh action to the main screen? */
    private boolean needRefreshAction;
    /* Whether the track info dialog is showing */
    boolean showingTrackInfo;

    /* Playlist currently selected or loading */
    private Playlist playlist;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private AudioCacheApi cacheHandle;

    /* Seek bar used to display song progress */
    private SeekBar seekBar;

    /* The current position (time) text displayed */
    private TextView currentTimeView;
    /* The total time text displayed */
    private TextView totalTimeView;

    /* The view for the track title */
    private TextView trackTitleView;

    /**
     * Looked up lazily because the controls come from a ViewStub inflated in onCreate;
     * updatePlayPauseButtons keeps one of the two visible and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app label used in share fallback text; -1 until onCreate resolves it
     * through ColorUtils.getAppNameRes.
     */
    int appLabelId = -1;

    /* Request code and item index of a pending "set as sound" request */
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, remembers which sound request and which row wait on a
     * permission answer; both are -1 when nothing waits, and each answering path resets both.
     */
    private int pendingItemIndex = -1;

    /* The type of stream currently selected */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created lazily by the first showToast and then reused, so each new message replaces the text
     * of the same Toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * textColor marks active controls and tintColor the dimmed shuffle and repeat states; both
     * start at the same hard-coded ARGB value until applyThemeColor resolves theme colors.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /* Flag signaling if the player service is bound or not */
    private boolean serviceBound = false;
    /* Flag signaling if the player service is binding or not */
    private boolean serviceBinding = false;

    /* Options for item context menus */
    private boolean showRingtoneOption = true;
    /**
     * These flags, with showRingtoneOption above, decide both which context menu rows are added
     * and whether onContextItemSelected acts on them; showShareAction decides whether the toolbar
     * share action is kept or removed.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /* Flag signaling the blink timer status */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, which Android does on the main thread, so
     * runnables posted here run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /* Current display rotation, to detect screen rotations */
    private int displayRotation = -1;
    /* The track index to be played (in auto play mode) */
    private int autoPlayTrack = -1;

    /* Audio service connection */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceReference; the result of get() is
            // still tested for null below before use.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;

            // Refreshing the controls first lets the seek bar, times and title reflect the service
            // before the playlists are reconciled.
            updateControls();
            // if currently playing this playlist paused, restart blinker
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles only when both exist. A service holding a non-empty playlist that
            // isSameAs this one wins: the activity adopts the service's instance so both share
            // current index and playback state. A service with no or an empty playlist receives
            // this one, and a service holding some other non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handoff here resets startIndex to 0 and turns auto play off, the
                        // same pair playTrackAt sets before it starts a track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter still holds the activity's previous instance, so it is
                        // pointed at the adopted one to draw the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AutoPlayTrack extra wins over a pending refresh;
                // both flags are cleared so refreshPlaylistView does not start it a second time.
                // Example: AutoPlayTrack 3 plays index 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // update shuffle and repeat actions
            updateShuffleIcon(getShuffleMode());
            // Both icons use getShuffleMode and getRepeatMode, which prefer the saved preference
            // over the playlist or service.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Same binder pattern as the player service; each connection first names the shared
            // cache file and then passes the screen-specific file name to mergeAndDeleteFile, in
            // that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio625048_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheHandle goes with the connection, while audioCacheService keeps its reference.
            cacheHandle = null;
        }
    };

    /**
     * Runs the toggle on each blinker tick so the position text alternates between visible and
     * invisible, flashing the time while playback is paused; stopBlinking forces it back to
     * VISIBLE so it never stays hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // toggle blink visibility
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Runnable that updates the seek bar and position text while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service or a seek bar the updater returns without reposting, which ends
            // the one-second loop; onStop clears seekBar, so the loop stops when the screen stops.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means the service reports no position; the text then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Repeat self while playing
            if (audioService.isPlaying()) {
                // Reposted on the seek bar's own message queue only while playing, giving one
                // refresh per second; a pause or stop ends the loop at the next tick.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /* Builds the "listening to" text shared for the given item */
    private String getSharedText(AudioItem item) {
        // Builds the text as the title, then a parenthesised list of whichever of artist, album
        // and year are non-empty, then the uri when isShareableUrl allows. Example: title "T",
        // artist "R", album "L", no year and a shareable uri u give "T (R, L) u". With no title
        // the uri alone is used, and with neither the empty string is still passed into the
        // listening_to format.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Each later part gets a leading comma only when an earlier part was written,
                    // so the list never starts with a separator.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /* Sets the item as a sound, asking for the storage permission first if needed */
    private void setTrackAsSound(int requestCode, int index) {
        // Stores the request before any permission step so onRequestPermissionsResult or
        // onActivityResult can resume it. Codes 1, 2 and 3 stand for ringtone, notification and
        // alarm and double as permission request codes, so the permission callback can map them
        // back.
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains first; a positive answer
            // then requests the permission with the stored code, and any other button or a cancel
            // abandons the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio625048.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionRequestCode);
                                    return;
                                }
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the permission is requested directly and the method returns,
            // leaving the stored code and index for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the request code is mapped to the sound type the service
        // expects, 1 to 1, 2 to 2 and 3 to 4, and the pending request is cleared. Example: the
        // alarm row uses code 3 and starts the service with type 4.
        switch (requestCode) {
            case 1:
                startSetRingtoneService(index, 1);
                break;
            case 2:
                startSetRingtoneService(index, 2);
                break;
            case 3:
                startSetRingtoneService(index, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /* Asks the playlist manager to load the saved playlist */
    private void loadPlaylist(long maxAgeMillis) {
        // Sends the LOAD action to the playlist manager with the playlist file name and the
        // maximum cache age; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.cymelin.moksaib.Audio625048.PlaylistManager.action.LOAD", null, this,
                Audio625048_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625048_playlist.json");
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /* Fills the track info fields from the item and its stream metadata */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Only a stream lookup's result carries stream info; null, the shared empty instance and a
        // file result do not.
        if (info != null && info.isStream()) {
            // For a stream with a current song title, the title becomes the item title, a blank
            // line and the song title; the stream block lists online state, current and unique
            // listeners, peak, maximum and bitrate, one per line, through the string resources.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows for
        // every track; only the title, the stream block and the description can appear.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /* Shows the track info dialog for the item */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the fetch state at once so onSaveInstanceState no longer records a fetch in
        // progress. The dialog work is posted: progress dialog 3 is removed rather than dismissed
        // so the managed instance is discarded, the fields are filled, the scroll is reset to the
        // top and dialog 2 is shown and then prepared by onPrepareDialog.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        // SEQUENTIAL draws the shuffle icon in the dimmed tint; SHUFFLE keeps the current drawable
        // and takes the full text color; any other value falls back to the dimmed look and returns
        // before the shared color filter.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Applies the mode to this screen's playlist and to the service's. When both fields hold
        // the same instance, as after playerConnection adopts it, the first shuffle already
        // reordered it, hasSameOrder is then true and the service list is not shuffled a second
        // time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by name under PLAYLIST_MODE with commit, which writes synchronously,
        // so the next getShuffleMode call reads it back at once.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu actions pass null and show no toast; the toolbar button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        // OFF uses the plain repeat drawable in the dimmed tint; ONE_TRACK uses the repeat-one
        // drawable and ALL_TRACKS the plain one, both ending with the full text color filter
        // applied after the switch.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The service is updated first, then the playlist, so both agree before the icon and the
        // REPEAT_MODE preference change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons, so each caller tests for BUTTON_POSITIVE;
        // back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /* Shows the pause button while playing, the play button otherwise */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this screen's
        // playlist; otherwise the play button shows. Example: the service playing another playlist
        // leaves the play button visible here.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /* Returns true if the cached file at the given path still exists */
    private boolean isCacheFileValid(String path) {
        // Resolves the stored file name to a full path through the cache service and checks that
        // the file exists; false when the service is unbound or the name is null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    private boolean isDifferentFromLastHtml(String url) {
        // False for a null url or for the uri last recorded in lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /* Asks the user to grant the write settings permission */
    private void askWriteSettingsPermission(int requestCode, int index) {
        // Remembers the request, then offers the system screen for this package's write-settings
        // access; it returns to onActivityResult with request code 50, which re-checks access and
        // resumes setTrackAsSound.
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.cymelin.moksaib"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /* Hands the new playlist to the audio service, keeping the current track */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or new playlist. A service with no playlist receives the
        // new one as is. If the service list isEqualTo this screen's old playlist, the new list
        // only gets the playback state copied before the handoff; if it is unrelated to both, the
        // method returns and the service keeps it. Otherwise the service's current track is
        // located in the new list first.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept while it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item, then by uri. Example: index -1 and a current item whose
                    // uri sits at position 4 of the new list give 4.
                    int newIndex = currentList.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSameTrack(currentList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track absent from the new list leaves
                    // its current index untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The copied playback state lets the list draw the current row as playing, paused
                // or stopped like the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /* Applies the text color to the music controls, -1 resolves it from the toolbar theme */
    private void applyThemeColor(int color) {
        // -1 resolves the text color from the toolbar theme, and when the theme attribute does not
        // resolve, textColor keeps its previous value. tintColor starts as textColor and becomes
        // the theme's secondary color for it when the theme resolves. onCreate passes -1 and
        // onToolbarSwatchReady passes the suggested accent.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), textColor);
        }
        // Play, pause, skip buttons, title and time texts take textColor; shuffle and repeat take
        // tintColor until the icon updaters recolor them for their mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(textColor);
        }
    }

    /* Starts the service that sets the item as ringtone (1), notification (2) or alarm (4) sound */
    private void startSetRingtoneService(int index, int type) {
        // Checks run in order, each failure ending in a long toast: external storage mounted, a
        // playlist, a valid row, not a live stream, and telephony for ringtones. Only then does
        // SetRingtoneService receive the item, the playlist folder and the type 1, 2 or 4.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony; notification and alarm sounds
                    // are allowed on devices without a phone.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        // The time views are looked up lazily and cached because they belong to the controls
        // inflated from the ViewStub.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /* Starts playing the track at the given index */
    private void playTrackAt(int index) {
        // The playlist's current index is set even when the adapter has no row there. With a row
        // and a service, the playlist is handed to the service and a play intent carrying
        // TRACK_INDEX starts the track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls take its branch that rewrites
            // the title from getNowPlayingText.
            trackTitleView = null;
            // If not bound, the same intent is used to bind; onServiceConnected will call
            // updateControls, so the method returns here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Maps the service sound types 1, 2 and 4 to display names; anything else, such as request
        // code 3, throws IllegalArgumentException, so callers convert codes to types first.
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is absent, so saved state and the no_track
        // comparisons elsewhere still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /* Asks the playlist manager to expand the playlist from the track resources */
    private void expandPlaylist() {
        // Before starting the service, the manager is given a playlist built with only the name,
        // source, current modes and class name through setLoadedPlaylist. The intent then names
        // the four track resource arrays, the playlist file and the save-after-expanding flag. The
        // refresh action animates until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses
        // it.
        Intent intent = new Intent("com.cymelin.moksaib.Audio625048.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625048_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio625048/playlist_1072808_841869_625048";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio625048_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625048_track_files);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625048_track_titles);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625048_track_descriptions);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625048_track_types);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625048_playlist.json");
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /* Shows the current playlist in the list and starts auto play if requested */
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and only swaps its playlist afterwards, then
        // restores the saved scroll row. Auto play waits until both playlist and service exist;
        // without a service the flags stay set for playerConnection to use.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio625048));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist, since && binds tighter than
                // ||, so a paused track of this same playlist is not restarted. autoPlayTrack is
                // consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to play, and the flag is already
                // false.
                if (!refreshPending) {
                    return;
                }
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // A named private file, separate from getPreferences(0) which keeps the scroll row; any
        // screen opening the same name shares these modes.
        return getSharedPreferences("com.cymelin.moksaib.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks are reached only when getSharedPreferences returns null.
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, then
        // playlist, then service, then SEQUENTIAL.
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
        // the same holds for the shuffle mode below.
        return preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreScrollPosition() {
        // Reads the row saved by saveScrollPosition from the activity's own preferences, 0 when
        // none is stored.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /* Saves the list position and the playlist state */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // stored as 0. The playlist's playback state and current index are written in the same
            // commit.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /* Returns true if the audio service is using this activity's playlist */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist isSameAs this one, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings grant, so access is assumed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony; only a reported phone type of NONE returns
        // false, as on devices without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the "mounted" state string that Environment reports for mounted storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /* Animates the refresh action, or remembers to do so once it is shown */
    private void expandRefreshAction() {
        // The menu item can be absent, for example when expansion starts from onCreate before
        // onCreateOptionsMenu; startProgressWhenReady then tells onCreateOptionsMenu to start the
        // animation once the item exists.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void collapseRefreshAction() {
        // Restores the plain action and drops any pending start, so a menu created later shows no
        // progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /* Updates the seek bar, time texts and buttons from the audio service */
    private void updateControls() {
        // Re-finds the seek bar each time because onStop clears it. With the service holding this
        // playlist, the bar is enabled and filled from the service; otherwise every control resets
        // to the idle look and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // With a track: the max is the duration, the title is refreshed when the cached
                // view is gone or reads no_track, position and total times are written, and the
                // one-second updater starts while playing.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed each time; it reacts only to user drags, so the
                // updater's own setProgress calls do not seek the service back.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The seek reaches the service only while it holds this playlist; the
                            // time text follows the drag in either case.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle look: a disabled bar at 0, the play button, 0:00 times, the no_track title and
            // no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistFile() {
        // Hands the current playlist to the manager, then starts the SAVE action for the playlist
        // file; completion arrives as a PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("com.cymelin.moksaib.Audio625048.PlaylistManager.action.SAVE", null, this,
                Audio625048_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625048_playlist.json");
        Audio625048_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Acts only when the time view exists; it is made visible again so stopping never leaves
        // the time hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* User clicked on an item of the current playlist */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Each row menu item encodes the action as its group id and the row position as its item
        // id; onContextItemSelected reads both back. The info item needs a row item and the
        // ringtone item also needs telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            int infoId = R.string.audio_context_menu_track_info;
            menu.add(6, position, 0, infoId);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasTelephony()) {
            int ringtoneId = R.string.audio_context_menu_ringtone;
            menu.add(1, position, 0, ringtoneId);
        }
        if (showNotificationOption) {
            int notificationId = R.string.audio_context_menu_notification_sound;
            menu.add(2, position, 0, notificationId);
        }
        if (showAlarmOption) {
            int alarmId = R.string.audio_context_menu_alarm_sound;
            menu.add(3, position, 0, alarmId);
        }
        if (showShareOption) {
            int shareId = R.string.audio_context_menu_share;
            menu.add(4, position, 0, shareId);
        }
    }

    /* Returns the activity's title */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /* Returns the parent definitions array for this activity */
    @Override
    public String[] getParentClassNamesArray() {
        // The names of the possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* Returns true if the activity is a detail form of another */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /* Returns true if this activity uses a toolbar view */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /* Called when the write settings screen returns */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from askWriteSettingsPermission. With access now granted and a
        // request still pending, setTrackAsSound resumes it and may still ask for the storage
        // permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 &&
                        this.pendingItemIndex != -1) {
                    setTrackAsSound(permissionRequestCode, pendingItemIndex);
                }
            } else {
                // settings permission denied, dismiss request
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* Handle the pressing of the buttons */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int resId = view.getId();
        // Play hands this screen's playlist to the service and starts at the playlist's current
        // index, or 0 without a playlist.
        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                audioIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (resId == R.id.prev) {
            // Prev and next go to the service only when it holds this playlist; otherwise the
            // selection moves within the local playlist and the list is redrawn without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resId == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                // OFF to ONE_TRACK
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                // ONE_TRACK to ALL_TRACKS
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                // ALL_TRACKS to OFF
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id is the row position set in onCreateRowContextMenu; -1 marks an item not
        // built for a row, which goes to the superclass.
        int rowId = item.getItemId();
        if (rowId == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // set as ringtone
            case 1: {
                // Groups 1 to 3 act only while their option is enabled; write-settings access is
                // checked first and storage permission follows inside setTrackAsSound. A disabled
                // option still consumes the selection.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, rowId);
                    } else {
                        askWriteSettingsPermission(1, rowId);
                    }
                }
                break;
            }

            // set as notification sound
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, rowId);
                    } else {
                        askWriteSettingsPermission(2, rowId);
                    }
                }
                break;
            }

            // set as alarm sound
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, rowId);
                    } else {
                        askWriteSettingsPermission(3, rowId);
                    }
                }
                break;
            }

            // share
            case 4: {
                if (showShareOption) {
                    intent = null;

                    AudioItem audioItem;
                    // Share builds the text with getSharedText and starts a plain-text
                    // ACTION_SEND; without a row item or playlist an error toast shows and nothing
                    // starts.
                    if (playlist != null) {
                        audioItem = playlist.getItem(rowId);
                        if (audioItem != null) {
                            // Get the description to share
                            String message = getSharedText(audioItem);
                            // An empty text falls back to listening_to with the app's own name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getAppName(this,
                                        appLabelId));
                            }

                            // and create the share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int uriId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, uriId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int uriId = R.string.error_no_playlist;
                        Toast.makeText(this, uriId, Toast.LENGTH_LONG).show();
                    }

                    // And pass the share intent to the system
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // track info
            case 6: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(rowId);
                    if (currentItem != null) {
                        // Only the pending item is set here; showing dialog 3 runs
                        // onPrepareDialog, which starts the metadata fetch.
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // download and play
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(rowId);
                    // Download and play accepts only downloadable, non-live items. The play intent
                    // carries the row, playlist id, manager action prefix, optional title and a
                    // pending intent for loading the playlist file, and is wrapped in a
                    // PendingIntent handed over as the auto play action.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes from
                        // NotificationIds.nextId(). Intents that differ only in extras would otherwise
                        // share one PendingIntent.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.cymelin.moksaib.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", rowId);
                        playIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625048_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cymelin.moksaib.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio625048_PlaylistManager.createLoadIntent(this,
                                "Audio625048_playlist.json");
                        playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the download directly; otherwise an
                            // explicit DOWNLOAD intent with auto play and the same pending intent
                            // starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // download
            case 12: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(rowId);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Plain download uses the same eligibility, without auto play, through the
                        // bound service or an explicit DOWNLOAD intent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(currentItem.uri);
                        }
                    }
                }
                break;
            }

            // cancel download
            case 13: {
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(rowId);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }

            // play
            case 14:
            // Groups 14 and 15 both play the row.
            case 15: {
                playTrackAt(rowId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // pause
            case 16: {
                // Pause, like stop below, acts only on the row that is the current track of the
                // playlist the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // stop
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // rewind
            case 18: {
                // Rewind: for the service's current track it seeks to 0 and resets the cached
                // size; for any other row only the cached size is reset, and only with the cache
                // service bound. The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(rowId), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(rowId), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // delete cached file
            case 19: {
                // Deletes the cached file through the bound service, or with an explicit DELETE
                // intent when unbound.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(rowId);
                    if (currentItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(currentItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every listed group, including ones whose option was off or whose checks failed, reports
        // the selection as consumed.
        return true;
    }

    /* Called when the activity is created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated before the buttons are looked up, and the recycler and
        // layout manager exist before any playlist is shown.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625048_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout instead of an
            // override.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up button handlers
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

        // Get recycler view and set its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size is declared independent of adapter changes, so item updates
        // do not re-measure it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as unset; it is replaced by the app label's resource id once here.
        if (appLabelId == -1) {
            // the app label names the audio activity in its share text
            appLabelId = ColorUtils.getAppNameRes(this);
        }

        // whether track info is showing or being fetched
        boolean trackInfoPending;

        // restore any previously saved states
        if (savedInstanceState != null) {
            // Restores the track info state; the keys match those written in onSaveInstanceState.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as pending, so the reload below uses a
            // maximum age of 0.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // Only while the playlist manager is idle does this screen choose a source: an expandable
        // playlist is loaded from its saved file, otherwise the playlist is built straight from
        // the track resource arrays and shown.
        if (!Audio625048_PlaylistManager.isLoadingOrExpanding(this)) {
            // check number of track files
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625048_track_types,
                    R.array.Audio625048_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean fromCache = !showingTrackInfo && !trackInfoPending;
                // One day is 60 × 60 × 24 × 1000 = 86,400,000 ms; while track info is showing or
                // pending the age is 0 instead.
                long maxAgeMillis = (fromCache ? 60L * 60L * 24L * 1000L : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio625048/playlist_1072808_841869_625048";
                PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio625048_track_files,
                        R.array.Audio625048_track_titles,
                        R.array.Audio625048_track_descriptions,
                        R.array.Audio625048_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy: on a fresh start only the expandable flags are computed, as
            // restored state already holds them otherwise, and a running expansion shows the
            // refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625048_track_types,
                        R.array.Audio625048_track_files);
                needRefreshAction = playlistExpandable;
            }
            // show a refresh progress action
            if (Audio625048_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // This makes sure these activities use the same volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to resolve colors from the toolbar theme; onToolbarSwatchReady
        // may later pass an accent.
        applyThemeColor(-1);
    }

    /* Called when a new dialog is created */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 the progress while fetching it; both are managed
        // dialogs, created once and prepared on each showDialog.
        switch (id) {
            // track info dialog
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing clears the flag so a recreated screen does not show the
                                // dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            // progress dialog while fetching track info
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the metadata task if not complete
                        if (metadataTask != null) {
                            // cancel(true) asks for an interrupt; the task and item are dropped
                            // and the dialog removed so the next request builds a fresh one.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /* Called when the options menu is first initialized */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed and remembered for the progress animation; a
        // start requested before the menu existed runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /* Allow for ad views to be added asynchronously */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /* Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        // Cancel metadata task if running
        if (metadataTask != null) {
            // Cancels any metadata fetch still running and drops the pending item, then releases
            // the service reference and stops the blinker.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /* Called when an option item is selected by the user */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        boolean handled = false;
        switch (menuItemId) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track: {
                int msgId = R.string.no_current_track;
                Toast.makeText(Audio625048.this, msgId,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved first so refreshPlaylistView restores it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";

                // Share prefers the service's current track: listening_to with the now-playing
                // text unless it reads no_track, then a space and the uri when shareable. Without
                // a track it uses the playlist's current item, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null
                            && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getSharedText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorUtils.getAppName(this, appLabelId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle items leave handled false, so the superclass also receives them
                // after the mode changes.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /* Called when the current activity is being paused */
    @Override
    public void onPause() {
        super.onPause();

        // Save current scroll position
        saveScrollPosition();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again only when the
        // instance is retained for a configuration change.
        retainingConfig = false;
    }

    /* Called before a dialog is shown */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // track info dialog
            case 2: {
                // Fills dialog 2 from the track info fields. Each optional section has a heading,
                // a divider line and a text; all three show only when the value is non-empty and
                // are GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headerView;
                    View bodyView;

                    // Set current title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleValue = trackInfoTitle;
                        // An empty title shows the track_has_no_title text instead.
                        if (titleValue == null || titleValue.length() <= 0) {
                            titleValue = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleValue);
                    }

                    // Set visibility for artist
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    bodyView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set visibility for album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    bodyView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set visibility for year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    bodyView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set visibility for shoutcast status
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bodyView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set visibility for description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    bodyView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the
                            // description, restoring the offset saved across rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // progress dialog: load track information
            case 3: {
                // Dialog 3 starts the fetch here because onPrepareDialog runs on each
                // showDialog(3). A live stream uses StreamMetadataTask unless
                // isDifferentFromLastHtml rejects its uri, which shows empty info directly; assets
                // use AssetMetadataTask and other items FileMetadataTask, and each listener hands
                // the result to showTrackInfo.
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(currentItem.uri)) {
                            pendingItem = currentItem;
                            TrackInfoTaskListener listener =
                                    new TrackInfoTaskListener() {
                                        @Override
                                        public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                            showTrackInfo(currentItem, trackInfo);
                                        }
                                    };
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{currentItem.uri});
                            break;
                        }
                        showTrackInfo(currentItem, TrackInfo2.empty());
                        break;
                    }

                    pendingItem = currentItem;
                    TrackInfoTaskListener listener =
                            new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(currentItem, trackInfo);
                                }
                            };

                    if (currentItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            // An asset uri is relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String assetPath = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch state is cleared and
                            // empty info is shown through the handler.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(currentItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{currentItem.uri});
                    }
                } else {
                    // With no item to fetch, for example after a restore without one, the progress
                    // dialog is removed through the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /* Called when showing the options menu */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode; repeat defaults to the off entry
        // for OFF or any other value.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Called when the storage permission request returns */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from setTrackAsSound and map to types 1, 2 and 4. A denial does
        // nothing, and the pending request is cleared afterwards for every code, including those
        // passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /* Called when the activity is restarted */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart. An EXPANDED status expands again from the
        // resources, SAVED reloads the file with a one-day maximum age, and other statuses leave
        // the playlist as is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio625048_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Reload playlist, but allow loading from cache if not stale
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* Called when the activity is about to be destroyed by a configuration change */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /* Saves the state needed to restore the activity */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch runs; onCreate treats its presence as
        // pending track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /* Called when the activity starts */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if not already done
        if (!serviceBound && !serviceBinding) {
            // Binds only when neither bound nor binding, so repeated starts do not bind twice; the
            // START action carries player type 0.
            serviceBinding = true;
            Intent playIntent = new Intent("com.cymelin.moksaib.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up to listen for events from the audio service
        if (audioReceiver == null) {
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up to listen for events from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up to listen for events from the playlist manager service
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the controls for the current playlist
        updateControls();
    }

    /* Called when the activity is no longer visible to the user */
    @Override
    public void onStop() {
        super.onStop();

        // save current playlist if playlist is expandable and not saving already
        if (playlistExpandable && !Audio625048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clean up receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached view references
        trackTitleView = null;
        // Dropping the cached views makes the next lookups find fresh ones, and the null seek bar
        // ends the progress updater loop.
        seekBar = null;

        // Stops the refresh animation and any pending start of it.
        collapseRefreshAction();
    }

    /* Called when the toolbar swatch is ready */
    @Override
    protected void onToolbarSwatchReady(int swatch, int suggestedAccent) {
        // A swatch of -1 leaves the controls background untouched; the accent goes to
        // applyThemeColor either way, where -1 means resolve from the theme.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(suggestedAccent);
    }

    @Override
    protected void onUserLeaveHint() {}

    /* Sets the XML content view */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Receives broadcast messages from the ringtone service */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action with the ringtone-set and error broadcasts; neither outcome
            // changes any state here.
            String action = intent.getAction();
            if (!"com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /* Receives broadcast messages from the playlist manager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // usePlaylist is computed before the field is replaced because it compares the
                // service's playlist with the old one: true when the service has none or holds
                // this screen's previous list.
                boolean usePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // The current modes are read before the swap and applied to the loaded list, so
                // saved preferences win over modes stored with the file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625048_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track where it can;
                    // usePlaylist then also hands over the list when the service had none or the
                    // old one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager after its modes are
                    // applied.
                    savePlaylistFile();
                    if (usePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // if currently playing this playlist paused, restart blinker
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so it is rebuilt from the track resources.
            if ("com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
                return;
            }

            // Expansion finished: the same steps as a load without saving or updating controls,
            // then the refresh animation stops.
            if ("com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625048_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (usePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                collapseRefreshAction();
                return;
            }

            // Only ERROR broadcasts reach the status check, and PLAYLIST_SAVED needs no action. An
            // ERROR_EXPANDING status stops the refresh animation; valueOf throws for an unknown
            // status name.
            if (!"com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelin.moksaib.Audio625048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /* Receives broadcast messages from the cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* Receives broadcast messages from the audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another playlist never changes these controls.
            String action = intent.getAction();

            // Ignore messages if not for the current track list
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
                intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button with the position reset;
                // Playing does a full control update; Paused shows play and starts blinking;
                // Stopped resets the bar and clears the title unless it is null or reads no_track.
                // The list is redrawn after any state.
                switch (PlaybackState.valueOf(currentState)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI on current playing time
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");

                // An empty or absent text shows no_track. While the service is stopped and the
                // title was cleared, an incoming text is blanked. Example: after Stopped set the
                // title to "", a text "Song" arrives and "" is kept.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // keep the title cleared while stopped
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR shows a message, placed in the title; TRACK_CHANGED changes nothing here.
            if (!"com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelin.moksaib.broadcast.ERROR".equals(action)) {
                // get the error description if there is one
                String error = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /* Synchronizes the cache states of the playlist items with the cached files and the player */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads this activity's fields from its
         * background thread.
         */
        Audio625048 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            // With a playlist and a bound cache service, each row's cache entry is checked against
            // the network and the file on disk; the returned flag tells onPostExecute whether to
            // redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                AudioItem audioItem;
                CacheItem cacheItem;
                CacheState state;

                boolean isConnectedWiFi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isAvailable();

                // With a service, playing states are reconciled too; without one only the cache
                // flags are.
                if (activity.audioService != null) {

                    boolean isPlaylistPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentSong matters below only together with isPlaylistPlaying.
                    AudioItem currentItem =
                            (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();

                    // Testing isCancelled on each pass lets the cancel from onStop end the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String mediaUri = audioItem.uri;
                        boolean isCurrentSong = audioItem.matches(currentItem);

                        // first verify if we have this item in cache
                        if (activity.audioCacheService.hasItem(mediaUri)) {

                            // verify if cache file still there
                            cacheItem = activity.audioCacheService.getItem(mediaUri);

                            // A cached entry stays cached only while on WiFi with its file
                            // present. Example: on mobile data a cached row loses its cached flag
                            // even though the file exists.
                            if (cacheItem.cached) {
                                if (!isConnectedWiFi ||
                                        !activity.isCacheFileValid(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(mediaUri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (isConnectedWiFi && activity.isCacheFileValid(cacheItem.fileName)) {
                                    // reset the state to cached
                                    activity.audioCacheService.setItemCached(mediaUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(mediaUri,
                                            CacheState.NONE);
                                }
                                needRefresh = true;
                            }

                            // if an item is queued for download and we are online, start it
                            state = cacheItem.state;
                            // A queued entry starts downloading once online if the item is
                            // downloadable and not a live stream; an entry still marked PLAYING or
                            // STREAMING that is no longer the current song becomes STOPPED.
                            if (isOnline && state == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrentSong)) {
                                // it was playing or streaming, but is not the current item anymore
                                activity.audioCacheService.setItemStatus(mediaUri,
                                        CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // The current song gets STREAMING or PLAYING while playing and PAUSED
                        // while paused, and is left as is when stopped.
                        if (isPlaylistPlaying && isCurrentSong) {
                            // set the current song as playing/paused/streaming
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(mediaUri,
                                            CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(mediaUri,
                                            CacheState.PLAYING);
                                }
                                needRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(mediaUri,
                                        CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {

                    // Without a service only the cache flags are reconciled; the continue
                    // statements skip rows needing no change, so needRefresh stays false for them.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String mediaUri = audioItem.uri;

                        // first verify if we have this item in cache
                        if (activity.audioCacheService.hasItem(mediaUri)) {

                            // verify if cache file still there
                            cacheItem = activity.audioCacheService.getItem(mediaUri);
                            if (cacheItem.cached) {
                                if (isConnectedWiFi && activity.isCacheFileValid(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(mediaUri, false);
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (isConnectedWiFi && activity.isCacheFileValid(cacheItem.fileName)) {
                                    // reset the state to cached
                                    activity.audioCacheService.setItemCached(mediaUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(mediaUri,
                                            CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            needRefresh = true;
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {

            Boolean needRefresh = (Boolean) result;
            // The list is redrawn only when a row changed and the task was not cancelled.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                // Display changes in list view adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
