/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, keeping
 * the seek bar, time labels, title, play/pause buttons and shuffle/repeat icons in step with the
 * broadcasts that service sends over a LocalBroadcastManager. The list is either built at once
 * from string-array resources or, when those resources call for expansion, loaded and expanded by
 * starting Audio625047_PlaylistManager, which hands the finished playlist back through its static
 * shared slot and announces it by broadcast. Row context menus set a track as ringtone,
 * notification or alarm sound through SetRingtoneService after a write-settings and storage
 * permission chain, share a text line, open a track-info dialog fed by background metadata tasks,
 * or drive AudioCacheService downloads. onCreate must obtain the broadcast manager before onStart
 * binds the service and registers the receivers that onStop unregisters, and the shuffle and
 * repeat choices persist in a private preferences file.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * The activity is the click listener for the transport buttons and is passed to PlaylistAdapter in
 * refreshAdapter as row click and row context-menu listener, so row taps land in onItemClick and
 * row menus in onCreateRowContextMenu.
 */
public class Audio625047 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //region Constants
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed showDialog mechanism: DIALOG_GETTING_TRACK_INFO is the spinner shown
     * while metadata loads, and its onPrepareDialog starts the lookup; DIALOG_TRACK_DETAILS is the
     * result dialog that onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_DETAILS = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key read in onCreate; onSaveInstanceState writes the same text as a literal, so both
     * places must change together or the value is lost across recreation. The same holds for the
     * next three keys.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle key for the parcelable item whose info lookup was running; onSaveInstanceState writes
     * it under the equal literal "GettingTrackInfo".
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS = "StatusText";
    /**
     * Name of the private preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list
     * position and player state go to the activity's own getPreferences file instead.
     */
    private static final String PREFERENCES_NAME = "com.cymelin.moksaib.AudioActivity";

    private static boolean enabled = true;
    /**
     * Consulted by isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    //endregion

    //region Variables
    int appLabelId = -1;
    /**
     * Last background color passed to onToolbarSwatchReady and painted onto the music controls.
     */
    private int controlsBackgroundColor;
    /**
     * Mirror of the text last given to the title view, kept even when the view is missing so it
     * can be saved in the instance state and compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so most handlers test it for null before use.
     */
    private AudioService audioService;
    private Audio625047.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection; while it is null the context-menu cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private Audio625047.SetRingtoneReceiver setRingtoneReceiver;
    private Audio625047.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate; onStart and onStop use it to register and unregister the
     * three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private Audio625047.CacheSyncTask cacheTask;
    /**
     * Inflated when onCreateDialog builds the details dialog and reused by onPrepareDialog and
     * onSaveInstanceState to find the section views and the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the details dialog renders; showTrackInfo fills them and they
     * survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata the spinner dialog waits for; onPrepareDialog reads it to start a task,
     * and showTrackInfo or a failed lookup clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, kept so cancelling the spinner dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live stream's uri by isNewHtml; when they match, onPrepareDialog skips the
     * network lookup and shows empty stream info. Declared volatile so a write on one thread is
     * visible to a read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager;
     * it decides between loading through the manager and building directly, and gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true at refreshAdapter or on service connection and no autoPlayTrack is set, playback
     * starts from track 0; onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Set when state is retained for a configuration change and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * Menu code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and result callbacks; -1 in either means nothing is pending, and the
     * dialog and result paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so rapid shuffle or repeat taps replace its text rather than queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the transport controls and mode icons until applyThemeColors replaces this
     * and iconTint.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;
    /**
     * serviceBound is set when the connection arrives; serviceBinding is raised before bindService
     * so another onStart does not bind again while the first connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the details dialog is on screen; cleared by its OK button or cancel, and saved so
     * a recreated activity loads the playlist with age limit 0.
     */
    boolean showingTrackInfo;
    /**
     * Handler created with the activity on the main thread, used to remove the spinner and open
     * the details dialog from metadata callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; consumed once by
     * refreshAdapter or the service connection, whichever runs with both playlist and service
     * present first.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Model fields
    private boolean ringtoneMenuEnabled = true;
    /**
     * These switches, with ringtoneMenuEnabled above, decide which row context-menu entries are
     * added and whether their handlers act; all start enabled.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the options menu keeps the share item as an always-shown action.
     */
    private boolean shareActionEnabled = true;
    //endregion

    protected RecyclerView recyclerView;
    /**
     * Used to remember and restore the first fully visible row through the activity preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu exists and needRefresh holds; the refresh spinner is
     * set as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The playlist shown in the list; onServiceConnected swaps in the service's instance when both
     * describe the same playlist, so index changes made by the service show up here.
     */
    private Playlist playlist;
    private AudioCacheApi pendingTrackQueue;
    /**
     * Looked up again by refreshPlaybackUi and cleared in onStop; the receivers and
     * progressUpdater check it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //region Local private methods
    private String describeItem(AudioItem item) {
        // Builds the share text for one item by filling the listening_to string with title and
        // details. With title "Song", artist "A", no album and year "Y" the inner text is "Song
        // (A, Y)"; with only a title it is "Song"; a shareable URL item gets a space and its uri
        // appended. An item without a title falls back to its uri, and a null item leaves the
        // inner text empty.
        String loadingString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one detail exists, and details are
                // joined by ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    loadingString = title + " (";
                    if (hasArtist) {
                        loadingString = loadingString + artist;
                        if (hasAlbum) {
                            loadingString = loadingString + ", " + album;
                        }
                        if (hasYear) {
                            loadingString = loadingString + ", " + year;
                        }
                    } else if (hasAlbum) {
                        loadingString = loadingString + album;
                        if (hasYear) {
                            loadingString = loadingString + ", " + year;
                        }
                    } else if (hasYear) {
                        loadingString = loadingString + year;
                    }

                    loadingString = loadingString + ")";
                } else {
                    loadingString = title;
                }

                if (item.isShareableUrl()) {
                    if (loadingString.length() > 0) {
                        loadingString = loadingString + " ";
                    }

                    loadingString = loadingString + item.uri;
                }
            } else {
                // Untitled item: the uri alone stands in for the description, and no shareable-URL
                // suffix is added.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    loadingString = item.uri;
                }
            }
        }

        // The result is the listening_to string in every case, even when the inner text is empty.
        return this.getString(R.string.listening_to, loadingString);
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis as an
     * extra; callers pass 86400000 (24 hours) normally and 0 when a track-info dialog is being
     * restored. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625047.PlaylistManager.action.LOAD", null, this,
                Audio625047_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625047_playlist.json");
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist travels through the manager's static shared slot rather than the intent, so it
     * must be stored before startService runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625047.PlaylistManager.action.SAVE", null, this,
                Audio625047_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625047_playlist.json");
        Audio625047_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Scrolls to the row index saved by saveListState, defaulting to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, plus the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are stored before onPause continues.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * makes this false, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu is not created yet the request is parked in progressWhenReady and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.action_refresh_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Removes the spinner and also drops any parked request so a late menu creation does not show
     * it.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one, whatever its playback
     * state; control updates and all AudioServiceReceiver handling depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * First link of the sound-setting chain on Android 6.0 and later: explains the need, then
     * opens the system write-settings page for this package. onActivityResult with
     * REQ_WRITE_SETTINGS continues with requestStoragePermission once the grant is present.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; any answer
                        // other than OK clears the pending request.
                        switch (which) {
                            case -1:
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.cymelin.moksaib"));
                                Audio625047.this.startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            case -2:
                                Audio625047.this.pendingRequestCode = -1;
                                Audio625047.this.pendingTrackType = -1;
                                break;
                            default:
                                Audio625047.this.pendingRequestCode = -1;
                                Audio625047.this.pendingTrackType = -1;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio625047.this.pendingRequestCode = -1;
                        Audio625047.this.pendingTrackType = -1;
                    }
                });
    }

    /**
     * Second link of the chain: if storage write permission is missing, asks for it, with an
     * explanatory dialog first when the system advises one, using requestCode so
     * onRequestPermissionsResult can resume; if already granted, acts at once. Menu codes map to
     * sound types 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm).
     */
    private void requestStoragePermission(int requestCode, int trackType) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1:
                                        // The system answer comes back to
                                        // onRequestPermissionsResult under the saved
                                        // pendingRequestCode.
                                        ActivityCompat.requestPermissions(Audio625047.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio625047.this.pendingRequestCode);
                                        break;
                                    case -2:
                                        Audio625047.this.pendingRequestCode = -1;
                                        Audio625047.this.pendingTrackType = -1;
                                        break;
                                    default:
                                        Audio625047.this.pendingRequestCode = -1;
                                        Audio625047.this.pendingTrackType = -1;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio625047.this.pendingRequestCode = -1;
                                Audio625047.this.pendingTrackType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: perform the action now and clear the pending state, since
            // no callback will arrive.
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackType, 1);
                    break;
                case 2:
                    this.setAsSound(trackType, 2);
                    break;
                case 3:
                    this.setAsSound(trackType, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackType = -1;
        }

    }

    /**
     * Validates before handing off: storage must be mounted, a playlist and an item at the index
     * must exist, live streams are refused, and ringtones are refused on devices without
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type; each refusal shows a long toast instead.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index)
                        ? this.playlist.getItem(index)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == 1) {
                        // Only the ringtone type (1) needs telephony; notification and alarm
                        // sounds proceed on any device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps sound type to a display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including the menu code 3, throws IllegalArgumentException, so callers must
     * translate menu codes first.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }

        return this.getString(nameResId);
    }

    /**
     * Caches the title view on first use; onStop and playTrackAt null it so a fresh lookup
     * follows.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Both time setters cache their view the same lazy way; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Rebuilds the control area from the service's state. When the service holds this playlist and
     * has a track, the seek bar gets the duration as maximum and the current position, the labels
     * are formatted by TimeFormatter, and while playing a progressUpdater tick is scheduled one
     * second out. Otherwise the controls are disabled and reset to 0:00 and no_track, blinking
     * stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                // set state
                if (this.audioService.hasTrack()) {
                    // set max
                    this.seekBar.setMax(this.audioService.getDuration());

                    // set title
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        // The title is replaced only when it is unset or still the no_track
                        // placeholder, so a title already set from a broadcast stays.
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    // set position
                    int currentPosition = this.audioService.getPosition();
                    // -1 means the position is not known yet; the bar then shows 0.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // get total duration
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00");

                    // set progress updater
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh; a user drag seeks only when the
                // service still holds this playlist, but the time label follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio625047.this.audioService != null) {
                            if (Audio625047.this.isCurrentPlaylistPlaying()) {
                                Audio625047.this.audioService.seekTo(progress);
                            }

                            Audio625047.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // update play/pause buttons
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Makes trackIndex current, hands the playlist to the service and starts its play action with
     * the index. If the service is not bound yet, the same intent is used to bind and
     * onServiceConnected then refreshes the UI; otherwise the UI refreshes at once. Nothing is
     * started when the adapter has no item at that index or the service is missing.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Forces the next title update to look the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }
    //endregion

    //region Private event handlers
    @Override
    protected void onUserLeaveHint() {
    }
    //endregion

    //region Business logic
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings page: continue to the storage step if the grant is
        // now present and a request is still pending, otherwise abandon it.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackType != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, persists its name under
     * REPEAT_MODE, and toasts the announcement when one is given; options-menu calls pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }

    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist and persists
     * it under PLAYLIST_MODE. The service playlist is shuffled separately only when its order
     * differs from the local one, so when both fields hold the same object, or the same order, it
     * is not reshuffled after the local shuffle already ran.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = this.audioService != null
                ? this.audioService.getPlaylist()
                : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }

    }

    /**
     * Reads the stored repeat name, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Prefers the stored choice; the playlist, then the service, then SEQUENTIAL are used only
     * when the load returns null. getRepeatMode below follows the same order with OFF as last
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with iconTint; SHUFFLE keeps the
     * drawable and tints it with accentColor, which is how the on state is shown.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = this.iconTint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor. The colorPrimary filter set for ALL_TRACKS is
     * replaced by the filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = this.iconTint;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * False for null and for the uri already recorded in lastBadHtml, so only a different stream
     * triggers a new network lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binds the audio service with the START action and player type 0 unless a binding exists or
     * is pending, then registers the three local receivers. Each receiver is created only when its
     * field is null, and onStop nulls them, so one start/stop pair registers and unregisters each
     * once. localBroadcastManager must already be set by onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.cymelin.moksaib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio625047.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio625047.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio625047.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // With no service connected yet this shows the disabled no_track look until
        // onServiceConnected refreshes again.
        this.refreshPlaybackUi();
    }

    /**
     * Mirrors onStart in reverse: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache task, unbinds, unregisters the receivers, forgets
     * cached views and hides the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio625047_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both binding flags are cleared here only when a connection had arrived.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" argument to the static ActivityHelper to decide whether the parent
        // screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into contentAdLayout after the base class's delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio625047_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region Settings
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the sound-setting chain after the system permission dialog: codes 1, 2 and 3
        // become sound types 1, 2 and 4 for pendingTrackType when the first result is a grant. An
        // empty results array counts as a refusal. Pending state is cleared on every path,
        // including codes handed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }
    //endregion

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    //region Playlist and recycler view
    private void expandPlaylist() {
        // Asks the playlist manager to expand the track resources into a full playlist. A template
        // carrying the fixed name, AUTOMATIC source, current shuffle and repeat modes and this
        // class name goes into the shared slot first; the four resource array ids, the file name
        // and SAVE_AFTER_EXPANDING ride on the intent. The spinner stays until a PLAYLIST_EXPANDED
        // broadcast or an ERROR_EXPANDING status hides it.
        Intent intent = new Intent("com.cymelin.moksaib.Audio625047.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio625047_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio625047/playlist_1072808_841869_625047";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio625047_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625047_track_files);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625047_track_titles);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625047_track_descriptions);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625047_track_types);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625047_playlist.json");
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing the activity as context and both listeners, or
     * gives the existing adapter the new playlist, then restores the saved scroll. With playlist
     * and service present, a pending autoplay index or refresh starts playback when the service is
     * stopped, or paused on another playlist; && binds tighter than ||, so a service paused on
     * this same playlist is left alone.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio625047));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays;
            // autoPlayTrack is reset to -1 whether or not playback started.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without autoplay or a pending refresh there is nothing to start, and
                // refreshPending is left unchanged.
                if (!this.refreshPending) {
                    return;
                }

                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.refreshPending = false;
        }

    }
    //endregion

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. The getEventKey and
        // analytics-title results are computed and discarded.
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    //region Context menu
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the row menu for trackIndex. The group id names the action (6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track index,
        // which onContextItemSelected reads back. The ringtone entry also needs telephony, and an
        // invalid index leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean enabled = this.ringtoneMenuEnabled;
            if (enabled && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            enabled = this.notificationMenuEnabled;
            if (enabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            enabled = this.alarmMenuEnabled;
            if (enabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            enabled = this.shareMenuEnabled;
            if (enabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index; -1 means no index and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;
            // Dispatch on the group id set when the menu was built; groups 11 to 19 act on
            // downloads, playback and the cache for the track in itemId.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // On Android 6.0 and later without WRITE_SETTINGS the settings page comes
                        // first and onActivityResult continues to the storage step; groups 2 and 3
                        // follow the same order.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share: describeItem builds the text, with the app name filled into listening_to
                // as a fallback for empty text; a missing playlist or item shows a toast and no
                // chooser.
                case 4:
                    if (this.shareMenuEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(itemId);
                            if (currentItem != null) {
                                String loadingString = this.describeItem(currentItem);
                                if (loadingString.length() == 0) {
                                    loadingString = this.getString(R.string.listening_to,
                                            ColorUtils.getAppName(this, this.appLabelId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", loadingString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null) {
                            this.pendingTrackInfoItem = trackItem;
                            // The item waits in pendingTrackInfoItem until onPrepareDialog
                            // starts the lookup.
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                // Download then play: builds a play intent for this track and playlist, wraps it
                // and a playlist load intent in PendingIntents keyed by fresh NotificationIds, and
                // gives the play one to the cache service so playback can start after the
                // download. Live streams and non-downloadable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // A fresh request code keeps each PendingIntent from resolving to an
                            // earlier one built from an equal intent with the same code.
                            int playRequestCode = NotificationIds.nextId();
                            Playlist taskPlaylist = this.playlist;
                            String taskTitle = trackItem.title;
                            intent = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                            if (taskPlaylist != null) {
                                intent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", taskPlaylist.id);
                            }

                            intent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625047_PlaylistManager.getActionPrefix());
                            if (taskTitle != null && !taskTitle.isEmpty()) {
                                intent.putExtra("com.cymelin.moksaib.extra.TITLE", taskTitle);
                            }

                            Intent loadIntent = Audio625047_PlaylistManager.createLoadIntent(this, "Audio625047_playlist.json");
                            intent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise an intent carrying uri, autoplay flag and the
                                // PendingIntent starts it.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventKey();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: same eligibility test as above, without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the selection
                // does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem pastItem = this.playlist.getItem(itemId);
                        if (pastItem != null) {
                            this.audioCacheService.cancelDownload(pastItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the selected track.
                case 14:
                case 15:
                    this.playTrackAt(itemId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the selected
                // track is its current one.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Restart: for the playing track, seek to 0 and reset its cached size; for another
                // track only the cached size is reset, which needs the cache service. The list
                // redraws when anything changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound cache service or by a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", cacheItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteItem(cacheItem.uri);
                            }
                        }
                    }
            }

            // Every group listed in this switch reports the selection as consumed.
            return true;
        }
    }
    //endregion

    @Override
    public void onClick(View v) {
        // Transport and mode buttons. Play hands this playlist to the service and starts at the
        // playlist's current index, or 0 without a playlist; pause and stop go to the service as
        // intents.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, prev and next are service actions; otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // announced by toast.
                Playlist.RepeatMode nextMode = this.getRepeatMode();

                switch (nextMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two dialogs defined here; other ids go to the base class.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdAlert = new ProgressDialog(this);
                pdAlert.setMessage(this.getString(R.string.getting_track_info));
                pdAlert.setIndeterminate(true);
                pdAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops a running lookup, forgets the item and
                        // removes the dialog so the next showDialog creates it afresh; with no
                        // task running the dialog only closes.
                        if (Audio625047.this.metadataTask != null) {
                            Audio625047.this.metadataTask.cancel(true);
                            Audio625047.this.metadataTask = null;
                            Audio625047.this.pendingTrackInfoItem = null;
                            Audio625047.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                dialog = pdAlert;
                break;
            case DIALOG_TRACK_DETAILS:
                // No root view is passed; the AlertDialog hosts the inflated view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both dismiss routes clear showingTrackInfo so the saved state no
                                // longer marks the dialog as showing.
                                Audio625047.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio625047.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including after recreation.
        super.onPrepareDialog(id, dialog);
        // Details dialog: shows the title, or track_has_no_title when empty, then each optional
        // section with its heading and divider only when its text is non-empty. showTrackInfo sets
        // artist, album and year to "", so those three sections stay hidden for results it
        // produces.
        if (id == DIALOG_TRACK_DETAILS) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out and the
                        // restored offset has content to move within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio625047.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Spinner dialog: starts the lookup for the pending item. A live stream with a new uri
            // goes to StreamMetadataTask, one matching lastBadHtml gets empty info at once; an
            // asset is opened from the assets, prefixed by the playlist folder; other items go to
            // FileMetadataTask with the uri. Each task's callback goes to showTrackInfo.
            final AudioItem currentItem = this.pendingTrackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (this.isNewHtml(currentItem.uri)) {
                        this.pendingTrackInfoItem = currentItem;
                        TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 result) {
                                Audio625047.this.showTrackInfo(currentItem, result);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                    } else {
                        this.showTrackInfo(currentItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = currentItem;
                    TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo2 result) {
                            Audio625047.this.showTrackInfo(currentItem, result);
                        }
                    };
                    boolean shouldCancel = false;
                    if (currentItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.metadataTask = assetTask;

                        try {
                            String trackFile = currentItem.uri;
                            String folderUri = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                            // or null folder leaves the uri unchanged.
                            if (folderUri != null && !"".equals(folderUri)) {
                                trackFile = folderUri + "/" + trackFile;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(trackFile);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // A missing asset cancels the lookup and closes the spinner instead of
                            // leaving it up.
                            e.printStackTrace();
                            shouldCancel = true;
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        this.metadataTask = fileTask;
                        fileTask.execute(new String[]{currentItem.uri});
                    }

                    // Removal is posted so it runs after onPrepareDialog returns rather than
                    // during the dialog's own preparation.
                    if (shouldCancel) {
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio625047.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
            } else if (this.handler != null) {
                // No pending item, as when the dialog is restored without one, closes the spinner.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio625047.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }

    }

    /**
     * One listener serves both buttons; callers tell them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Completes a lookup: clears task and pending item, then on the main thread closes the
     * spinner, fills the trackInfo fields and opens the details dialog, whose onPrepareDialog
     * renders them. For a stream with a song title the title becomes item title, a blank line,
     * then the song title; the stream text lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Other results get the item title and empty stream text.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio625047.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    String lineSep;
                    if (trackInfo != null && trackInfo.isStream()) {
                        lineSep = System.getProperty("line.separator");
                        Audio625047.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
                        // online 0 shows offline, any other value online.
                        shoutcastText = Audio625047.this.getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + lineSep +
                                Audio625047.this.getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastText = shoutcastText + lineSep +
                                Audio625047.this.getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners);
                        shoutcastText = shoutcastText + lineSep +
                                Audio625047.this.getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners);
                        shoutcastText = shoutcastText + lineSep +
                                Audio625047.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Audio625047.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio625047.this.trackInfoShoutcast = shoutcastText;
                    Audio625047.this.trackInfoArtist = "";
                    Audio625047.this.trackInfoAlbum = "";
                    Audio625047.this.trackInfoYear = "";
                    Audio625047.this.trackInfoDescription = item.description;
                    Audio625047.this.trackInfoScrollY = 0;
                    Audio625047.this.showingTrackInfo = true;
                    Audio625047.this.showDialog(DIALOG_TRACK_DETAILS);
                    // The isNewHtml result here is discarded.
                    Audio625047.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    //endregion

    // Hands the loaded playlist to the audio service, keeping the track it is currently on.
    private void syncWithService(Playlist newPlaylist) {
        // If the service holds a playlist that is neither equal to the current one nor the same as
        // the new one, the service is left untouched. Otherwise, when not equal, the new
        // playlist's index is aligned with the service's playing item: the service index is kept
        // if that slot still holds the playing track, else the track is searched by item and then
        // by uri. The service's playback state is copied and the new playlist handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 2 but that slot holds another track; if the
                    // playing item sits at index 5 of the new playlist, index 5 becomes current.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stops the blinker and makes the time label visible again, since a tick may have left it
     * invisible.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * -1 means no override: the accent then comes from the text color of the toolbar theme, if one
     * is set. The icon tint is the theme's secondary color derived from the accent, or the accent
     * itself without a toolbar theme. Play, pause, prev, next and time labels take the accent;
     * shuffle and repeat take the icon tint, which updateShuffleIcon and updateRepeatIcon may
     * later change.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                overrideColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                this.accentColor = overrideColor;
            }
        } else {
            this.accentColor = overrideColor;
        }

        this.iconTint = this.accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.accentColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    //region Lifecycle methods
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the dialog and lookup state under literal keys that onCreate reads back, some through
     * the constants above. The scroll offset is captured only while the details dialog shows;
     * otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        // This key text must match the one read in onCreate.
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefresh);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);

    }

    /**
     * Returns "audio_event"; its callers discard the value.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained for a configuration change; onPause clears it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED runs the expansion again, SAVED reloads the file with
        // a 24-hour age limit, and other statuses do nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio625047_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause so restoreListScroll can return to it.
        this.saveListState();
        this.configRetained = false;
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata lookup, drops references and stops the blinker before the
        // base teardown; the service unbind happens in onStop.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up in order: broadcast manager, music controls, click handlers, list, saved state,
        // launch intent, then playlist loading and theming.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio625047_activity_title);

        // music controls
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // play/pause button click handlers
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // other button click handlers: prev, next, shuffle, repeat
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelId == -1) {
            this.appLabelId = ColorUtils.getAppNameRes(this);
        }

        boolean trackInfoRequested;
        // Restores the dialog state; a pending lookup item counts as a track-info request too,
        // which makes the playlist load below use age limit 0.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString(STATUS);
            // A restored title is put back on screen at once.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // Autoplay index from the launch intent; the fromNotification flag is read and
            // discarded.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // If the manager is not already busy, an expandable playlist is loaded through it, while a
        // plain one is built from the four track resource arrays and shown at once. If it is busy,
        // its later broadcast delivers the playlist; a fresh start only recomputes the flags, and
        // a running expansion shows the spinner.
        if (!Audio625047_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625047_track_types, R.array.Audio625047_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Example: a normal start passes 86400000 (24 hours); with the track-info dialog
                // showing or pending, 0 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio625047/playlist_1072808_841869_625047";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio625047_track_files,
                        R.array.Audio625047_track_titles,
                        R.array.Audio625047_track_descriptions,
                        R.array.Audio625047_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625047_track_types, R.array.Audio625047_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio625047_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color; the foreground value goes to applyThemeColors either way,
        // where -1 again means use the theme.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    //region Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps share as an always-shown action with its icon or removes it, and keeps refresh
        // only for playlists that need it, replaying a parked spinner request.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio item matching the current shuffle and repeat modes each time the menu
     * opens; OFF keeps the default repeat_mode_off selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selectedItem = shuffleSubmenu.findItem(this.getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                }

                MenuItem selectedRepeatItem = repeatSubmenu.findItem(itemId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds the text from the service's now-playing text when it has a track, appending
        // a shareable uri; otherwise from the playlist's current item; otherwise from the app
        // name. Shuffle items leave handled false, so the base class also sees them; repeat items
        // count as handled only with a playlist.
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String trackInfoString = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    trackInfoString = this.getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentTrack = this.audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isShareableUrl()) {
                    if (trackInfoString.length() > 0) {
                        trackInfoString = trackInfoString + " ";
                    }

                    trackInfoString = trackInfoString + currentTrack.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                trackInfoString = this.describeItem(this.playlist.getCurrentItem());
            }

            if (trackInfoString.length() == 0) {
                trackInfoString = this.getString(R.string.listening_to,
                        ColorUtils.getAppName(this, this.appLabelId));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", trackInfoString);
            this.startActivity(intent);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This item only shows the no_current_track toast.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            handled = true;
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            handled = true;
            // Saves the scroll before expansion replaces the list, so refreshAdapter can restore
            // it.
            this.saveListState();
            this.expandPlaylist();
            getEventKey();
            this.getActivityTitleForAnalytics();
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatModeValue = Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatModeValue, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatModeValue = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatModeValue, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all && this.playlist != null) {
            Playlist.RepeatMode repeatModeValue = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeatModeValue, null);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Background tasks and broadcast receivers
    final class CacheSyncTask extends AsyncTask {
        /**
         * Background reconciliation of cache records with the playlist; the activity field must be
         * set before execute. For each item with a record: a cached entry is marked uncached
         * unless on Wi-Fi with its file present; a DOWNLOADED entry becomes cached or NONE by the
         * same test; a QUEUED downloadable item starts downloading when online; PLAYING or
         * STREAMING entries that are not the service's current track become STOPPED. The current
         * track's record mirrors the service as STREAMING, PLAYING or PAUSED, and the result says
         * whether the list needs redrawing.
         */
        Audio625047 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cleanup = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWiFi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item is the match target.
                    AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.matches(currentTrack);

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean available = isWiFi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!available) {
                                        activity.audioCacheService.setItemCached(itemUri, false);
                                        cleanup = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = isWiFi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (available) {
                                        activity.audioCacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    cleanup = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        cleanup = true;
                                    }
                                }
                            }

                            if (isSamePlaylist && isCurrent) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(itemUri, newState);
                                    cleanup = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service only the cached and DOWNLOADED checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean available = isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!available) {
                                        activity.audioCacheService.setItemCached(itemUri, false);
                                        cleanup = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (available) {
                                        activity.audioCacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    cleanup = true;
                                }
                            }
                        }
                    }
                }
            }

            return cleanup;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; the list is redrawn only if something changed
            // and the task was not cancelled.
            Boolean cleanup = (Boolean) result;
            if (!this.isCancelled() && cleanup && activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's shared one, apply the stored repeat and shuffle choices over it, align it with the
     * service, rebind adapter and icons, and hand it to the service when the service had none or
     * the same one. LOADED also saves again and refreshes the controls; EXPANDED hides the
     * spinner. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the test compares the
                // service's playlist with the previous one.
                boolean loadFromService = false;
                if (Audio625047.this.audioService != null) {
                    Playlist servicePlaylist = Audio625047.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Audio625047.this.playlist)) {
                        loadFromService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio625047.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio625047.this.getShuffleMode();
                Playlist sharedPlaylist = Audio625047_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio625047.this.playlist = sharedPlaylist;
                    Audio625047.this.playlist.repeatMode = repeatMode;
                    Audio625047.this.playlist.shuffleMode = shuffleMode;
                    Audio625047.this.syncWithService(Audio625047.this.playlist);
                    Audio625047.this.refreshAdapter();
                    Audio625047.this.updateShuffleIcon(Audio625047.this.getShuffleMode());
                    Audio625047.this.updateRepeatIcon(Audio625047.this.getRepeatMode());
                    Audio625047.this.savePlaylist();
                    if (loadFromService) {
                        Audio625047.this.audioService.setPlaylist(Audio625047.this.playlist);
                        Audio625047.this.audioService.startIndex = 0;
                    }

                    Audio625047.this.refreshPlaybackUi();
                    // A paused service on this playlist restarts the blinking time label.
                    if (Audio625047.this.audioService != null && Audio625047.this.isCurrentPlaylistPlaying() && Audio625047.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio625047.this.blinkTimer != null) {
                        Audio625047.this.blinkTimer.start();
                    }
                }
            } else if ("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio625047.this.expandPlaylist();
            } else if ("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadFromService = false;
                if (Audio625047.this.audioService != null) {
                    Playlist servicePlaylist = Audio625047.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Audio625047.this.playlist)) {
                        loadFromService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio625047.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio625047.this.getShuffleMode();
                Playlist sharedPlaylist = Audio625047_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio625047.this.playlist = sharedPlaylist;
                    Audio625047.this.playlist.repeatMode = repeatMode;
                    Audio625047.this.playlist.shuffleMode = shuffleMode;
                    Audio625047.this.syncWithService(Audio625047.this.playlist);
                    Audio625047.this.refreshAdapter();
                    Audio625047.this.updateShuffleIcon(Audio625047.this.getShuffleMode());
                    Audio625047.this.updateRepeatIcon(Audio625047.this.getRepeatMode());
                    if (loadFromService) {
                        Audio625047.this.audioService.setPlaylist(Audio625047.this.playlist);
                        Audio625047.this.audioService.startIndex = 0;
                    }
                }

                // Hidden even when the shared playlist was null.
                Audio625047.this.hideRefreshAction();
            } else if ("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cymelin.moksaib.Audio625047.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio625047.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, ignoring every broadcast while the service
     * holds another playlist. STATE_CHANGED updates buttons, blinking and title by state and
     * redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows the message in the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio625047.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
                intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

                // valueOf fails for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (Audio625047.this.audioService != null) {
                            Audio625047.this.setTrackTitleText(Audio625047.this.audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets the position to
                        // 0:00.
                        Audio625047.this.updatePlayPauseButtons(true);
                        Audio625047.this.stopBlinking();
                        if (Audio625047.this.seekBar != null) {
                            Audio625047.this.seekBar.setProgress(0);
                        }

                        Audio625047.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio625047.this.refreshPlaybackUi();
                        Audio625047.this.updatePlayPauseButtons(true);
                        Audio625047.this.stopBlinking();
                        break;
                    // Paused keeps the position and makes the time label blink.
                    case Paused:
                        Audio625047.this.updatePlayPauseButtons(false);
                        if (Audio625047.this.blinkTimer != null) {
                            Audio625047.this.blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (Audio625047.this.seekBar == null) {
                            Audio625047.this.seekBar = (SeekBar) Audio625047.this.findViewById(R.id.seekbar);
                        }

                        if (Audio625047.this.seekBar != null) {
                            Audio625047.this.seekBar.setProgress(0);
                        }

                        Audio625047.this.setCurrentTimeText("0:00");
                        Audio625047.this.updatePlayPauseButtons(false);
                        Audio625047.this.stopBlinking();
                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if (Audio625047.this.statusText != null && !Audio625047.this.statusText.equals(Audio625047.this.getString(R.string.no_track))) {
                            Audio625047.this.setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter playlistAdapter = Audio625047.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio625047.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);
                    Audio625047.this.seekBar.setProgress(seekPosition);
                    Audio625047.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a stopped service clears a non-placeholder title
                // instead of taking the new text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio625047.this.audioService != null && Audio625047.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio625047.this.statusText != null && !Audio625047.this.statusText.equals(Audio625047.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio625047.this.getString(R.string.no_track);
                }

                Audio625047.this.setTrackTitleText(nowPlayingText);
            } else if ("com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cymelin.moksaib.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio625047.this.setTrackTitleText(errorMessage);
                }
            }

        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region Timers
    private boolean titleVisible = false;
    /**
     * Flashes the current-time label: each tick flips it between invisible and visible, starting
     * with invisible. Started when playback pauses and stopped by stopBlinking and onDestroy.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio625047.this.currentTimeView != null) {
                Audio625047.this.currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }

        }
    });

    /**
     * Updates bar and time label from the service and reschedules itself one second later while
     * the service is playing, so ticks stop by themselves after a pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio625047.this.audioService != null) {
                if (Audio625047.this.seekBar != null) {
                    int currentPosition = Audio625047.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Audio625047.this.seekBar.setProgress(currentPosition);
                        Audio625047.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio625047.this.seekBar.setProgress(currentPosition);
                        Audio625047.this.setCurrentTimeText("0:00");
                    }

                    if (Audio625047.this.audioService.isPlaying()) {
                        Audio625047.this.seekBar.postDelayed(Audio625047.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    //endregion

    //region Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection: stores the service, paints the controls and starts blinking if paused on
        // this playlist. If the service's playlist is non-empty and the same as ours, ours is
        // replaced by the service's object; if the service has none or an empty one, ours is
        // handed over. Then a pending autoplay index or refresh starts playback, and the mode
        // icons are refreshed.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio625047.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio625047.this.serviceBound = true;
            Audio625047.this.refreshPlaybackUi();
            if (Audio625047.this.audioService != null && Audio625047.this.isCurrentPlaylistPlaying() && Audio625047.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio625047.this.blinkTimer != null) {
                Audio625047.this.blinkTimer.start();
            }

            if (Audio625047.this.playlist != null && Audio625047.this.audioService != null) {
                Playlist audioServicePlaylist = Audio625047.this.audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Audio625047.this.playlist.isSameAs(audioServicePlaylist)) {
                        Audio625047.this.playlist = audioServicePlaylist;
                        Audio625047.this.audioService.startIndex = 0;
                        Audio625047.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio625047.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Audio625047.this.audioService.setPlaylist(Audio625047.this.playlist);
                    Audio625047.this.audioService.startIndex = 0;
                    Audio625047.this.audioService.setAutoPlay(false);
                }

                if (Audio625047.this.autoPlayTrack >= 0) {
                    Audio625047.this.playTrackAt(Audio625047.this.autoPlayTrack);
                    Audio625047.this.autoPlayTrack = -1;
                    Audio625047.this.refreshPending = false;
                } else if (Audio625047.this.refreshPending) {
                    Audio625047.this.playTrackAt(0);
                    Audio625047.this.refreshPending = false;
                }
            }

            Audio625047.this.updateShuffleIcon(Audio625047.this.getShuffleMode());
            Audio625047.this.updateRepeatIcon(Audio625047.this.getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio625047.this.serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at "audio_cache.dat" and then given this screen's
     * "Audio625047_cache.dat" through mergeAndDeleteFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio625047.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio625047.this.cacheBound = true;
            Audio625047.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio625047.this.audioCacheService.mergeAndDeleteFile("Audio625047_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and the pending queue but keeps the cache
            // service reference.
            Audio625047.this.cacheBound = false;
            Audio625047.this.pendingTrackQueue = null;
        }
    };
    //endregion

}
