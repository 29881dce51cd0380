/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one queued
 * intent at a time, and reports outcomes to local broadcast receivers. Progress is kept as a
 * PlaylistStatus in a field and in private SharedPreferences, so the static is/read helpers can
 * query it from other components without binding. The static shared playlist carries data between
 * requests: a successful LOAD sets it, EXPAND rebuilds it with tracks from resource string arrays
 * and replaces it, and SAVE writes it to a file. A CANCEL intent is acted on in onStartCommand on
 * the main thread, setting a flag and cancelling the current loader or builder, which
 * onHandleIntent checks before it reports success.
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

public class Audio625047_PlaylistManager extends IntentService {
	/**
	 * Process-wide hand-off between requests. It is replaced only after a successful load or
	 * expansion, so a failed or cancelled request leaves the previous playlist in place.
	 */
	static private Playlist						sharedPlaylist	= null;

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
	 * clears it, so once set, every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean					cancelled;
	/**
	 * Holds whichever loader was created last, for loading or for saving, so onStartCommand and
	 * onDestroy can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistBuilder	expander;
	private volatile PlaylistStatus					status			= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager				broadcaster;

	public Audio625047_PlaylistManager() {
		super("Audio625047_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.cymelin.moksaib.Audio625047.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot; writeStatus builds
		// the same name, and both must match or readers never see the written status.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			rv = PlaylistStatus.valueOf(status);
		}
		return rv;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent rv = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio625047_PlaylistManager.class);
		rv.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
		// 86400000 * 0 evaluates to 0, which loadPlaylist treats as no age limit, so a file loaded
		// through this intent is never reported STALE.
		rv.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L * 0);
		return rv;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is intercepted here because onHandleIntent only runs after the current request
		// ends; the intent is still passed to super and queued, where it does nothing.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is the one doing the save, so it is not marked
		// cancelled when the service is destroyed.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME");
				// Without the extra the limit defaults to 86400000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Success is reported only if neither the service flag nor the loader or
					// builder was cancelled during the load; otherwise the result is dropped and a
					// CANCELLED_LOADING error is sent.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart. A cancelled loader leaves it at LOADING.
							broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = sharedPlaylist;
				Playlist newPlaylist = null;

				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before building starts skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the old id and name, so the expanded playlist
							// replaces the old one under the same id.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								// An id extra left at its default 0 is not a valid resource id, so
								// getStringArray throws Resources.NotFoundException.
								String[] fileArr = resources.getStringArray(filesResId);
								String[] titleArr = resources.getStringArray(titlesResId);
								String[] descriptionArr = resources.getStringArray(descriptionsResId);
								String[] trackTypeArr = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.className = playlist.className;
								expander.category = playlist.category;
								newPlaylist = expander.addTracks(fileArr, titleArr, descriptionArr, trackTypeArr).build();
							}
						}
					}
					// Checked after build because a cancel can arrive while tracks are being
					// added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the shared reference is swapped, and it
						// receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever sharedPlaylist holds at this moment; savePlaylist sets SAVING
				// again and reports ERROR_SAVING if there is none yet.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, or finds the file stale or missing. A
	 * cancelled loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist rv = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// its age. With a limit of 86400000 and a file modified two hours earlier, the age
				// is 7200000 and it counts as FRESH; a modification time in the future gives a
				// negative age and counts as STALE.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAgeMillisecs = nowMillisecs - loader.lastModified;
					if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
						rv = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rv);
					} else {
						setStatus(PlaylistStatus.STALE);
						rv = null;
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rv;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a CANCEL during the save reaches this loader, while
		// onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored value in step; the field supplies the STATUS extra in
	 * broadcasts, and the stored value serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows, and a receiver calling readStatus sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to send the right STATUS
	 * extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
