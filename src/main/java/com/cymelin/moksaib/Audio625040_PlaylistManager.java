/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a volatile field and also commits its name to shared preferences, so the static
 * isLoading, isBusy and isExpanding checks read the stored value rather than a live service. The
 * static currentPlaylist is shared across instances: a successful load or expand replaces it, and
 * ACTION_SAVE writes whatever it holds. Cancellation arrives through onStartCommand, which marks
 * the flag, loader and builder, and onHandleIntent checks them after loading or expanding returns.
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

public class Audio625040_PlaylistManager extends IntentService {

	/**
	 * These actions pick the branch in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead, and its onHandleIntent branch does nothing.
	 */
	static final String ACTION_LOAD = "com.cymelin.moksaib.Audio625040.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME = "com.cymelin.moksaib.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.cymelin.moksaib.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID";
	static final String ACTION_CANCEL = "com.cymelin.moksaib.Audio625040.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.cymelin.moksaib.Audio625040.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.cymelin.moksaib.Audio625040.PlaylistManager.action.EXPAND";
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.cymelin.moksaib.Audio625040.PlaylistManager.broadcast.ERROR";
	/**
	 * Preference key under which setStatus stores the PlaylistStatus name.
	 */
	static final String STATUS = "STATUS";
	static final String PREFERENCES_NAME = "com.cymelin.moksaib.Audio625040.PlaylistManager.";
	
