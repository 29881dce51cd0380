/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action,
 * and each branch moves the status through setStatus. setStatus keeps the status in a volatile
 * field and also writes it to private shared preferences, so the static readStatus helpers can
 * query it from other components. A successful load or expansion stores its result in the static
 * currentPlaylist; later expand and save requests read that as their input, and with none set both
 * end in an error status. Cancellation arrives through onStartCommand on the main thread, which
 * flags the running loader or builder before the CANCEL intent is queued.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625046_PlaylistManager extends IntentService {
    
    /**
     * Request actions that onHandleIntent dispatches on; createLoadIntent builds the LOAD request.
     */
    private static final String ACTION_LOAD =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.action.SAVE";
    
    /**
     * Extra keys for requests and broadcasts. The resource ID extras read as 0 when absent, and
     * EXTRA_STATUS carries a PlaylistStatus name in the NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.cymelin.moksaib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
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
    private static final String EXTRA_PLAYLIST_ID =
            "com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.cymelin.moksaib.PlaylistManager.extra.STATUS";
    
    /**
     * Outcome actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process see them; each one carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.ERROR";
    
    /**
     * Acted on in onStartCommand rather than onHandleIntent, because the serial worker queue would
     * only reach it after the request it is meant to cancel.
     */
    private static final String ACTION_CANCEL =
            "com.cymelin.moksaib.Audio625046.PlaylistManager.action.CANCEL";
    
    /**
     * Same text as PREFS_NAME with a trailing dot added.
     */
    public static String getPrefsPrefix() {
        return "com.cymelin.moksaib.Audio625046.PlaylistManager.";
    }
    
    private static final String PREFS_NAME =
            "com.cymelin.moksaib.Audio625046.PlaylistManager";
    
    /**
     * The single key under which setStatus stores the enum name of the current PlaylistStatus.
     */
    private static final String PREF_STATUS =
            "STATUS";
    
    // Default maximum age of a stored playlist: one day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These are volatile because the worker thread writes them in onHandleIntent, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance and is shared by successive requests and by
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio625046_PlaylistManager() {
        super("Audio625046_PlaylistManager");
    }

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
     * is accepted. The one-day default applies only to intents that leave this extra out.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio625046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);    
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. The status
     * then says which, except for cancelled, where it stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local, so onStartCommand and onDestroy can mark it
        // CANCELLED while load is running.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before load starts, so elapsed is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long elapsed = now - fileLoader.lastModified;
                    // A negative elapsed value means lastModified is in the future, which is also
                    // treated as stale. For example, with the 86400000 ms default, a file saved
                    // 25 hours ago gives elapsed 90000000, so it is STALE and not read.
                    if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here; the PLAYLIST_LOADED
                        // broadcast and the currentPlaylist update happen later, in
                        // onHandleIntent.
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has written a status. Any ContextWrapper works, because the
     * status lives in the app's private preferences file named PREFS_NAME.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf expects a name that writeStatus stored from a PlaylistStatus constant.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName =
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status, not the volatile field, so they need no service
     * instance and report the last status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }    
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, fileLoader holds the saver built by savePlaylist, so it is
        // left unmarked; a loader in any other phase is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, so requests are handled one after another, and each branch ends
     * by broadcasting its outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default is used only when the extra is absent; createLoadIntent always
            // sets 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation can come from the cancelled flag or either worker object, and
            // playlistBuilder may still be left from an earlier expand. For example, if a load is
            // cancelled midway, loadPlaylist returns null with the status still LOADING. This
            // branch then sets CANCELLED_LOADING and sends ERROR instead of NOT_LOADED.
            if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Receivers can read EXTRA_STATUS to tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The input is the static current playlist, which an earlier load or expand broadcast
            // set.
            final Playlist original = getCurrentPlaylist();
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = original.id;
            // All four arrays are required: an absent extra gives ID 0, and getStringArray throws
            // Resources.NotFoundException for an ID that does not exist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String targetFile = intent.getStringExtra(EXTRA_FILENAME);
            // A null target still passes this test. With the flag true, savePlaylist then rejects
            // the null name with ERROR_SAVING after the EXPANDED broadcast has gone out.
            final boolean saveAfterExpanding = (!"".equals(targetFile) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            
            Playlist playlist = null;
            // The flag is checked only once, before building starts; a cancel that arrives during
            // the build is caught through playlistBuilder.isCancelled afterwards.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    playlistBuilder = new Playlist.PlaylistBuilder(
                            original.id, original.name);
                    if(playlistBuilder != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = playlistBuilder;
                        // The builder starts from the original's metadata before addTracks gets the
                        // resource arrays.
                        builder.description = original.description;
                        builder.artwork = original.artwork;
                        builder.author = original.author;
                        builder.className = original.className;
                        builder.category = original.category;
                        playlist = builder.addTracks(
                                files, titles, descriptions, trackTypes).build();                        
                    }
                }
            }
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the original playlist, while the broadcast and
                // currentPlaylist get the expanded one.
                AudioService.onPlaylistExpanded(original);
                broadcastPlaylistExpanded(playlist);
                // In this case the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING,
                // all within one request.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, targetFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }        
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current when the request runs; a null playlist ends in
            // ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // No-op, cancellation is handled in onStartCommand.
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets a CANCEL reach work already
     * in progress; every intent, including CANCEL, is still handed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // The playlist becomes current before the broadcast is sent, so receivers that call
        // getCurrentPlaylist see it.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * EXTRA_STATUS takes the field as it is now, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Every change is written to preferences at once, so the static readers stay in step with the
     * field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS, status);        
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Covers a save with no current playlist and an expand whose target name is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the fileLoader field, which is why onDestroy checks for SAVING before marking it
        // cancelled.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            // A FileNotFoundException from save is an IOException, so it also ends in
            // ERROR_SAVING.
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // by the time setStatus returns.
                editor.commit();
            }
        }
    }

}
