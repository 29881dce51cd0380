/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts plus a status name stored in private shared
 * preferences. onHandleIntent dispatches on the action: load parses a file with
 * Playlist.PlaylistLoader and checks its age, expand rebuilds the current playlist from
 * string-array resources with Playlist.PlaylistBuilder, and save writes the current playlist to a
 * file. The static currentPlaylist is shared with other classes through its getter and setter, and
 * is replaced after a successful load or expansion. Cancel requests take effect in onStartCommand
 * by flagging the live loader or builder.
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

public class Audio625044_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.cymelin.moksaib.Audio625044.PlaylistManager.";
    private static final String BROADCAST_PREFIX =
            "com.cymelin.moksaib.Audio625044.PlaylistManager.broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String EXTRA_PLAYLIST_ID =
            "com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "com.cymelin.moksaib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.cymelin.moksaib.PlaylistManager.extra.STATUS";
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
     * Static, so it outlives each service instance; load and expand replace it on success, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    //Used to communicate loading and expanding statuses to the UI:
    private static final String STATUS_PREFS =
            "com.cymelin.moksaib.Audio625044.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * These volatile fields are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread; volatile makes those writes visible across the two threads.
     * loader also holds the saver created in savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Only ever set to true, by a cancel request, and checked by the load and expand paths.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    public Audio625044_PlaylistManager() {
        super("Audio625044_PlaylistManager");
    }

    ///////////////////////
    //Static Helper Methods
    ///////////////////////

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * EXPANDING counts for both isLoading and isSaving.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus s = getStatus(c);
        return PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s;
    }

    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus s = getStatus(c);
        return PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s;
    }

    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == getStatus(c);
    }

    /**
     * Creates a load intent with a max age of 0, which skips the freshness
     * test and always loads the file if it's present.
     *
     * @param filename name of the playlist file to load
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c,
                Audio625044_PlaylistManager.class);

        //Extras
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, 0L);

        return i;
    }

    /**
     * Reads the last status saved to the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        // UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if the
        // stored string is not a PlaylistStatus name.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        // Same file and key that saveStatusPref writes, so any component of the app can poll the
        // worker's progress with a Context.
        SharedPreferences p = c.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(KEY_STATUS)) {
                s = PlaylistStatus.valueOf(p.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return s;
    }

    ///////////////////////////////////
    //IntentService Overrides And Caller
    ///////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation has to happen here: IntentService queues intents and handles them one at a
        // time, so a CANCEL reaching onHandleIntent would only run after the current load or
        // expand had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader
                        .LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // The intent is still passed to super below, so it is queued and reaches
                // onHandleIntent, which ignores it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel loader or expander if active
        if (PlaylistStatus.SAVING != status) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day. Intents from createLoadIntent always carry 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 *
                        60 * 60 * 1000);

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist p = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns. A cancel flag on the service, the loader or
                // the builder reports CANCELLED_LOADING even if a playlist was parsed, and
                // currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // status tells NOT_FOUND, STALE and ERROR_LOADING apart. It stays LOADING if the
                // loader was cancelled without throwing.
                if (p == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = p;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                // Snapshot taken once; the rest of the expansion uses origList, not the static
                // field.
                final Playlist origList = currentPlaylist;
                String origListId = "";
                int saveId = 0; //1 saves the expanded playlist afterwards
                String extraFile = null;

                if (null == origList) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra
                        (EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra
                        (EXTRA_TRACK_TYPES_RES_ID, 0);
                extraFile = intent.getStringExtra(EXTRA_FILENAME);

                origListId = origList.id;

                // The save flag is read only when extraFile is not empty; savePlaylist checks
                // again for a null or empty name.
                if (!"".equals(extraFile)) {
                    saveId = intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING,
                                    false) ? 1 : 0;
                }

                // A cancel that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, origList.id);
                    return;
                } else if (origList != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before building starts, so onStartCommand and
                        // onDestroy can cancel it while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(origList
                                .id, origList.name);
                        if (expander != null) {
                            final String[] filesToScan = res
                                    .getStringArray
                                            (filesResId);
                            final String[] titles = res
                                    .getStringArray
                                            (titlesResId);
                            final String[] descrs
                                    = res.getStringArray
                                    (descrsResId);
                            final String[] types
                                    = res.getStringArray
                                    (typesResId);

                            // The expanded playlist keeps the original id, name and metadata; its
                            // tracks come from the four resource arrays.
                            Playlist.PlaylistBuilder b = expander;
                            b.description = origList.description;
                            b.category = origList.category;
                            b.author = origList.author;
                            b.className = origList.className;
                            b.artwork = origList.artwork;

                            p = b.addTracks(filesToScan, titles, descrs, types).build();
                        }
                    }
                }

                // A cancelled builder is reported as CANCELLED_EXPANDING even if build returned a
                // playlist, and currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, origListId);
                    return;
                }

                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the original playlist, before currentPlaylist is
                    // replaced with the expanded one.
                    AudioService.onPlaylistExpanded(origList);

                    if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,p.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the EXPANDED broadcast; savePlaylist then moves the status to
                    // SAVING and on to SAVED or ERROR_SAVING, overwriting EXPANDED.
                    if (1 == saveId) {
                        savePlaylist(p, extraFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, origListId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    ////////
    //Loader
    ////////

    /**
     * Parses the playlist file and returns a Playlist object.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        // Returns a playlist only when the file loads and is fresh enough. Every other outcome
        // returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or
        // LOADING after a cancel.
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return p;

        try {
            final long loadStartMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load sets no status here and returns null; a failed one sets
            // ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Age is measured from when loading started. With the one-day default of
                // 86,400,000 ms, a file modified 90,000,000 ms before that gives fileAge > maxAge
                // and is STALE; a negative age, a modification time in the future, is also STALE
                // unless maxAge is 0 or less.
                long fileAge = loadStartMillisecs - loader.lastModified;
                if (maxAgeMillisecs <= 0 || !((fileAge < 0) || (fileAge >
                        maxAgeMillisecs))) {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about a load only when the playlist is accepted as
                    // fresh.
                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }


    ///////
    //Saver
    ///////

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field; onDestroy recognises the SAVING status and leaves this
            // saver running.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for invalid input and when save throws; a successful save returns before this
        // point.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //////////////////////
    //Internal Communication
    //////////////////////

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Keeps the in-memory copy and the preference in step, so broadcasts and getStatus report
        // the same value.
        saveStatusPref(KEY_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows is sent.
                e.commit();
            }
        }
    }

    /**
     * Copies the current status into the broadcast, so callers set the failure status first; every
     * call in this class follows setStatus. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String itemsId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (itemsId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, itemsId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

}