	/**
	 * Static, so it outlives one service instance: IntentService stops once its queue drains, and
	 * the next request still sees the playlist set by the last load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Starts as UNKNOWN in every new instance whatever the stored value says; broadcastError and
	 * the not-loaded broadcast read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by ACTION_CANCEL and never reset, so any later load or expand handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * each holds the latest loader or builder, which may already have finished.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	

	public Audio625040_PlaylistManager() {
		super("Audio625040_PlaylistManager");
	}	

	/**
	 * The max age of 0 turns the age check in loadPlaylist off, so the stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio625040_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * young enough; otherwise returns null and the status says why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist ret = null;

		// Replacing store before loading lets onStartCommand and onDestroy mark this load
		// cancelled.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before load, so time spent reading does not count toward the age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load returns null without changing the status. A failed load returns
				// null with ERROR_LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					
					final long publishedAt = store.lastModified;
					final long ageMillis = now - publishedAt;
					
					// Example: maxAgeMillis 86,400,000 with lastModified 90,000,000 ms before now
					// gives STALE; a lastModified in the future makes ageMillis negative and also
					// STALE, unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						ret = store.getPlaylist(this);						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(ret);
					} else {
						// ret stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with status
						// STALE.
						this.setStatus(PlaylistStatus.STALE);						
					}
				} else if (store.isFailed()) {
					// A cancelled load matches neither branch and leaves LOADING in place;
					// onHandleIntent then sets CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				ret = null;
				// Caught before IOException, its superclass, so a missing file gets NOT_FOUND
				// instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				ret = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;		
	}
	
	/**
	 * Reflects the last setStatus of any instance, including one already destroyed, and gives
	 * UNKNOWN when nothing is stored; a stored name that is no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences pm = context.getSharedPreferences("com.cymelin.moksaib.Audio625040.PlaylistManager",
				Context.MODE_PRIVATE);
		ret = (pm != null && pm.contains(STATUS)) ? PlaylistStatus
				.valueOf(pm.getString(STATUS, PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;			

		return ret;
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	/**
	 * onHandleIntent also sets this after a successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
	 * IOException from save ends in ERROR_SAVING and BROADCAST_ERROR.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Stored before writing, so isBusy reports true while the save runs.
		this.setStatus(PlaylistStatus.SAVING);
		// A cancel from onStartCommand, which ignores status, also marks this saving loader;
		// onDestroy spares it while status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);	
			// Returning here keeps the failure lines below for the IOException path only.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		// Broadcast an Intent to indicate the saved playlist
		Intent intent = new Intent();
		intent.setAction(Audio625040_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);					
		intent.putExtra(Audio625040_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);	  	  	
	}
	
	/**
	 * The field serves this instance's broadcasts; the stored copy serves readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.persistStatus(STATUS, status);
	}
	
	/**
	 * commit writes synchronously, so a readStatus right after setStatus already sees the new
	 * value.
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		// We need to persist status to restore when the service restarts
		SharedPreferences pm = getSharedPreferences(
				"com.cymelin.moksaib.Audio625040.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first; filename and playlistId are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an Intent to indicate an error
		Intent intent = new Intent();
		intent.setAction(Audio625040_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);					
		intent.putExtra(Audio625040_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio625040_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio625040_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcaster.sendBroadcast(intent);	  	  			
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * LOADING or EXPANDING counts as loading, while isBusy counts SAVING or EXPANDING, so an
	 * expand is both and a plain load is only loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Made before any intent is handled, since every broadcast method uses it.
		this.broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// Attempt to cancel any loading if not saving
		if (this.status != PlaylistStatus.SAVING && store != null 
				&& (store.isPending() || store.isRunning())) {
			// Sets the state directly without touching cancelled, so the cancel shows only through
			// store.isCancelled.
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}	
		
		super.onDestroy();
	}
	
	/**
	 * Each branch sets its status before work starts, so the static checks report progress while
	 * it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename check, so an empty filename goes from LOADING straight
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 = 86,400,000 ms fits in int and applies only when
				// the extra is absent; createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// A cancel outranks the result: even a playlist loaded before it is dropped. A
					// cancelled builder left from an earlier expand in this instance also marks
					// this load cancelled.
					if (cancelled || (store != null && store.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);								
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast an Intent to indicate the loaded playlist
							Intent pi = new Intent();
							pi.setAction(Audio625040_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							pi.addCategory(Intent.CATEGORY_DEFAULT);					
							if (playlist != null) {
								// The current playlist is replaced before the broadcast, so
								// receivers can read it through getCurrentPlaylist.
								Audio625040_PlaylistManager.setCurrentPlaylist(playlist);
								pi.putExtra(Audio625040_PlaylistManager.EXTRA_FILENAME, filename);
								pi.putExtra(Audio625040_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(pi);	  	  		
							} 
						} else {
							// Broadcast an Intent to indicate the playlist was not loaded
							Intent pi = new Intent();
							// EXTRA_STATUS carries the reason, such as NOT_FOUND, STALE or
							// ERROR_LOADING.
							pi.setAction(Audio625040_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							pi.addCategory(Intent.CATEGORY_DEFAULT);					
							pi.putExtra(Audio625040_PlaylistManager.EXTRA_STATUS, this.status.name());
							if (filename != null) {
								pi.putExtra(Audio625040_PlaylistManager.EXTRA_FILENAME, filename);
							}
							broadcaster.sendBroadcast(pi);	  	  		
						}
					}
					return;
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// load expanded playlist, optionally save to disk and mark
				// as the current playlist, broadcasting an intent accordingly.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static current playlist; without one the result is
				// ERROR_EXPANDING and an error broadcast with no filename or id.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String expandedPlaylistId = playlist.id;
					// Absent extras give 0, which is no valid resource id for getStringArray in
					// expandPlaylist, so all four are needed.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded;
					// A cancel already seen stops the expansion before any arrays are read.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						expanded = this.expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
					}
					
					// A cancel during building discards the result even when build returned a
					// playlist.
					if (this.expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);								
						broadcastError(null, expandedPlaylistId);
						return;
					}
					
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the source playlist, before the current playlist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
											
						if (expanded != null) {									
							Intent pi = new Intent();
							pi.setAction(Audio625040_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							pi.addCategory(Intent.CATEGORY_DEFAULT);					
							// expandPlaylist keeps the source id, so EXTRA_PLAYLIST_ID equals the
							// id of the playlist being replaced.
							Audio625040_PlaylistManager.setCurrentPlaylist(expanded);
							pi.putExtra(Audio625040_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(pi);
						}

						// Runs after the expanded broadcast, moving status from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expanded, filename);							
						}									
					} else {
						// The error carries the source playlist id.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					return;
				}
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent runs; a null one gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread as each request arrives, before it is queued, so a cancel reaches
	 * the work in progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}		
		// The cancel intent is still queued by super.onStartCommand, and its onHandleIntent branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds a new playlist with the source id and name from four parallel string arrays read from
	 * resources, returning null when playlist or resources are null.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int expressionsResId,
			final int titlesResId, final int descriptionsResId,
			final int trackTypesResId) {		
		Playlist ret = null;
		
		if (playlist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				// expander is set before the arrays are read, so onStartCommand and onDestroy can
				// cancel this build.
				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
				if (expander != null) {
					String[] filesExpressions = resources.getStringArray(expressionsResId);
					String[] filesTitles = resources.getStringArray(titlesResId);
					String[] filesDescriptions = resources.getStringArray(descriptionsResId);
					String[] filesTrackTypes = resources.getStringArray(trackTypesResId);
					// Copies the identity fields, so the expanded playlist keeps the source's id,
					// description, artwork, author, owning screen and category.
					expander.description = playlist.description;
					expander.artwork = playlist.artwork;
					expander.author = playlist.author;
					expander.className = playlist.className;
					expander.category = playlist.category;
					// addTracks gets the arrays as read, so matching their lengths and order is
					// left to it.
					ret = expander.addTracks(filesExpressions, filesTitles, filesDescriptions, filesTrackTypes).build();
				}
			}
		}
		
		return ret;
	}

}
