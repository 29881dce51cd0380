/*
 * Runs playlist work for the player on an IntentService worker thread: LOAD reads a file through
 * Playlist.PlaylistLoader and keeps the result if it is fresh enough, EXPAND rebuilds the current
 * playlist with tracks from four string-array resources and can then save it, and SAVE writes the
 * current playlist. Results are held in a static current playlist and announced as local
 * broadcasts. Progress is written through setStatus to both a field and a private preference, so
 * other components can query it with the static helpers. CANCEL is handled in onStartCommand on
 * the main thread, which flags the active loader and builder; onHandleIntent checks those flags
 * after each long step.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625041_PlaylistManager
extends IntentService {
    /**
     * Shared by every instance and the static readers; only setCurrentPlaylist assigns it, and it
     * is set on LOAD and EXPAND success.
     */
    private static Playlist sCurrentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read by the worker; it is never reset, so a
     * LOAD or EXPAND still queued in this instance after a CANCEL reports as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the STATUS preference; sendError and the not-loaded broadcast copy its name into
     * their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio625041_PlaylistManager() {
        super("Audio625041_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * All three checks read the stored preference rather than a live instance, so they work when
     * the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio625041_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio625041_PlaylistManager.getStatus(context);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio625041_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the default used
     * when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.cymelin.moksaib.Audio625041.PlaylistManager.action.LOAD", null, context, Audio625041_PlaylistManager.class);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.cymelin.moksaib.Audio625041.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.cymelin.moksaib.Audio625041.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * commit writes synchronously, so a getStatus call right after a status change reads the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences("com.cymelin.moksaib.Audio625041.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell failures apart by the status extra, for example ERROR_LOADING versus
     * CANCELLED_LOADING; filename and id are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; all the broadcast helpers depend on it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when status is not SAVING, the loader exists, and it is running
        // or pending, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isRunning() && !this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.cymelin.moksaib.Audio625041.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, 24 hours.
            long maxAgeMillisecs = intent.getLongExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING and no playlist id.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading returns, because a CANCEL may have stopped the loader partway;
            // this wins even if a playlist came back.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so a receiver calling getCurrentPlaylist
                    // sees the new playlist.
                    Audio625041_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Reached when loadPlaylist returned null; the status it left, such as STALE or
            // NOT_FOUND, goes out in the extra so receivers can see why.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if ("com.cymelin.moksaib.Audio625041.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = Audio625041_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                String oldPlaylistId = currentPlaylist.id;
                // Each id defaults to 0, which is not a valid resource id, so getStringArray would
                // throw unless the caller supplies all four.
                int filesResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null one passes this test and later
                // fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A CANCEL that arrived before expansion began stops here, before any resources
                // are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the current one's id, name, description,
                        // author, owning screen, category and artwork.
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            // All four arrays are passed to addTracks together.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = currentPlaylist.description;
                            this.expander.author = currentPlaylist.author;
                            this.expander.className = currentPlaylist.className;
                            this.expander.category = currentPlaylist.category;
                            this.expander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // The builder can be cancelled from the main thread while addTracks or build runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the playlist as it was before expansion, before
                    // the static field is replaced.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.cymelin.moksaib.Audio625041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio625041_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its own
                    // broadcast, so after a save the final status is not EXPANDED.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendError(null, oldPlaylistId);
                return;
            }
            // There was no current playlist to expand.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.sendError(null, null);
            return;
        }
        if ("com.cymelin.moksaib.Audio625041.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME");
            // If there is no current playlist, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(Audio625041_PlaylistManager.getCurrentPlaylist(), filename);
            return;
        }
        "com.cymelin.moksaib.Audio625041.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null with
     * status set to STALE, NOT_FOUND or ERROR_LOADING. After a cancellation it returns null and
     * leaves status at LOADING, for onHandleIntent to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading, so a CANCEL or onDestroy during load can reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist retval = null;
        try {
            // Taken before the load, so age is measured from when the request started and time
            // spent reading does not count.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled()) {
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: a file modified 1000 ms before now with the 86400000 ms default gives
                // age 1000 and is FRESH. A lastModified later than now gives a negative age, which
                // is STALE unless the maximum is non-positive.
                long age = now - this.loader.lastModified;
                // a non-positive maximum age accepts a file of any age
                if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                    retval = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the load before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(retval);
                    return retval;
                }
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            return retval;
        }
        catch (FileNotFoundException ex) {
            retval = null;
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return retval;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only after an IOException other than a missing file.
        retval = null;
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        return retval;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty inputs end with ERROR_SAVING and an error broadcast, and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later CANCEL or onDestroy sees the saving loader;
        // onDestroy leaves it alone while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendPlaylistSaved(filename);
            return;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so CANCEL takes effect while
        // the worker is still busy. It sets the flags, then stopSelf ends the service and
        // onDestroy runs.
        if (intent != null && "com.cymelin.moksaib.Audio625041.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent still goes to super, so it is queued too; onHandleIntent gives it no
        // branch and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
