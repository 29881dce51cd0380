/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the current playlist in a static field and copies every status change into private
 * shared preferences, so other code can poll progress through readStatus. A load reads a file
 * through a PlaylistLoader, checks its age and stores the result. An expand rebuilds the stored
 * playlist from four resource string arrays through a PlaylistBuilder and may then save it, and a
 * save writes the stored playlist out. Cancel requests are caught in onStartCommand on the main
 * thread, which marks the current loader and builder cancelled through the volatile fields, and
 * every outcome is sent as a local broadcast carrying filename, playlist id or status extras.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio625048_PlaylistManager
    extends IntentService {

    /**
     * Root of the preference file name and of every broadcast action; the request actions are
     * written out in full but begin with the same text, while the extras use a root without
     * "Audio625048.".
     */
    public static final String ACTION_PREFIX =
                                        "com.cymelin.moksaib.Audio625048.";

    /**
     * Name of the private preferences file holding the status, written by the worker thread and
     * read by the static helpers from any context.
     */
    public static final String STATUS_PREFS =
            ACTION_PREFIX + "PlaylistManager";

    /**
     * Key under which writeStatus stores the enum name and readStatus reads it back.
     */
    public static final String STATUS_KEY = "STATUS";

    /**
     * Request actions that onHandleIntent and onStartCommand compare against the incoming intent's
     * action.
     */
    private static final String ACTION_LOAD =
            "com.cymelin.moksaib.Audio625048.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.cymelin.moksaib.Audio625048.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.cymelin.moksaib.Audio625048.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.cymelin.moksaib.Audio625048.PlaylistManager.action.CANCEL";

    /**
     * Extras carried by request intents and by result broadcasts alike.
     */
    private static final String EXTRA_FILENAME =
            "com.cymelin.moksaib.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS =
            "com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions; each is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Carries the enum name of the status field on error and not-loaded broadcasts, so setStatus
     * must run before those are sent.
     */
    private static final String EXTRA_STATUS =
            "com.cymelin.moksaib.PlaylistManager.extra.STATUS";

    /**
     * Assigned in onCreate, which runs before any request reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; set by successful loads and expands and read by later expand and save
     * requests.
     */
    private static Playlist loadedPlaylist;

    /**
     * Loader in use; volatile because onStartCommand and onDestroy on the main thread overwrite
     * its state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Builder in use during an expand, cancelled from the main thread through the same
     * cross-thread path as the loader.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the status; setStatus updates this and the preferences together.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared, so any load or expand this instance handles
     * afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The string names the worker thread that runs onHandleIntent.
     */
    public Audio625048_PlaylistManager() { super("Audio625048_PlaylistManager"); }

    /**
     * Analyze playlist file.
     * @param  filename     name of playlist file.
     * @param  maxAgeMillis maximum age of playlist file; no limit if not positive.
     * @return              analyzed playlist file or null if error (ex: maximum age exceeded).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The current time is taken before loading, so age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                // Throws FileNotFoundException, mapped to NOT_FOUND below, or another IOException,
                // mapped to ERROR_LOADING.
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    // Example: now 100000 and lastModified 40000 give an age of 60000, well inside
                    // a limit of 86400000.
                    long ageMillis = now - this.playlistFile.lastModified;
                    // A negative age means a modification time in the future and is treated as
                    // stale too; a maxAgeMillis of zero or less skips the check entirely, which is
                    // what createLoadIntent requests.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    } else {
                        // AudioService is told of the playlist here, but loadedPlaylist is set by
                        // the caller, not by this method.
                        result = this.playlistFile.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                } else {
                    // If open reports cancellation without throwing, null is returned and the
                    // status stays whatever the caller set, LOADING for a load request. An error
                    // sets ERROR_LOADING.
                    if (this.playlistFile.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
            } catch (java.io.FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Get status
     * @param  cw context.
     * @return    status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Falls back to UNKNOWN when the key has never been written; stored values are always enum
        // names from writeStatus, so valueOf finds them.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                cw.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // prefix of this service's actions and broadcasts
    public static String getActionPrefix() {
        // Gives "com.cymelin.moksaib.Audio625048.PlaylistManager.", the leading text of every
        // request action and broadcast action here, so receivers can match on it.
        return Audio625048_PlaylistManager.ACTION_PREFIX
                            + "PlaylistManager.";
    }

    /**
     * Set loaded playlist
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the static playlist that later expand and save requests work on.
        Audio625048_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Save playlist to file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast, as does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING must be set before the loader is stored, because onDestroy reads the status
            // to decide whether to leave that loader running.
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write it out, replacing any loader kept
            // from an earlier load.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    // SAVED is set only after save returns without throwing, and only then is the
                    // saved broadcast sent.
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set status of playlist manager.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it; the preferences copy serves
        // readers outside this instance.
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Write a status value to shared preferences.
     * @param key   status key.
     * @param value status value.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new value is on disk before the worker
                // thread sends the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Send a local broadcast of a "saved" result.
     * @param filename filename about which to broadcast result info.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Send a local broadcast of an error result.
     * @param filename   filename about which to broadcast error info.
     * @param playlistId playlist ID about which to broadcast error info.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so every caller sets the failure status first.
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Null until a load or expand has succeeded or setLoadedPlaylist has been called.
     */
    static Playlist getLoadedPlaylist() {
        return Audio625048_PlaylistManager.loadedPlaylist;
    }

    /**
     * Get whether or not playlist is currently expanding.
     * @param  cw current application context.
     * @return    true, if expanding; false, otherwise.
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the stored value rather than the field, so it works without a reference to a
        // running service.
        return Audio625048_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether or not playlist is currently loading or expanding.
     * @param  cw current application context.
     * @return    true, loading or expanding; false, otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = Audio625048_PlaylistManager.readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether or not playlist is currently saving or expanding.
     * @param  cw
     * @return    true, saving or expanding; false, otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = Audio625048_PlaylistManager.readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Initialize playlist manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Shutdown playlist manager.
     */
    @Override
    public void onDestroy() {
        // A save is left to finish; a pending or running load is stopped by writing the loader's
        // state to CANCELLED directly.
        if (this.status != PlaylistStatus.SAVING) { // cancel file operation unless saving
            if (this.playlistFile != null) {
                if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                // The builder is stopped through its own cancel method rather than by setting a
                // state field.
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle an intent request.
     * @param intent Load, save, expand or cancel request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a not-loaded broadcast after a
                // load that neither failed nor threw still reports LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 * 60 * 60 * 1000 = 86400000 ms when the extra is absent, although
                // createLoadIntent always puts 0, which removes the limit.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and wins over any result, including
                    // one whose loader finished before the cancel arrived.
                    if (this.cancelled
                            || ((this.playlistFile != null) && this.playlistFile.isCancelled())
                            || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            Audio625048_PlaylistManager.loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                    } else {
                        // The status extra says why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING as left by loadPlaylist.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // file system.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expansion always works on the playlist from the last load or expand, never on
                // one named in the intent.
                Playlist unexpandedPlaylist = Audio625048_PlaylistManager.loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Resource ids default to 0, which is never a valid resource, so
                    // getStringArray below would throw unless the caller supplies all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still honors the extra,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before building stops the whole request.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the original id and name, and the lines that
                            // follow copy the other descriptive fields across.
                            this.playlistExpander = new Playlist.PlaylistBuilder(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = unexpandedPlaylist.description;
                                this.playlistExpander.artwork = unexpandedPlaylist.artwork;
                                this.playlistExpander.category = unexpandedPlaylist.category;
                                this.playlistExpander.author = unexpandedPlaylist.author;
                                this.playlistExpander.className = unexpandedPlaylist.className;
                                // The four arrays are handed over as read, and build returns the
                                // expanded playlist.
                                playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any playlist it returned.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {

                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the unexpanded playlist, before the static field
                        // is replaced below.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one before the broadcast,
                            // so later save and expand requests use it.
                            Audio625048_PlaylistManager.loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        // save expanded playlist
                        if (saveAfter) {
                            // The save moves the status on from EXPANDED through SAVING to SAVED
                            // or ERROR_SAVING and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no stored playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null stored playlist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio625048_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // playlist cancel handled in onStartCommand
            }
        }
    }

    /**
     * Intercept intent request.
     * @param intent cancel request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If service is handling a request allow load, save or expand to
        // short-circuit. Then, always allow cancel request to halt execution.
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect at once instead of waiting behind the request the worker thread is handling.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even with requests still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load playlist request.
     * @param  context  current application context.
     * @param  filename name of file containing playlist.
     * @return          intent with load playlist request instructions.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; a max age of 0 disables the staleness check in
        // loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio625048_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, (long) 0);
        return intent;
    }
}
