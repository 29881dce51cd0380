/*
 * Shows a playlist of audio tracks in a RecyclerView with a music toolbar (play, pause, previous,
 * next, seek bar, shuffle and repeat indicators). Playback runs in a bound AudioService, which
 * reports back through local broadcasts handled by AudioServiceReceiver. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by the
 * Audio625041_PlaylistManager service. Those results arrive through PlaylistManagerReceiver and
 * are reconciled with whatever list the service is already playing. The playlist and audioService
 * fields are the state most methods share, and isPlayingCurrentPlaylist gates most UI updates, so
 * a service busy with another list leaves these controls in their "no track" state. onStart binds
 * the service and registers the receivers, onStop undoes both, and long-pressing a row offers
 * track info, sharing, cache actions and setting a track as a ringtone, notification or alarm
 * sound through a permission chain.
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
 * The activity is its own click listener for the toolbar buttons (onClick) and its own row and
 * context-menu listener for PlaylistAdapter (onItemClick, onCreateRowContextMenu), which is why
 * refreshAdapter passes this for three of the adapter's constructor arguments.
 */
public class Audio625041
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Debug flag
    private static boolean debugEnabled = true;

    /**
     * Static, so one helper serves every instance of the activity; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();

    // The app label's string resource id (resolved at runtime)
    int appLabelId = -1;
    // Toolbar color;
    private int toolbarColor;

    // Options menu
    private boolean needRefreshAction;
    /**
     * Set when showRefreshItem runs before the options menu exists, and onCreateOptionsMenu then
     * shows the progress spinner. It is saved and restored with the instance state, so a spinner
     * requested before a rotation reappears afterwards.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and it stays null when
     * needRefreshAction is false; showRefreshItem and hideRefreshItem both accept null.
     */
    private MenuItem refreshItem;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager: onStart creates and registers it when the field is null, and onStop
     * unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; the manager is obtained in onCreate, before
     * onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    // For permission checks
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this carries a ringtone request (code 1, 2 or 3 plus the
     * row position) across the permission dialog and the system write-settings screen, because
     * neither callback returns the position. Both are -1 when nothing is pending and are reset on
     * every outcome, granted or not.
     */
    private int pendingTrackPosition = -1;

    // Default player type for streaming audio
    private PlayerType playerType = PlayerType.STREAM;

    // Toast to show brief messages
    private Toast toast = null;

    // Track whose info is being fetched; saved in onSaveInstanceState( )
    AudioItem pendingTrackItem;

    // Dialog
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) should be visible. showTrackInfo sets it, the
     * dialog's OK and cancel handlers clear it, and onPrepareDialog reads it to decide whether to
     * fill the view.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is read from the live view in
     * onSaveInstanceState, restored in onCreate and reapplied by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    // Color for the controls in the music toolbar
    private int controlColor = 0xDFFFFFFF;
    /**
     * applyToolbarTheme derives this from controlColor: it becomes a theme secondary colour when
     * the toolbar theme resolves, otherwise it equals controlColor. It tints the shuffle and
     * repeat indicators when they are off.
     */
    private int indicatorColor = 0xDFFFFFFF;

    // Main UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the title text and is written only by setTrackTitle. Several paths compare it with
     * the no_track string to decide whether to blank or replace the title, and it is saved so that
     * a rotation restores the same text.
     */
    private String statusText;
    private SeekBar seekBar;
    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Audio streamer
    private AudioService audioService;
    /**
     * Set only in onServiceConnected; onStop unbinds only when it is true.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind in flight, so onStart does not bind a second time before onServiceConnected
     * arrives. playTrack also sets it when it binds, and onStop clears it together with
     * serviceBound once the service has been bound.
     */
    private boolean serviceStarting = false;

    // Task for getting track info
    TrackInfoTask trackInfoTask;

    // Flag to allow auto-play
    private boolean autoPlayPending;

    // Auto-play specific track
    private int autoPlayTrack = -1;

    // Set while the activity retains its instance across a configuration change
    private boolean retainingInstance;

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // Current playlist.
    private Playlist playlist;

    // Flag that indicates playlist can be expanded.
    private boolean playlistExpandable;

    // Options menu settings
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // Last stream URL that info was requested for
    volatile String lastInfoHtml;

    // Blinker
    private boolean blinkOn = false;

    // Handler for main thread (needed to update UI elements)
    private final Handler handler = new Handler();

    // Audio cache
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            @SuppressWarnings("unchecked")
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            audioCacheService = binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio625041_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    CacheUpdateTask cacheTask;

    // Runnable to update the seek bar and the current time
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the seek bar and the current-time text from the service position, then
            // reposts itself after 1000 ms while the service reports playing. The chain therefore
            // ends on its own once playback pauses or stops, and updateSeekBarAndControls starts
            // it again; a position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Run again in 1 second (if we're still playing)
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view. After
                        // onStop nulls the field, the next run finds seekBar null and does not
                        // repost.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the current time while the player is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each call from the Blinker flips currentTimeView between visible and invisible.
            // blinkOn holds the next state, and hideBlinker forces the view back to visible when
            // blinking stops.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            @SuppressWarnings("unchecked")
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            // The binder from AudioService is a ServiceBinder whose serviceReference yields the
            // service object itself, so later code can call its methods directly as well as
            // sending it intents.
            audioService = binder.serviceReference.get();
            serviceBound = true;

            // Update the UI to reflect the current state of the audio service
            updateSeekBarAndControls();

            // If the audio player is paused, make the current
            // time blink so the user knows there's a track
            if (audioService != null) {
                // A paused service still holds a track, and the blinking time shows this to the
                // user, but only when the paused list is this activity's list.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // Reconciles the two lists. An empty service takes ours; a service already holding the
            // same list (isSameAs) has its instance adopted here and shown by the adapter; a
            // service playing some other list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServiceList = audioService.getPlaylist();
                if ((audioServiceList == null) || (audioServiceList.size() == 0)) {

                    // Submit our list to the AudioService
                    audioService.setPlaylist(playlist);
                    // Every hand-over here pairs setPlaylist with startIndex 0 and
                    // setAutoPlay(false); playback itself starts only through the playTrack calls
                    // below.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Both playlists are not empty, but are the files the same?
                    if (playlist.isSameAs(audioServiceList)) {
                        // Use the AudioService version of the list.
                        playlist = audioServiceList;
                        // After this assignment both fields refer to one Playlist object, so index
                        // and state changes the service makes to it are visible here without
                        // copying.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServiceList);
                        }
                    }
                }

                // Is there a specific track we want to auto-play when the service
                // becomes available? If not maybe we can auto-play the first track?
                if (autoPlayTrack >= 0) {
                    // A specific track from the AutoPlayTrack extra takes precedence over the
                    // general auto-play flag. Both are cleared, so a later reconnect does not
                    // start the track again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed here because the connection may have replaced the
            // playlist; the modes come from the stored preferences when those are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        // A backgroundColor of -1 means there is no swatch colour. The music controls then keep
        // their layout background, while the content colour is still applied below.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // contentColor may also be -1, in which case applyToolbarTheme resolves the control colour
        // from the toolbar theme.
        applyToolbarTheme(contentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625041_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the type and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result counts, and an empty results array is treated as a denial.
        boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // Request codes 1 to 3 are the ones requestStoragePermissionAndSet passes. The row comes
        // from pendingTrackPosition because this callback carries no position.
        switch (requestCode) {
            case 1:  // system ringtone
                if (permissionGranted) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:  // system notification sound
                if (permissionGranted) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:  // system alarm sound
                if (permissionGranted) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The reset runs after every branch, including the default one that delegates to the
        // superclass, so a later settings result finds nothing pending.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 50:  // write settings
                // Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
                // The grant is read from canWriteSettings, not from resultCode; when it is granted
                // and a request is pending, the chain continues with the storage permission step.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overriding without calling super means any base-class handling of this hint is skipped for
     * this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to redraw the track info dialog after recreation is saved here,
        // because the dialog's content lives only in fields.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Saving the item whose info is being fetched lets onCreate restore it, so that
            // onPrepareDialog for dialog 3 can use it again after recreation.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the restored value defaults to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The text fields are saved even when no dialog is showing, so the last fetched info
        // survives recreation.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // These locals shadow the fields of the same names and are used only to pick the playlist
        // load age below: an open dialog or a pending info fetch at save time asks for a load with
        // age 0.
        boolean showingTrackInfo = false;
        boolean pendingTrackInfo = false;

        setToolbarTitle(R.string.Audio625041_activity_title);

        // Add the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps the ViewStub for the music_controls layout. With View.NO_ID the inflated root
        // keeps the id from that layout instead of taking a new one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Make buttons clickable
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons later toggles their
            // visibility; the other buttons only need a listener.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up RecyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which lets it skip a full relayout on each notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get the app label's resource id (the share text needs it)
        if (this.appLabelId == -1) {
            // -1 means it is not resolved yet.
            this.appLabelId = ColorUtils.getAppNameRes(this);
        }

        // If we had a saved instance state get the state of the dialog(s)
        if (savedInstanceState != null) {
            // The saved flag goes both into the field, which drives the dialog, and into the
            // local, which affects the load age below.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            // Non-null means an info fetch was in progress when the state was saved; that also
            // selects the zero load age below.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                pendingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle updates both statusText and the title view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default when the extra is absent, means no specific track. refreshAdapter or
            // onServiceConnected plays a non-negative value once both the list and the service are
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is not busy, an expandable list is requested from it and arrives later
        // through PlaylistManagerReceiver. The load age is 0 if a dialog was open or pending,
        // otherwise 86400000 ms, which is 24 hours. A list that is not expandable is built right
        // here from resource arrays.
        if (!Audio625041_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625041_track_types, R.array.Audio625041_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                requestPlaylistLoad((this.showingTrackInfo || showingTrackInfo || pendingTrackInfo) ? 0L : 86400000L);
            } else {
                // The static, hard-coded playlist can be built instantly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This uses the same name and className as requestPlaylistExpand, so both ways of
                // building the list give it the same identity.
                builder.name = "Audio625041/playlist_1072808_841869_625041";
                // addTracks returns the builder that the remaining settings are applied to, and
                // the list takes its modes from the stored preferences.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio625041_track_files, R.array.Audio625041_track_titles, R.array.Audio625041_track_descriptions, R.array.Audio625041_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                // refreshAdapter attaches the list at once. If the service is not connected yet,
                // onServiceConnected later hands this list to it.
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is still loading, a fresh start recomputes whether the list is
            // expandable, but a recreation keeps the values restored from the bundle. In both
            // cases the result comes later by broadcast.
            if (savedInstanceState == null) {
                // We are just starting up and the expansion operation is running
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625041_track_types, R.array.Audio625041_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // In a new instance refreshItem is still null here, so showRefreshItem only records
            // the request for onCreateOptionsMenu.
            if (Audio625041_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Make hardware volume controls change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply toolbar theme
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service
        if (!this.serviceBound && !this.serviceStarting) {
            // serviceStarting blocks a second bind while this one is pending.
            this.serviceStarting = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
            // the player-type extra travel with the bind intent, and the connection callback takes
            // over from there.
            Intent intent = new Intent("com.cymelin.moksaib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop always leaves the
        // fields null, so a start never registers a duplicate.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelin.moksaib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with the service reference currently held. Before the first
        // connection audioService is null, and the "no track" state is shown.
        updateSeekBarAndControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // If we might have changed the playlist when the save
        // was in progress we must save it again now.
        if (this.playlistExpandable) {
            // An expandable list may have changed since the last save, so it is written again
            // unless the manager is already saving.
            if (!Audio625041_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cacheTask reads the activity's fields, so it is cancelled before the service is unbound
        // and the views are dropped.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind the audio service
        if (this.serviceBound) {
            // Unbinds only when bound, and serviceStarting is reset with it so that the next
            // onStart binds again.
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping trackTitleView makes the next updateSeekBarAndControls reload the title from
        // the service, and seekBar is looked up again there. The Stopped case in
        // AudioServiceReceiver also finds the seek bar again when the field is null.
        this.trackTitleView = null;

        this.seekBar = null;

        // Remove the progress bar for the options menu
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the user returns to the activity, an expandable list is refreshed according to the
        // manager's status. EXPANDED asks for a new expansion, and SAVED asks for a load with the
        // 86400000 ms (24 hour) age limit; other states do nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio625041_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists the manager expands, and a spinner requested
        // before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // Exactly one radio item is checked: shuffle_mode_off for SEQUENTIAL and
                // shuffle_mode_on for every other mode.
                MenuItem item = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                // OFF, and any mode not listed, checks repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;

        int id = item.getItemId();
        switch (id) {

            case R.id.refresh:
                // Saving the scroll position first lets refreshAdapter restore it when the
                // expanded list arrives.
                saveScrollPosition();
                requestPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat choices are consumed only when a playlist exists; otherwise the
                // superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    // The stop request goes to the service through startService with the service's
                    // own stop action. The item is marked handled even when no service is
                    // connected.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // The share text is chosen in order of preference. First comes the service's
                // now-playing text (unless it is empty or no_track), followed by the current
                // item's URI when shareable. Next comes the playlist's current item through
                // getListeningText, and last the app name. For now-playing text "Song A" without a
                // shareable URI, the text is listening_to formatted with "Song A".
                if ((audioService != null) && audioService.hasTrack()) {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if ((audioServiceTitle != null) && (audioServiceTitle.length() > 0)
                            && !audioServiceTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioServiceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareableUrl())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // This branch is used only when the service has no track and the playlist has
                    // a current index.
                    text = getListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, this.appLabelId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle choices leave handled false, so the superclass also receives the
                // item after the mode changes.
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            default:
                break;
        }

        // Items this method handled are not passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saving on every pause keeps the stored scroll position current for the next
        // refreshAdapter.
        saveScrollPosition();

        this.retainingInstance = false;
    }

    @Override
    public void onDestroy() {

        // Dispose of the async task we're using to get track info
        if (trackInfoTask != null) {
            // Cancelling the fetch and clearing pendingTrackItem ends the track info flow together
            // with the activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        // Stops the blinker before the superclass tears the activity down.
        progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id, and each branch returns; an id that matches no branch
        // does nothing.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's playlist to the service, replacing whatever it
                // held. It asks for the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index of the track to play
                intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // they only move the playlist's current index and redraw the rows, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Click on the shuffle indicator
        if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two modes and confirms the change with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Click on the repeat indicator
        if (id == R.id.indicator_repeat) {
            // Each click moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Other positions reach playTrack, which acts only when
        // the adapter returns an item for them.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // -----------------------------------------------------------------------------------------------
    // CONTEXT MENU: called when you click and hold on a list item.
    // -----------------------------------------------------------------------------------------------

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected decodes. A missing playlist or an invalid position produces no
        // entries at all.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that isPhone accepts; the notification and
        // alarm entries depend only on their flags.
        if (this.showRingtoneOption && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is passed to the superclass; any other id is a row position, and the
        // group id selects the action for that row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();
            switch (group) {

                case 6:  // track info
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            // Storing the track and then showing dialog 3 starts the fetch,
                            // because onPrepareDialog for dialog 3 reads pendingTrackItem.
                            this.pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:  // ringtone
                    if (this.showRingtoneOption) {
                        // Setting a sound needs write-settings access first. If it is already
                        // allowed the storage step runs now; otherwise the user is sent to the
                        // settings screen, and onActivityResult resumes with the same code and
                        // position.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:  // notification sound
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:  // alarm sound
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:  // share
                    if (this.showShareOption) {
                        // The share text comes from getListeningText for the row, with the app
                        // name as fallback. A missing item or playlist shows an error toast
                        // instead.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, this.appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                case 14:  // play
                case 15:  // play random
                    // Groups 14 and 15 both play the selected row.
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16:  // pause
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            // Pause and stop act only when the row is the current item of the list
                            // the service is playing; otherwise nothing is sent.
                            boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:  // stop
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:  // replay
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            // changed records whether the rows need redrawing. Only the current
                            // row is also sought to 0, and any row's cache entry gets size 0 when
                            // a cache service is connected.
                            boolean changed = false;
                            boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                                // The item is the current one: restart it from the beginning
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 11:  // cache and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Only items that are downloadable and not live streams are cached.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Fresh request codes from NotificationIds.nextId stop
                                    // PendingIntent from returning an earlier pending intent with
                                    // the same action and its old extras, since extras are not
                                    // part of PendingIntent matching.
                                    int requestCode = NotificationIds.nextId();
                                    Playlist autoStartList = this.playlist;
                                    String name = audioItem.title;
                                    Intent autoStartIntent = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, this, AudioService.class);
                                    autoStartIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", position);
                                    autoStartIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                                    if (autoStartList != null) {
                                        autoStartIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", autoStartList.id);
                                    }
                                    autoStartIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625041_PlaylistManager.getActionPrefix());
                                    if ((name != null) && (!name.isEmpty())) {
                                        autoStartIntent.putExtra("com.cymelin.moksaib.extra.TITLE", name);
                                    }
                                    // Besides the index, playlist id, manager prefix and title,
                                    // the auto-start intent carries a PendingIntent for a load of
                                    // Audio625041_playlist.json.
                                    Intent loadIntent = Audio625041_PlaylistManager.buildLoadIntent(this, "Audio625041_playlist.json");
                                    autoStartIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                                    PendingIntent autoStartPendingIntent = PendingIntent.getService(this, requestCode, autoStartIntent, 0);
                                    // With a connected cache service the download starts through a
                                    // direct call. Otherwise a DOWNLOAD intent with the same URI
                                    // and the auto-play PendingIntent is sent to
                                    // AudioCacheService.
                                    if (autoStartPendingIntent != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoStartPendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", autoStartPendingIntent);
                                            this.startService(cacheIntent);
                                        }
                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 12:  // cache download
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null) {
                            if (currentItem.isDownloadable()) {
                                if (!currentItem.type.isLiveStream()) {
                                    // Without a connected cache service the download is requested
                                    // by an intent with AUTOPLAY false; with one, downloadFile is
                                    // called directly.
                                    if (this.audioCacheService == null) {
                                        Intent cacheIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", currentItem.uri);
                                        cacheIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    } else {
                                        this.audioCacheService.downloadFile(currentItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13:  // cache cancel
                    // Cancelling needs a connected cache service; there is no intent fallback for
                    // it.
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null) {
                            this.audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;

                case 19:  // cache delete
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null) {
                            // Deletion follows the same pattern: a DELETE intent when no service
                            // is connected, deleteItem when one is.
                            if (this.audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", currentItem.uri);
                                startService(cacheIntent);
                            } else {
                                this.audioCacheService.deleteItem(currentItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, and every known group returns true even
                    // when it did nothing.
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: /* TrackInfoDialog */
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // onPrepareDialog or state save treats the dialog as
                                        // closed.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case 3: /* Getting track info */
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: /* TrackInfoDialog */
                // Every section follows the same rule: when its text is non-empty it is shown,
                // otherwise its heading, line and text are hidden. Only the title falls back to a
                // text of its own, track_has_no_title.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView textView;

                    // Title
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistViewHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistViewLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistViewHeader != null) artistViewHeader.setVisibility(View.VISIBLE);
                        if (artistViewLine != null) artistViewLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistViewHeader != null) artistViewHeader.setVisibility(View.GONE);
                        if (artistViewLine != null) artistViewLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    // Album
                    View albumViewHeader = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumViewLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumViewHeader != null) {
                            albumViewHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumViewLine != null) {
                            albumViewLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumViewHeader != null) {
                            albumViewHeader.setVisibility(View.GONE);
                        }
                        if (albumViewLine != null) {
                            albumViewLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearViewHeader = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearViewLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearViewHeader != null) {
                            yearViewHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearViewLine != null) {
                            yearViewLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearViewHeader != null) {
                            yearViewHeader.setVisibility(View.GONE);
                        }
                        if (yearViewLine != null) {
                            yearViewLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Scroll current position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            // scrollTo is posted so that it runs after the newly set text has been
                            // laid out, when the content is tall enough to reach the saved offset.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: /* Getting track info */
                // Each time dialog 3 is shown, a metadata task is started for pendingTrackItem.
                // The task is kept in trackInfoTask so that the dialog's cancel handler can stop
                // it.
                if (this.pendingTrackItem != null) {
                    AudioItem pendingItem = this.pendingTrackItem;
                    // For a live stream, a fetch runs only when hasNewHtml reports that the URI
                    // differs from lastInfoHtml; otherwise empty info is shown at once.
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            this.pendingTrackItem = pendingItem;
                            StreamInfoListener infoListener = new StreamInfoListener(this, pendingItem);
                            StreamMetadataTask streamInfoTask = new StreamMetadataTask(infoListener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackItem = pendingItem;
                        FileInfoListener infoListener = new FileInfoListener(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoListener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                // An asset path gets the playlist folder as a prefix when the
                                // folder is non-empty: folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String pathname = pendingItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    pathname = folder + "/" + pathname;
                                }
                                // openFd needs an uncompressed asset; a missing or compressed file
                                // throws an IOException, which is handled below.
                                AssetFileDescriptor afd = getAssets().openFd(pathname);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the flow is cleared and
                                // TrackInfoFallback is posted to the handler, so it runs after
                                // this method returns.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, pendingItem));
                                }
                            }
                        } else {
                            FileMetadataTask fileInfoTask = new FileMetadataTask(infoListener);
                            this.trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so DismissDialogRunnable is
                    // posted to close dialog 3.
                    if (handler != null) {
                        handler.post(new DismissDialogRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the task and the pending item first marks the fetch as finished. The UI work is
        // then posted to the handler, which was created on the main thread along with the
        // activity.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastInfo;
                    // Null info, or info that is the TrackInfo2.empty() value by reference, means
                    // there is no stream metadata: the title is the item title and
                    // trackInfoShoutcast becomes empty.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        // Stream metadata
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With song title S, the title becomes the item title, two line
                            // separators, then S.
                            Audio625041.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio625041.this.trackInfoTitle = item.title;
                        }
                        // Joins five lines with the line separator: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted from a string resource.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio625041.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Audio625041.this.trackInfoShoutcast = shoutcastInfo;
                    Audio625041.this.trackInfoArtist = "";
                    Audio625041.this.trackInfoAlbum = "";
                    Audio625041.this.trackInfoYear = "";
                    // Only the description comes from the item; artist, album and year are blanked
                    // for this dialog.
                    Audio625041.this.trackInfoDescription = item.description;
                    Audio625041.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), or onPrepareDialog
                    // leaves the view unfilled.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely unless the service is playing this activity's list,
            // so events from another list never touch these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
                    intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant; a null
                    // or unknown name makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            hideBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing runs the full refresh, which also restarts progressUpdater.
                            updateSeekBarAndControls();
                            updatePlayPauseButtons(true);
                            hideBlinker();
                            break;
                        case Paused:
                            // Paused keeps the position shown and makes it blink.
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop may have nulled seekBar, so the Stopped case looks it up
                            // again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            hideBlinker();
                            // Clear the status title unless it is the "no track" text
                            if (Audio625041.this.statusText != null) {
                                // After a stop the title is blanked, unless it already shows
                                // no_track.
                                if (!Audio625041.this.statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, whatever the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    return;
                }

                if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes no_track. Non-empty text that arrives while
                    // the service is stopped becomes an empty title, unless no_track is showing.
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = Audio625041.this.getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (Audio625041.this.statusText != null) {
                                    if (!Audio625041.this.statusText.equals(getString(R.string.no_track))) {
                                        statusText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(statusText);
                    return;
                }

                // TRACK_CHANGED is consumed without changing anything.
                if ("com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }

                if ("com.cymelin.moksaib.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                    return;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the caller reports playing and the service is playing this
        // list; any other case shows Play. The buttons are looked up first if the fields are still
        // empty.
        boolean isReady = this.isPlayingCurrentPlaylist();
        if (isPlaying && isReady) {

            // Button should show PAUSE
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {

            // Button should show PLAY
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBarAndControls() {
        // The seek bar is looked up on every call because onStop drops the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service is absent or plays another list, the controls show an idle state:
            // disabled seek bar, zero times, no_track title and no blinking.
            if ((this.audioService == null) || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlinker();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The maximum is the track duration, so positions from getPosition and from
                    // the position broadcasts use the same scale.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced with the service's text only when the title view was
                    // dropped, no title was ever set, or the title still shows no_track; a status
                    // or error text set by a broadcast therefore survives a refresh.
                    if ((this.trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The updater is started only while the service is playing, and it stops
                    // rescheduling itself once playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags seek, and only while
                // this list is the one playing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follow the service's actual playing state.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both a service and a playlist exist and the service's list isSameAs this
        // one; most UI paths use it to decide whether to reflect the service's state.
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and then kept in the field.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found.
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void playTrack(int item) {

        // The current index moves even when no service is connected, so the list's position
        // changes even without playback.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(item);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is taken from the adapter, so the position must be valid for the adapter's
        // list. A null item or a missing service means nothing is sent.
        AudioItem audioItem = adapter != null ? adapter.getItem(item) : null;
        if ((audioItem != null) && (this.audioService != null)) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // PLAY with TRACK_INDEX starts the chosen row of this activity's list, which was
            // handed to the service just above.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            // The index of the track to play
            intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", item);

            startService(intent);
            // Dropping the title view makes updateSeekBarAndControls take the service's
            // now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // External storage must be mounted for setRingtone to go ahead.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 on; earlier versions always count as
        // writable.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // The pending fields are stored first, because the permission callbacks receive only the
        // code and not the row.
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has denied the permission before, a rationale dialog asks first. OK
            // requests the permission, while Cancel or a dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog callback reads pendingRequestCode, which
                                        // holds the code stored above, so the result reaches the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio625041.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio625041.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // We have the permission we need
            switch (requestCode) {

                // With the permission already granted, codes 1 to 3 map to the ringtone,
                // notification and alarm types, and the pending state is cleared at once.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackPosition = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pending state survives the trip to the system settings screen and is picked up by
        // onActivityResult with request code 50.
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package.
                                intent.setData(Uri.parse("package:com.cymelin.moksaib"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers dismissals without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String getListeningText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts only. For title "Song",
        // artist "Ann", no album and year "1999", the text is "Song (Ann, 1999)"; with nothing but
        // a title it is just "Song".
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended after a space only for items that isShareableUrl accepts.
                if (item.isShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                // Without a title, the URI alone is used when it is non-empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when the built text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and uses indicatorColor. SHUFFLE keeps the current icon and
        // tints it with controlColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.controlColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon. Only OFF ends
        // up tinted with indicatorColor; the active modes end with controlColor.
        ImageView repeatMenuItem = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMenuItem != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatMenuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatMenuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                case ALL_TRACKS:
                    repeatMenuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMenuItem.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                default:
                    repeatMenuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMenuItem.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatMenuItem.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist audioServiceList = null;

        // Set playlist
        if (this.playlist != null) {
            // Our list is reshuffled whenever SHUFFLE is chosen, even if it was already shuffled.
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Also set the AudioService playlist
        if (this.audioService != null) {
            audioServiceList = this.audioService.getPlaylist();
        }
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is reshuffled only if its order differs from ours, so a
                    // list that already matches keeps the order just produced.
                    if (!audioServiceList.hasSameOrder(this.playlist)) {
                        audioServiceList.shuffle();
                    }
                } else {
                    audioServiceList.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Save indicator
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The mode is stored under its enum name, and loadShuffleMode reads it back with
            // valueOf.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // Set the AudioService repeat mode (if it exists)
        if (this.audioService != null) {
            // Unlike shuffle, repeat is set on the service through its own setter rather than on
            // its playlist.
            this.audioService.setRepeatMode(mode);
        }

        // Set repeat mode
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Update indicator
        updateRepeatIndicator(mode);

        // Save indicator
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private boolean hasNewHtml(String bad7InfoUrl) {
        // True when the URL is non-null and differs from lastInfoHtml; a null URL always gives
        // false.
        return ((bad7InfoUrl != null) && !bad7InfoUrl.equals(this.lastInfoHtml));
    }

    private boolean cachedFileExists(String path) {
        // False without a connected cache service or with an empty path; otherwise the file at the
        // cache's item path is checked.
        return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing happens.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist audioServiceList = this.audioService.getPlaylist();
            if (audioServiceList != null) {
                // When the service's list isEqualTo our previous list, index matching is skipped.
                // A service list that is neither equal to our previous list nor the same list as
                // the new one ends the method without touching the service.
                if (!audioServiceList.isEqualTo(this.playlist)) {
                    if (!audioServiceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item is still the one playing;
                    // otherwise the playing item is searched in the new list, first as an item,
                    // then by URI. For example, if index 3 no longer holds the playing item X and
                    // X is found at index 5 of the new list, the new list's current index becomes
                    // 5.
                    int index = audioServiceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(audioServiceList.getItem(index), this.audioService.getCurrentItem())) {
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
                    // An index out of range for the new list, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that the new list reports what the player is
                // doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The new list is handed to the service whenever one is connected, including when the
            // service held no list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyToolbarTheme(int color) {
        // A colour of -1 asks for the text colour of the toolbar theme. If that theme attribute
        // does not resolve, the previous controlColor stays (0xDFFFFFFF at first).
        if (color == -1) {
            int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttrId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // indicatorColor starts equal to controlColor and is replaced by the theme's secondary
        // colour whenever the toolbar theme resolves.
        this.indicatorColor = this.controlColor;
        int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttrId), this.controlColor);
        }

        // Set colors for buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        // The buttons, title and time texts get controlColor, while the shuffle and repeat
        // indicators get indicatorColor.
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.controlColor);
        }
        TextView duration = (TextView) findViewById(R.id.time_current);
        if (duration != null) {
            duration.setTextColor(this.controlColor);
        }

        // Set colors for buttons
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Set colors for indicators
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text colors
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.controlColor);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // The checks run in order: mounted storage, a playlist, a valid row, an item that is not a
        // live stream, and a phone when the type is a ringtone. Each failure shows its own toast.
        boolean hasExternalStorage = isExternalStorageMounted();
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type needs isPhone.
                        if (isPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The work itself runs in SetRingtoneService, which receives the item,
                            // the playlist folder and the type. Its outcome comes back as a local
                            // broadcast with the actions SetRingtoneReceiver listens for.
                            Intent ringtoneIntent = new Intent(Audio625041.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Audio625041.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(Audio625041.this, toastText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio625041.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio625041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(Audio625041.this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used in this activity are accepted; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk, the network state and
     * the player, in the background, and redraws the rows if anything changed. activity must be
     * assigned before execute, because doInBackground dereferences it.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio625041 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean itemChanged = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // keepCached comes from NetworkState.isWifi() and downloadQueued from
                // NetworkState.isAvailable(); both are read once per run.
                boolean keepCached = NetworkState.isWifi();
                boolean downloadQueued = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    boolean isCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // isCurrentList is false, so the current-item rules below do not apply.
                    AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks for cancellation before each item and stops early once the
                    // task is cancelled.
                    for (int i = 0, count = this.activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matchesCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

                                // If the item is marked cached, but now there's no file,
                                // then it is no longer cached
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only if keepCached is true and
                                    // its file exists; otherwise the flag is cleared.
                                    if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCached(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached under the same two
                                    // conditions and is otherwise reset to NONE; either way the
                                    // rows are marked as changed.
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                // Second: check other conditions
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when the network is available, and
                                // only for items that are downloadable and not live streams.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    // Download queued items
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !matchesCurrent)) {
                                    // A PLAYING or STREAMING mark on a row that is not the current
                                    // item of the playing list becomes STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // Third, play/stream state of the current item
                            if (isCurrentList && matchesCurrent) {
                                // The current item then gets STREAMING or PLAYING while the player
                                // plays, or PAUSED while it is paused; other player states leave
                                // its entry as it is.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-based rules run, and no play states are
                    // touched.
                    for (int i = 0, count = this.activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCached(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(itemChanged);
        }

        @Override
        protected final void onPostExecute(Boolean itemChanged) {
            // The rows are redrawn only after a run that was not cancelled and changed something,
            // and only if the list view and its adapter exist.
            if (!isCancelled()) {

                // If we changed anything then update the view(s)
                if (itemChanged) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SharedPreferences getPrefs() {
        // One private preference file holds the shuffle and repeat modes.
        return getSharedPreferences("com.cymelin.moksaib.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode substitutes OFF for a missing key, so the playlist and service fallbacks
        // apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // setRepeatMode writes the value from mode.name(), so valueOf reads it back; a missing
            // key yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as loadRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
            // default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void savePlaylist() {
        // The manager receives the list through its static setCurrentPlaylist, so the list must be
        // published before startService; only the file name travels in the intent.
        Intent intent = new Intent("com.cymelin.moksaib.Audio625041.PlaylistManager.action.SAVE", null, this, Audio625041_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625041_playlist.json");
        Audio625041_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so rapid toggles replace the text instead of queueing several
            // messages.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, and later lists are swapped into it with setPlaylist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio625041));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll position is restored on each refresh from the value saveScrollPosition
        // stored.
        restoreScrollPosition();

        // Auto-play a specific track or the first track if requested
        if ((this.playlist != null) && (this.audioService != null)) {
            // Auto-play runs only while the service is stopped, or paused on another list, so a
            // playing track is never interrupted. The requested track is cleared either way.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no specific track requested, the first row is auto-played only when
                // autoPlayPending is set.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared here only after both the list and the service were
            // present; without a service the flag stays for onServiceConnected.
            this.autoPlayPending = false;
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // Records the first fully visible row. NO_POSITION, for example with an empty list, is
            // stored as 0.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // getPreferences opens the activity's own preference file, separate from getPrefs;
            // playerState and currentTrack are written there alongside listIndex.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing value scrolls to row 0.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list replaces the current one and keeps the stored modes. It is then synced
            // with the service, shown, saved again and, if allowed, given to the service.
            if ("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Apply the new playlist to the player only if it plays the same list
                boolean applyToPlayer = true;
                // applyToPlayer is decided against the previous list, before it is replaced. It is
                // false without a service or when the service holds some other list, and true when
                // the service has no list or the same one.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    applyToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio625041_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's static list becomes this activity's list, with repeat and
                    // shuffle taken from the preferences read above rather than from the loaded
                    // file.
                    Audio625041.this.playlist = newPlaylist;
                    Audio625041.this.playlist.repeatMode = repeatMode;
                    Audio625041.this.playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the new list take over the current index and playback
                    // state of the running player.
                    syncWithServicePlaylist(Audio625041.this.playlist);
                    Audio625041.this.refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the modified playlist
                    savePlaylist();

                    if (applyToPlayer) {
                        audioService.setPlaylist(Audio625041.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed after the swap so they reflect the new list, and
                    // a paused player starts the blinker again below.
                    updateSeekBarAndControls();

                    // If the audio player is paused, make the current
                    // time blink so the user knows there's a track
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Initiate the expansion of the playlist
                requestPlaylistExpand();
            } else if ("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // An expanded list is applied the same way as a loaded one but is not saved here.
                // The spinner is hidden whether or not a list arrived.
                boolean applyToPlayer = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    applyToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio625041_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio625041.this.playlist = newPlaylist;
                    Audio625041.this.playlist.repeatMode = repeatMode;
                    Audio625041.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio625041.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToPlayer) {
                        audioService.setPlaylist(Audio625041.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect
                // here: it hides the spinner.
                String statusText = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625041.PlaylistManager.action.LOAD", null, this, Audio625041_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625041_playlist.json");
        // maxAge is passed through unchanged; the callers here use 0 or 86400000 ms.
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625041.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio625041_PlaylistManager.class);
        // The manager is seeded with a list built only from the name, source, modes and class
        // name, the same identity onCreate gives its own list. The resource ids in the extras tell
        // the manager where to read the tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio625041/playlist_1072808_841869_625041";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Playlist expandPlaylist = builder.build();
        Audio625041_PlaylistManager.setCurrentPlaylist(expandPlaylist);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625041_track_files);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625041_track_titles);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625041_track_descriptions);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625041_track_types);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625041_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager is asked to save the expanded list itself.
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now and stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
        showRefreshItem();
    }

    private void showRefreshItem() {
        // When the menu item exists, the progress layout replaces its action view; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.action_refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Clears both the spinner and any deferred request, so a recreated menu does not show it.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    private void hideBlinker() {
        // Blinking is stopped only once currentTimeView has been looked up, and the view is forced
        // visible because the blinker may have left it hidden.
        if ((this.progressBlinker != null) && (this.currentTimeView != null)) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
