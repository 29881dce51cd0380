/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. Results go out as local broadcasts, and a successful load or expand also updates a
 * static current playlist that other classes read through getCurrentPlaylist. Each status change
 * is stored in a volatile field and also written to shared preferences, so the static readStatus
 * helpers can query it from any context. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the running loader or expander, and the worker checks those flags after each
 * step. Expand and save both use the current playlist, so a load or setCurrentPlaylist must come
 * before them.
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

/**
 * Playlist manager service
 *
 * Loads, expands and saves playlists in background mode
 */
public class Audio625042_PlaylistManager extends IntentService
{
    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared with other classes and outlives any single service instance while
     * the process runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept equal to the value persisted by setStatus. broadcastError reads it for the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio625042_PlaylistManager()
    {
        // Name of the worker thread that IntentService uses to run onHandleIntent.
        super("Audio625042_PlaylistManager");
    }

    /**
     * Get current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, so every
        // broadcast below can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time. A cancel intent that reaches
        // this point has already been acted on in onStartCommand.
        Playlist playlist;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit is one day. createLoadIntent passes 0,
                // which turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FRESH_AGE_MILLISECS);
                // A null or empty name fails at once. When the name is null, the error broadcast
                // carries no FILENAME extra.
                if (((fileName == null) || ("".equals(fileName))))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. An expander that is
                    // still cancelled from an earlier expand also counts as cancelled here.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell an old file from a missing one.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = "";
                playlist = null;
                // A snapshot of the static field, so a setCurrentPlaylist call made during the
                // build does not change the template.
                Playlist templatePlaylist = currentPlaylist;
                boolean expandingError = true;
                String fileName = "";

                if (templatePlaylist != null)
                {
                    playlistId = templatePlaylist.id;
                    // Callers must supply all four array ids. 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes the !"".equals test. In that case savePlaylist rejects it
                    // later, and the result is ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Returns early, so the expandingError report below is skipped.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    }
                    else if (templatePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before building so that onStartCommand can
                            // cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = templatePlaylist.description;
                                expander.artwork = templatePlaylist.artwork;
                                expander.author = templatePlaylist.author;
                                expander.className = templatePlaylist.className;
                                expander.category = templatePlaylist.category;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expandingError stays true unless the build was cancelled or produced a
                    // playlist. For example, a null getResources result or a null build ends in
                    // ERROR_EXPANDING.
                    if ((null != expander) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expandingError = false;
                    }
                    else if (null != playlist)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the template, not the expanded playlist.
                        AudioService.onPlaylistExpanded(templatePlaylist);
                        expandingError = false;

                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the template as the current playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast. The status then moves from
                            // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    }

                    if (expandingError)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Error broadcasts for expansion carry the playlist id but no file name.
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. When it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist templatePlaylist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(templatePlaylist, fileName);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled. super still queues the cancel intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // When the service is destroyed, IntentService quits its looper, so intents still
                // queued behind the running one are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is in the middle of a save is not marked cancelled, so the save can
        // finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Persisting the status lets readStatus and the isX helpers see it without a reference to
        // this service.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        // The file name must match the one readStatus uses. commit writes synchronously, so the
        // status is stored before any broadcast that follows.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix() + "PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty name skips the save. Status then goes straight to
     * ERROR_SAVING, with no SAVING step first.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean error = true;
        boolean ok = false;

        if ((playlist != null) && ((fileName != null)) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so that onDestroy sees a running save, which it leaves
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            else
            {
                try
                {
                    loader.save(this, fileName);
                    ok = true;
                    error = false;
                }
                catch (IOException e)
                {
                    // ok stays false and error stays true, so the ERROR_SAVING branch below runs.
                    e.printStackTrace();
                }
            }
        }

        if (ok)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns the playlist only when the file loaded, was neither cancelled nor failed, and is
     * fresh enough. In every other case it returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // now is read before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.lastModified;
                    // With the default one-day limit, a file modified 2 hours ago has age 7200000
                    // and is FRESH, while one modified 25 hours ago has age 90000000 and is STALE.
                    // A negative age, meaning a timestamp in the future, also counts as stale
                    // unless maxAgeMillis is 0 or less.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, which is why every caller calls setStatus first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Read status
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        // Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if
        // the stored name is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(getActionPrefix() + "PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Is expanding?
     */
    static boolean isExpanding(ContextWrapper c)
    {
        // Reads the stored value, which still holds the last status set after the service has
        // stopped.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is loading or expanding?
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is saving or expanding?
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets callers provide the template for expand or save without loading a file.
        currentPlaylist = playlist;
    }

    /**
     * Start action for loading playlist
     */
    static Intent createLoadIntent(Context c, String fileName)
    {
        // The action string is built the same way as ACTION_LOAD. The max age of 0 turns off the
        // freshness check, so any readable file loads.
        Intent i = new Intent(Audio625042_PlaylistManager.getActionPrefix() + "PlaylistManager.action.LOAD",
                null, c, Audio625042_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The prefix is shared by the action names, the broadcast names and the preferences file name.
     * The extras use a separate fixed prefix.
     */
    public static String getActionPrefix() { return "com.cymelin.moksaib.Audio625042."; }

    private static final String ACTION_LOAD = getActionPrefix() + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.cymelin.moksaib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.cymelin.moksaib.PlaylistManager.extra.STATUS";

    // one day
    private static final long MAX_FRESH_AGE_MILLISECS = 86400000L;
}
