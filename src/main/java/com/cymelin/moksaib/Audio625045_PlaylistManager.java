/*
 * Runs as an IntentService that handles load, expand and save requests one at a time on its worker
 * thread, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * field and also in private shared preferences, so the static isLoading, isSaving and getStatus
 * helpers can read it even when the service is not running. The static current playlist is passed
 * between requests: load and expand replace it, and expand and save read it. A cancel request is
 * acted on in onStartCommand on the main thread, which marks the active loader or builder as
 * cancelled; the worker checks this only after that call returns.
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
 * <p>Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.</p>
 */
public class Audio625045_PlaylistManager extends IntentService {

    /**
     * The name passed to super names the worker thread. The UNKNOWN status is set in memory only,
     * and the preferences are not written until the first setStatus.
     */
    public Audio625045_PlaylistManager() {
        super("Audio625045_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
	
    /**
     * Actions and broadcasts use this prefix, but extras use the separate EXTRA_PREFIX below, so
     * senders and receivers must use the constants rather than build the keys themselves.
     */
    private static final String PREFIX = "com.cymelin.moksaib.Audio625045.PlaylistManager.";
    /**
     * This preferences file holds only the STATUS key, written by saveStatus and read by
     * getStatus.
     */
    private static final String PREFERENCES = "com.cymelin.moksaib.Audio625045.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read values that
	 * the worker thread writes.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and read by the worker after each step. Once set, it stays true
	 * for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and can be read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	public static String getPrefix() {
		return PREFIX;
	}

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.cymelin.moksaib.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static boolean isLoading(ContextWrapper config) {
		PlaylistStatus status = getStatus(config);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can chain
		// into a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper config) {
		return getStatus(config) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper config) {
		PlaylistStatus status = getStatus(config);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value, so it reflects the last status written by any service instance.
	 * It returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper config) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = config.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audio625045_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts the
		// file whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
    /**
     * Stops any loading or expanding.
     */
    @Override
    public void onDestroy() {
		// A save in progress is left to finish, while any pending or running expansion is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

	/**
	 * Loads the playlist from the given file.
	 * 
	 * @return the playlist or null if it is stale or was not successfully loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status unchanged and returns null. A failed load
				// returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
			    	long age = now - loader.lastModified;
					// A negative age means the file's modification time is in the future. For
					// example, with a one-day limit of 86,400,000 ms and a file modified
					// 90,000,000 ms ago, the status becomes STALE, null is returned, and
					// AudioService is not notified.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told on the worker thread, before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				// Expected when the playlist was never saved
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Any read error other than a missing file is reported as ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * The field and the preferences are updated together. Because commit writes synchronously,
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastError(final String filename, final String id) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_ERROR);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error kind comes from the status field at send time, so each caller must call
		// setStatus first.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(notLoadedIntent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * An error is broadcast if the playlist is null or the file name is empty.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a cancel request arriving during the save sees
			// this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is written before the file name is checked, so observers see a status
	        	// change even for an invalid request.
	        	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default, 86,400,000 ms, applies only when the extra is missing.
				// createLoadIntent always sends 0, which turns the check off.
				long maxAgeMilliseconds = 1000 * 60 * 60 * 24; // One day
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						maxAgeMilliseconds); 
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		    		return;
		    	}
		    	
	    		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked only after loadPlaylist returns, and it takes priority
				// over a successfully loaded playlist.
				if (cancelled || loader != null && loader.isCancelled() || 
						expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load. A stale or
						// missing file leaves the previous one in place.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
		    		return;
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader was cancelled without throwing.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
		    		return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING makes both isLoading and isSaving return true until the expansion
				// finishes.
				setStatus(PlaylistStatus.EXPANDING);
		    	final Playlist playlist = currentPlaylist;
				if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    		return;
		    	}
		    	// The id is captured before expanding so that cancel and error broadcasts can name
		    	// the playlist.
		    	final String id = playlist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save runs only when the flag is true and the file name is not empty. A
				// missing file name passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveExpandedPlaylist = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expandedPlaylist;
				if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, id);
		    		return;
		    	} else {
					final Resources res = getResources();
					if (res != null) {
						// The builder starts from the current playlist's id and name, copies its
						// metadata below, and takes its tracks from the four resource arrays,
						// which are passed to addTracks in parallel.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							final String[] filesArray = res.getStringArray(filesResId);
							final String[] titlesArray = res.getStringArray(titlesResId);
							final String[] descriptionsArray = res.getStringArray(descriptionsResId);
							final String[] trackTypesArray = res.getStringArray(trackTypesResId);
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.className = playlist.className;
							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, 
									trackTypesArray).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
		    	}

				// expander.cancel may be called from the main thread while build runs, so
				// cancellation is checked after the build and takes priority over a built result.
				if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, id);
		    		return;
				} else if (expandedPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		AudioService.onPlaylistExpanded(playlist);
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, id);
		    		return;
				}
				
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers that
					// call getCurrentPlaylist get the expanded playlist.
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				if (saveExpandedPlaylist) {
					// The chained save runs on the same worker thread, moving the status from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
				return;
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Requests are handled in order, so a save queued after a load or expand saves the
	        	// playlist that request produced.
	        	final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	        	return;
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
	    }
	}
	
	/**
	 * Runs on the main thread when each start request arrives, before the intent is queued, so a
	 * cancel can reach the operation the worker is running now. The cancel intent is still passed
	 * to super and queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent is null if the service is restarted by the system
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
