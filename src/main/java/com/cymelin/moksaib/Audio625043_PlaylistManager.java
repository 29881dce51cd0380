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
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. Every status change is also written to SharedPreferences so other components can poll it
 * through readStatus. Results go out as local broadcasts, and the current playlist is kept in a
 * static field shared across the process.
 */
public class Audio625043_PlaylistManager extends IntentService{
	
	// broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// intent parameters
	private static final String EXTRA_FILENAME = "com.cymelin.moksaib.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.cymelin.moksaib.PlaylistManager.extra.STATUS";
	
	// shared preferences values
	private static final String PREFS_NAME = "com.cymelin.moksaib.Audio625043.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	// actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// loaded playlist
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Returns the prefix of the actions and broadcasts of this service
	 */
	public static String getActionPrefix() {
		return "com.cymelin.moksaib.Audio625043.PlaylistManager.";
	}

	public Audio625043_PlaylistManager() {
		super("Audio625043_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio625043_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Keeps the in-memory status and the persisted one in step; the in-memory value is what
	 * broadcasts put in EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(PREFS_STATUS, s);
	}
	
	private void putStatus(String prefsName, PlaylistStatus s) {
		
		// set preferences value	
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(prefsName, s.name());
				// commit writes synchronously, which is acceptable because setStatus is only
				// called from the worker thread.
				e.commit();
			}
		}
	}
	
	/**
	 * Loads playlist from the stored file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the playlist is stale, missing, unreadable, cancelled or failed; the
		// status set here tells most of these apart. A loader that is cancelled without throwing
		// sets no status, so LOADING remains.
		Playlist result = null;
		PlaylistStatus errorStatus;
		
		// create storage for loading playlist and parse it
		this.playlistStorage = new Playlist.PlaylistLoader();
		
		// check if storage defined
		if (this.playlistStorage == null) {
			return result;
		}
		
		try {
			// save current timestamp
			long timestampStart = System.currentTimeMillis();
			// read the stored file
			this.playlistStorage.load(this, filename);
			
			// can load if neither cancelled nor failed
			final boolean canLoadPlaylist = !playlistStorage.isCancelled() && !playlistStorage.isFailed();
			
			if (canLoadPlaylist) {
				// age of the stored playlist
				long playlistAge = timestampStart - playlistStorage.lastModified;
				// a positive max age rejects playlists that are too old or dated in the future
				if (maxAgeMillis > 0L && 
						(playlistAge < 0L || playlistAge > maxAgeMillis)) {
					// Example: with the one-day default of 86400000 ms, a playlist stamped
					// 90000000 ms before loading started is STALE. A stamp later than the start
					// gives a negative age and is STALE too.
					this.setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				// start loading ...
				result = this.playlistStorage.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores the playlist and
				// broadcasts it.
				AudioService.onPlaylistLoaded(result);
			} else if (playlistStorage.isFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only through an exception; the resulting status is carried by the NOT_LOADED
		// broadcast.
		this.setStatus(errorStatus);
		
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Only a successful
	 * save returns before the error broadcast; an IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// status used when saving fails
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		//  save playlist 
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// While SAVING, onDestroy leaves the storage running instead of cancelling it.
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces the storage of any earlier load, so a later ACTION_CANCEL targets this
			// save.
			this.playlistStorage = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistStorage == null) {
				return;
			}

			try {
				// save to local file
				this.playlistStorage.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
		        this.broadcastPlaylistSaved(filename);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		this.setStatus(errorStatus);
        this.broadcastError(filename, null);

	}
	
	/**
	 * Static, so it outlives this service instance; onHandleIntent overwrites it after each
	 * successful load or expand.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns current status stored in SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// The stored string must name a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException otherwise.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Returns whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Sends broadcast that an error occurred
     */
    private void broadcastError(String filename, String playlistId) {
        
        Intent intent = new Intent();
        intent.setAction(Audio625043_PlaylistManager.BROADCAST_ERROR);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status last set, which gives receivers the reason for the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(Audio625043_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(Audio625043_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends broadcast that playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        
        Intent intent = new Intent();
        intent.setAction(Audio625043_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio625043_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is allowed to finish; only a load is marked cancelled.
		if (status != PlaylistStatus.SAVING){
			if (this.playlistStorage != null && (this.playlistStorage.isRunning() || this.playlistStorage.isPending())) { 
				this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs intents one by one, and
            // a cancel queued behind a long load would arrive too late. The intent still goes to
            // super and is queued, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                // stop saving or loading from storage
                if (this.playlistStorage != null) {
                	this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // stop expanding
                if (this.playlistExpander != null) {
                	this.playlistExpander.cancel();
                }
                // stop the service
                this.stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // LOAD ends with exactly one broadcast: ERROR, NOT_LOADED or PLAYLIST_LOADED.
            if (ACTION_LOAD.equals(action)) {
            	// set status to loading
            	this.setStatus(PlaylistStatus.LOADING);
            	// get filename
            	String filename = intent.getStringExtra(Audio625043_PlaylistManager.EXTRA_FILENAME);
            	// get max age of file, one day by default
            	final long maxAgeMillis = intent.getLongExtra(Audio625043_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	// without a filename nothing can be loaded
        		if (filename == null || "".equals(filename)) {
        			// An empty filename counts as a load error, not as NOT_FOUND.
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        	        this.broadcastError(filename, null);
        	        return;
        		}
            	// get playlist from specified filename
            	Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            	
            	// check if cancelled
        		if (this.cancelRequested 
        				|| (this.playlistStorage != null && this.playlistStorage.isCancelled()) 
        				|| (this.playlistExpander != null && this.playlistExpander.isCancelled())){
        			// Checked after loading, so a playlist read before the cancel is discarded and
        			// loadedPlaylist keeps its old value.
        			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        	        this.broadcastError(filename, null);
        	        return;
            	}
        		
            	// if no playlist was loaded, send broadcast NOT_LOADED
            	if (playlist == null) {
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                    // was cancelled without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		// send broadcast that playlist was not loaded
            		localBroadcastManager.sendBroadcast(broadcastIntent);
            	// else send BROADCAST_PLAYLIST_LOADED
            	} else if (playlist!= null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // store loaded playlist to common data
            		loadedPlaylist = playlist;
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		// send broadcast that playlist was successfully loaded
            		localBroadcastManager.sendBroadcast(broadcastIntent);
            	}
    			return;
            } else if (ACTION_EXPAND.equals(action)) {
            	// set status to expanding
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// get last loaded playlist from common data 
            	Playlist currentPlaylist = loadedPlaylist;
            	// nothing to expand without a loaded playlist
            	if (currentPlaylist == null) {
            		// Expanding needs a playlist loaded earlier in this process.
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
            	String currentPlaylistId = currentPlaylist.id;
            	
            	// get parameters
            	final int filesResId = intent.getIntExtra(Audio625043_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(Audio625043_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            	final int descrResId = intent.getIntExtra(Audio625043_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int typesResId = intent.getIntExtra(Audio625043_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// An empty filename disables saving without an error; a null filename passes this
        		// check and then gets ERROR_SAVING from savePlaylist.
        		final boolean saveAfterExpanding = !"".equals(filename) && 
		        		intent.getBooleanExtra(Audio625043_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist expandedPlaylist = null;

            	// A cancel that arrived before building starts skips the expander and ends
            	// the EXPAND here.
            	if (this.cancelRequested) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError(null, currentPlaylist.id);
            		return;
            	} else if (currentPlaylist != null) {
        			// create expander from the resource arrays named in the intent
        			Resources resources = this.getResources();
        			if (resources != null) {
        				// The expanded playlist keeps the id, title and metadata of the current
        				// one.
        				this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
        				// check if expander defined 
        				if (this.playlistExpander != null) {
        					final String[] files = resources.getStringArray(filesResId);
        					final String[] titles = resources.getStringArray(titlesResId);
        					final String[] descr = resources.getStringArray(descrResId);
        					final String[] types = resources.getStringArray(typesResId);
    						this.playlistExpander.description = currentPlaylist.description;
    						this.playlistExpander.artwork = currentPlaylist.artwork;
    						this.playlistExpander.author = currentPlaylist.author;
    						this.playlistExpander.className = currentPlaylist.className;
    						this.playlistExpander.category = currentPlaylist.category;
        					// add the tracks to the expanded playlist
        					expandedPlaylist  = this.playlistExpander.
        							addTracks(
        									files,// file names
        									titles, // track titles
        									descr, // track descriptions
        									types	//track types
        							).build();
        					
        				}
        			} 
            	}
            	
            	// check if status is cancelled 
        		if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
        			return;
            	}
        		
        		// check if expanded playlist created
        		if (expandedPlaylist != null) {
        			this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before loadedPlaylist is replaced below.
					AudioService.onPlaylistExpanded(currentPlaylist);

        			if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store expanded playlist to common data
                		loadedPlaylist = expandedPlaylist;
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                		// send broadcast that playlist was successfully expanded
                		localBroadcastManager.sendBroadcast(broadcastIntent);
                	}
                	
        			// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
        			// SAVED or ERROR_SAVING, each with its own broadcast.
        			if (saveAfterExpanding) {
        				// expandedPlaylist is not null
        				this.savePlaylist(expandedPlaylist, filename);
        			}
        			
        		} else {
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, currentPlaylistId);
        		}
    			return;
            } else if (ACTION_SAVE.equals(action)) {
            	// set status to saving
            	this.setStatus(PlaylistStatus.SAVING);
            	// get last loaded playlist from common data 
            	Playlist currentPlaylist = loadedPlaylist;
            	// get filename
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// save playlist 
            	this.savePlaylist(currentPlaylist, filename);
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            	return;
            }
		}
	}

}
