/*
 * An activity that lists the tracks of one audio playlist and lets the user play, pause, skip,
 * shuffle, repeat, share, download or set tracks as sounds, while a seek bar, time labels and
 * play/pause buttons mirror the player. Playback runs in AudioService, reached both through a
 * bound reference and through intents sent with startService, and its state comes back as local
 * broadcasts read by AudioServiceReceiver. The playlist is either built in onCreate from resource
 * arrays or loaded and expanded by Audio625044_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into the shared playlist field, the adapter contents and the
 * service playlist. Receivers and the service binding live between onStart and onStop, while
 * shuffle and repeat modes persist in shared preferences.
 */
package com.cymelin.moksaib;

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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * An activity that plays audio podcast items
 */
public class Audio625044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Background pass that reconciles AudioCacheService entries with the files on disk and with
	 * what the service is playing. Its Boolean result says whether anything changed, so
	 * onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Owning activity; doInBackground and onPostExecute dereference it without a null check,
		 * so it must be set before execute.
		 */
		Audio625044 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Becomes true on any status change made below, so the list is redrawn only when an
			// entry actually moved.
			boolean cacheChanged = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// File existence checks below run only when this is true; off Wi-Fi exists stays
				// false, so cached entries are marked uncached and DOWNLOADED entries fall back to
				// NONE.
				boolean autoDownloadAllowed = NetworkState.isWifi();
				// Gates whether QUEUED items start downloading in this pass.
				boolean cacheAllowed = NetworkState.isAvailable();
				if (this.activity.service != null) {
					// The playing item is taken only when the service plays this same playlist;
					// otherwise AudioItem.empty() stands in, so no item of this list matches it.
					boolean isCurrentlyPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.service.getPlaylist());
					AudioItem currentlyPlayingItem = (isCurrentlyPlayingPlaylist) ? this.activity.service.getCurrentItem() : AudioItem.empty();
					int last = this.activity.playlist.size();
					for (int i = 0; i < last; ++i) {
						// Checking per item lets cancel(true) from onStop end the loop between
						// entries instead of after the whole list.
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentlyPlayingItem);
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A cached entry whose file cannot be confirmed on disk loses its
								// cached flag.
								if (cacheItem.cached) {
									boolean exists = false;
									if (autoDownloadAllowed) {
										if (this.activity.cacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String fullPath = this.activity.cacheService.getItemPath(filename);
												exists = new File(fullPath).exists();
											}
										}
									}
									if (!exists) {
										this.activity.cacheService.setItemCached(uri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (autoDownloadAllowed) {
										if (this.activity.cacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String fullPath = this.activity.cacheService.getItemPath(filename);
												exists = new File(fullPath).exists();
											}
										}
									}
									if (exists) {
										this.activity.cacheService.setItemCached(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading only with a network and only when
								// downloadable and not live; PLAYING or STREAMING marks left on
								// items that are not the service's current item are turned to
								// STOPPED.
								if (cacheAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											this.activity.cacheService.downloadFile(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentlyPlayingPlaylist || !isCurrentItem) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The service's current item gets its live status last, so it
							// overrides the STOPPED mark above: STREAMING or PLAYING while
							// playing, PAUSED while paused, and unchanged when stopped.
							if (isCurrentlyPlayingPlaylist && isCurrentItem) {
								if (this.activity.service.isPlaying()) {
									if (this.activity.service.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (this.activity.service.isPaused()) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file checks run; play states are left as
					// they are.
					int last = this.activity.playlist.size();
					for (int i = 0; i < last; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean exists = false;
									if (autoDownloadAllowed) {
										if (this.activity.cacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String fullPath = this.activity.cacheService.getItemPath(filename);
												exists = new File(fullPath).exists();
											}
										}
									}
									if (!exists) {
										this.activity.cacheService.setItemCached(uri, false);
										cacheChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (autoDownloadAllowed) {
											if (this.activity.cacheService != null) {
												String filename = cacheItem.fileName;
												if (filename != null && filename.length() > 0) {
													String fullPath = this.activity.cacheService.getItemPath(filename);
													exists = new File(fullPath).exists();
												}
											}
										}
										if (exists) {
											this.activity.cacheService.setItemCached(uri, true);
										} else {
											this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Autoboxed to Boolean here and unboxed again in onPostExecute.
			return cacheChanged;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread, so the adapter can be notified directly here.
			boolean cacheChanged = (Boolean) result;
			if (!isCancelled()) {
				if (cacheChanged) {
					if (this.activity.recycler != null) {
						RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; both sides
	 * must use the same constants.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String T2_DESCRIPTION = "TrackInfoDescription";
	private static final String T2_ALBUM = "TrackInfoAlbum";
	private static final String T2_ARTIST = "TrackInfoArtist";
	private static final String T2_YEAR = "TrackInfoYear";
	private static final String T2_SHOUTCAST = "TrackInfoShoutcast";
	private static final String T2_TITLE = "TrackInfoTitle";
	private static final String IS_PROGRESS_ANIMATION_ACTIVE = "StartProgressWhenActionReady";
	private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String T2_STATE = "ShowingTrackInfo";
	private static final String T2_DLG_SCROLL_Y = "TrackInfoScrollY";
	private static final String T2_PENDING_ITEM = "GettingTrackInfo";
	
	/**
	 * Passed to activityHelper.isReachable in isParentReachable.
	 */
	private static final String THEME = "material";
	/**
	 * Name given to every playlist this activity builds, both in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME_PREFIX = "Audio625044/playlist_1072808_841869_625044";
	private static final String PLAYLIST_FILENAME = "Audio625044_playlist.json";
	/**
	 * LIST_POSITION lives in getPreferences(0), while REPEAT_MODE and SHUFFLE_MODE live in the
	 * PREFS_NAME file.
	 */
	private static final String LIST_POSITION = "listIndex";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_NAME = "com.cymelin.moksaib.AudioActivity";
	private static final String ANALYTICS_EVENT_SUFFIX = "_event";
	private static final String ACTIVITY_PREFIX = "Audio";
	/**
	 * Once bound, the cache service switches to CACHE_FILENAME and then merges and deletes
	 * LEGACY_CACHE_FILENAME.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String LEGACY_CACHE_FILENAME = "Audio625044_cache.dat";
	/**
	 * Extras and broadcast actions exchanged with AudioService, SetRingtoneService and the
	 * playlist manager; the IntentFilters built in onStart must list the same action strings.
	 */
	private static final String NOW_PLAYING_TEXT = "com.cymelin.moksaib.extra.NOW_PLAYING_TEXT";
	private static final String SET_RINGTONE_DONE = "com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ERROR = "com.cymelin.moksaib.SetRingtoneService.ERROR";
	private static final String SET_RINGTONE_TYPE = "com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE";
	private static final String SET_RINGTONE_FOLDER = "com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER";
	private static final String SET_RINGTONE_ITEM = "com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM";
	private static final String ERROR_MESSAGE = "com.cymelin.moksaib.extra.ERROR_MESSAGE";
	private static final String SEEK_POSITION = "com.cymelin.moksaib.extra.SEEK_POSITION";
	private static final String PLAYLIST_ID = "com.cymelin.moksaib.extra.PLAYLIST_ID";
	private static final String PLAYER_STATE = "com.cymelin.moksaib.extra.STATE";
	private static final String PLAYER_TYPE = "com.cymelin.moksaib.extra.PLAYER_TYPE";
	private static final String TRACK_INDEX = "com.cymelin.moksaib.extra.TRACK_INDEX";
	private static final String NOW_PLAYING_CHANGED = "com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = "com.cymelin.moksaib.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.cymelin.moksaib.broadcast.TRACK_CHANGED";
	private static final String STATE_CHANGED = "com.cymelin.moksaib.broadcast.STATE_CHANGED";
	private static final String AUDIO_ERROR = "com.cymelin.moksaib.broadcast.ERROR";
	private static final String PLAYLIST_LOADED = "com.cymelin.moksaib.Audio625044.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	private static final String REFRESH_NOT_AVAILABLE = "com.cymelin.moksaib.Audio625044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.cymelin.moksaib.Audio625044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.cymelin.moksaib.Audio625044.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.cymelin.moksaib.Audio625044.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_FILE = "com.cymelin.moksaib.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_STATUS = "com.cymelin.moksaib.PlaylistManager.extra.STATUS";
	
	/**
	 * TRACK_INFO_DIALOG is the dialog id of the track info dialog and GETTING_TRACK_INFO that of
	 * the progress dialog. Dialog ids are separate from menu group ids, so
	 * GETTING_TRACK_INFO sharing 3 with CHANGE_ALARM_SOUND does not clash.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO = 3;
	/**
	 * SEEK_TIME, which is 0, is used as the service's startIndex and as the reset scroll offset of
	 * the track info dialog.
	 */
	private static final int SEEK_TIME = 0;
	/**
	 * Menu group ids for the row context menu; onContextItemSelected switches on the group id
	 * while the item id carries the playlist position. CHANGE_RINGTONE, CHANGE_NOTIFICATION_SOUND
	 * and CHANGE_ALARM_SOUND also serve as permission request codes.
	 */
	private static final int CHANGE_ALARM_SOUND = 3;
	private static final int CHANGE_RINGTONE = 1;
	private static final int CHANGE_NOTIFICATION_SOUND = 2;
	private static final int SHARE_ITEM = 4;
	private static final int PLAY_TRACK = 14;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int RESET_TRACK = 18;
	private static final int DELETE_FROM_CACHE = 19;
	private static final int DOWNLOAD_ITEM = 11;
	private static final int FOLLOW_LINK = 15;
	private static final int QUEUE_DOWNLOAD = 12;
	private static final int TRACK_INFO = 6;
	private static final int CANCEL_DOWNLOAD = 13;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private static final boolean isDetailActivity = false;

	private static boolean defaultOn = true;
	/**
	 * Shared by every instance of this activity; used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Registered in onStart for the ringtone service's done and error actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SET_RINGTONE_DONE.equals(action)) {
			} else if (SET_RINGTONE_ERROR.equals(action)) {
			}
		}
	}
	
	/**
	 * Applies playlist manager results on the UI thread: loaded or expanded playlists replace the
	 * activity's playlist, a refresh that cannot be served starts an expansion, and expansion
	 * errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateSeekBar = true;
			if (PLAYLIST_LOADED.equals(action)) {
				// Parsed as service == null || (service playlist non-null && not the same
				// playlist). For example a bound service with no playlist keeps updateSeekBar
				// true, while a service playing another playlist clears it, so that playlist is
				// not replaced below. A null service also clears it, which keeps the setPlaylist
				// call below from dereferencing null.
				if (Audio625044.this.service == null || Audio625044.this.service.getPlaylist() != null && !Audio625044.this.service.getPlaylist().isSameAs(Audio625044.this.playlist)) {
					updateSeekBar = false;
				}
				// Modes are read before the playlist is replaced, so the stored shuffle and repeat
				// settings carry over to the loaded playlist.
				Playlist.RepeatMode repeatMode = Audio625044.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio625044.this.getShuffleMode();
				Playlist playlist = Audio625044_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio625044.this.playlist = playlist;
					Audio625044.this.playlist.repeatMode = repeatMode;
					Audio625044.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist copies the service's current index and playback state
					// into the new playlist before the adapter shows it.
					Audio625044.this.syncServicePlaylist(Audio625044.this.playlist);
					Audio625044.this.refreshAdapter();
					Audio625044.this.updateShuffleIcon(Audio625044.this.getShuffleMode());
					Audio625044.this.updateRepeatIcon(Audio625044.this.getRepeatMode());
					// A loaded playlist is saved back at once; the expanded branch below skips
					// this because expandPlaylist already asks the manager to save after
					// expanding.
					Audio625044.this.savePlaylist();
					if (updateSeekBar) {
						Audio625044.this.service.setPlaylist(Audio625044.this.playlist);
						Audio625044.this.service.startIndex = Audio625044.SEEK_TIME;
					}
					Audio625044.this.updateSeekBar();
					if (Audio625044.this.service != null) {
						// A paused track on this playlist gets the blinking time label back after
						// the reload.
						if (Audio625044.this.isPlayingCurrentPlaylist()) {
							if (Audio625044.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (Audio625044.this.blinker != null) {
									Audio625044.this.blinker.start();
								}
							}
						}
					}
				}
			} else if (REFRESH_NOT_AVAILABLE.equals(action)) {
				// When the saved playlist cannot serve a refresh, a fresh expansion is started,
				// which also turns on the refresh spinner.
				Audio625044.this.expandPlaylist();
			} else if (PLAYLIST_EXPANDED.equals(action)) {
				if (Audio625044.this.service == null || Audio625044.this.service.getPlaylist() != null && !Audio625044.this.service.getPlaylist().isSameAs(Audio625044.this.playlist)) {
					updateSeekBar = false;
				}
				Playlist.RepeatMode repeatMode = Audio625044.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio625044.this.getShuffleMode();
				Playlist activePlaylist = Audio625044_PlaylistManager.getCurrentPlaylist();
				if (activePlaylist != null) {
					Audio625044.this.playlist = activePlaylist;
					Audio625044.this.playlist.repeatMode = repeatMode;
					Audio625044.this.playlist.shuffleMode = shuffleMode;
					Audio625044.this.syncServicePlaylist(Audio625044.this.playlist);
					Audio625044.this.refreshAdapter();
					Audio625044.this.updateShuffleIcon(Audio625044.this.getShuffleMode());
					Audio625044.this.updateRepeatIcon(Audio625044.this.getRepeatMode());
					if (updateSeekBar) {
						Audio625044.this.service.setPlaylist(Audio625044.this.playlist);
						Audio625044.this.service.startIndex = Audio625044.SEEK_TIME;
					}
				}
				// Runs even when no expanded playlist is available, so the spinner does not stay
				// on after this broadcast.
				Audio625044.this.stopProgressRefresh();
			} else if (PLAYLIST_SAVED.equals(action)) {
			} else if (PLAYLIST_ERROR.equals(action)) {
				String statusText = intent.getStringExtra(PLAYLIST_STATUS);
				if (statusText != null) {
					// valueOf throws for names that are not PlaylistStatus constants, so the
					// manager must send the enum name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							Audio625044.this.stopProgressRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates, but only while the service plays this
	 * activity's playlist; every other broadcast is dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio625044.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if (STATE_CHANGED.equals(action)) {
				String stateText = intent.getStringExtra(PLAYER_STATE);
				intent.getIntExtra(PLAYER_TYPE, 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the now-playing text, the pause button and a zeroed position
					// before playback starts.
					case Preparing:
						if (Audio625044.this.service != null) {
							String title = Audio625044.this.service.getNowPlayingText();
							Audio625044.this.setTrackTitle(title);
						}
						Audio625044.this.updatePlayPauseButtons(true);
						Audio625044.this.resetBlink();
						if (Audio625044.this.seekBar != null) {
							Audio625044.this.seekBar.setProgress(0);
						}
						Audio625044.this.setCurrentTime("0:00");
						break;
					// The seek bar may have been cleared in onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (Audio625044.this.seekBar == null) {
							Audio625044.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Audio625044.this.seekBar != null) {
							Audio625044.this.seekBar.setProgress(0);
						}
						Audio625044.this.setCurrentTime("0:00");
						Audio625044.this.updatePlayPauseButtons(false);
						Audio625044.this.resetBlink();
						if (Audio625044.this.statusText != null) {
							// Clears the title only if it is not already the no-track text, so
							// that text survives a stop.
							if (!Audio625044.this.statusText.equals(getString(R.string.no_track))) {
								Audio625044.this.setTrackTitle("");
							}
						}
						break;
					case Playing:
						Audio625044.this.updateSeekBar();
						Audio625044.this.updatePlayPauseButtons(true);
						Audio625044.this.resetBlink();
						break;
					case Paused:
						Audio625044.this.updatePlayPauseButtons(false);
						if (Audio625044.this.blinker != null) {
							Audio625044.this.blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows of the list.
				RecyclerView.Adapter adapter = Audio625044.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (POSITION_CHANGED.equals(action)) {
				if (Audio625044.this.seekBar != null) {
					// The position feeds both the seek bar, whose max updateSeekBar set from
					// service.getDuration, and the formatted time label.
					int position = intent.getIntExtra(SEEK_POSITION, 0);
					Audio625044.this.seekBar.setProgress(position);
					String positionText = TimeFormatter.format(position);
					Audio625044.this.setCurrentTime(positionText);
				}
			} else if (NOW_PLAYING_CHANGED.equals(action)) {
				String status = intent.getStringExtra(NOW_PLAYING_TEXT);
				// A non-empty now-playing text is blanked when the service is stopped and the
				// title shows a track; an empty or missing text becomes the no-track string.
				if (status != null && status.length() != 0) {
					if (Audio625044.this.service != null
							&& Audio625044.this.service.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio625044.this.statusText != null
							&& !Audio625044.this.statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				} else {
					status = getString(R.string.no_track);
				}
				Audio625044.this.setTrackTitle(status);
			} else if (TRACK_CHANGED.equals(action)) {
			} else if (AUDIO_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
				if (errorMessage != null) {
					Audio625044.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * The app label's string resource id. -1 means it has not been resolved yet; onCreate
	 * resolves it.
	 */
	int appLabelId = -1;
	/**
	 * Background colour from onToolbarSwatchReady, painted on the music controls.
	 */
	private int toolbarColor;
	/**
	 * Set together by ensureStoragePermission and requestWriteSettingsPermission: pendingIndex
	 * receives the request code (one of the CHANGE_ constants) and pendingPermissionType the
	 * playlist index; -1 in both means nothing is pending.
	 */
	private int pendingIndex = -1;
	private int pendingPermissionType = -1;
	/**
	 * Replaced in onStart with PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list shown by the adapter; it stays null until the playlist manager's first broadcast
	 * when the playlist is expandable.
	 */
	private Playlist playlist;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Tints for active and inactive controls; applyToolbarColors replaces both from the toolbar
	 * theme or swatch.
	 */
	private int colorOn = -536870913;
	private int colorOff = -536870913;
	/**
	 * serviceBound flips in the connection callbacks; bindRequested keeps onStart and playTrack
	 * from binding twice while a bind is in flight.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Visibility the blinker applies on its next run; toggled each time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that builds the activity, so runnables posted to it
	 * touch dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private AudioService service;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private int displayRotation = -1;
	/**
	 * Mirror of the title text, compared against the no-track string to decide whether service
	 * updates may overwrite it.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean resumed;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgress;
	private boolean needRefreshAction;
	/**
	 * Track info dialog state, saved in onSaveInstanceState so the dialog and its scroll offset
	 * survive recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Compared by isNewHtml; volatile, so a write on one thread is seen by reads on any other.
	 */
	volatile String lastHtml;
	/**
	 * Item whose track info is being fetched; non-null while the GETTING_TRACK_INFO dialog is
	 * pending.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	String trackInfoDescription;
	private AudioCacheApi cacheApi;
	private View trackInfoView;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheSyncTask cacheTask;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			// The binder carries a reference to the service; get() may yield null, hence the
			// checks below.
			Audio625044.this.service = (AudioService) ((ServiceBinder) obj).serviceReference.get();
			Audio625044.this.serviceBound = true;
			Audio625044.this.updateSeekBar();
			if (Audio625044.this.service != null) {
				if (Audio625044.this.isPlayingCurrentPlaylist()) {
					if (Audio625044.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio625044.this.blinker != null) {
							Audio625044.this.blinker.start();
						}
					}
				}
			}
			// If the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts the service's instance so both share one current index; an empty or
			// missing service playlist is replaced by the activity's own, without autoplay.
			if (Audio625044.this.playlist != null) {
				if (Audio625044.this.service != null) {
					Playlist playlist = Audio625044.this.service.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						if (Audio625044.this.playlist.isSameAs(playlist)) {
							Audio625044.this.playlist = playlist;
							Audio625044.this.service.startIndex = Audio625044.SEEK_TIME;
							Audio625044.this.service.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio625044.this.recycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					} else {
						Audio625044.this.service.setPlaylist(Audio625044.this.playlist);
						Audio625044.this.service.startIndex = Audio625044.SEEK_TIME;
						Audio625044.this.service.setAutoPlay(false);
					}
					// A pending autoplay runs once the service exists; AutoPlayTrack wins over
					// autoPlayPending, which starts track 0.
					if (Audio625044.this.autoPlayTrack >= 0) {
						Audio625044.this.playTrack(Audio625044.this.autoPlayTrack);
						Audio625044.this.autoPlayTrack = -1;
						Audio625044.this.autoPlayPending = false;
					} else if (Audio625044.this.autoPlayPending) {
						Audio625044.this.playTrack(0);
						Audio625044.this.autoPlayPending = false;
					}
				}
			}
			Audio625044.this.updateShuffleIcon(Audio625044.this.getShuffleMode());
			Audio625044.this.updateRepeatIcon(Audio625044.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// service is left set and only the flag changes, so onStop will not unbind again.
			Audio625044.this.serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			// setCurrentFile runs before mergeAndDeleteFile, so the legacy file is merged while
			// CACHE_FILENAME is the current file.
			Audio625044.this.cacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
			Audio625044.this.cacheBound = true;
			Audio625044.this.cacheService.setCurrentFile(CACHE_FILENAME);
			Audio625044.this.cacheService.mergeAndDeleteFile(LEGACY_CACHE_FILENAME);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio625044.this.cacheBound = false;
			Audio625044.this.cacheApi = null;
		}
	};

	/**
	 * Blinks the current-time label for a paused track; each run flips its visibility.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (Audio625044.this.currentTimeView != null) {
				if (Audio625044.this.blinkVisible) {
					Audio625044.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio625044.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio625044.this.blinkVisible = !Audio625044.this.blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label once, then re-posts itself every 1000 ms for as long as
	 * service.isPlaying() holds, so it stops by itself once playback ends or pauses.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Audio625044.this.service != null) {
				if (Audio625044.this.seekBar != null) {
					int position = Audio625044.this.service.getPosition();
					String text;
					// -1 from getPosition means no position; the label then shows 0:00.
					if (position != -1) {
						Audio625044.this.seekBar.setProgress(position);
						text = TimeFormatter.format(position);
						Audio625044.this.setCurrentTime(text);
					} else {
						Audio625044.this.seekBar.setProgress(position);
						text = "0:00";
						Audio625044.this.setCurrentTime(text);
					}
					if (Audio625044.this.service.isPlaying()) {
						Audio625044.this.seekBar.postDelayed(Audio625044.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title "Song", album "A", artist "B" and no shoutcast give
	 * "Song (A, B)". If the item isShareableUrl, a space and the uri are appended. Without a title, the
	 * uri alone is used, or "" if that is null. The result, even for a null item, always goes
	 * through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				description = title;
				String uri = item.uri;
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasArtist || hasShoutcast) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasShoutcast) {
							description += ", " + shoutcast;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasShoutcast) {
							description += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						description += shoutcast;
					}
					description += ")";
				}
				if (item.isShareableUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += uri;
				}
			} else {
				description = item.uri;
				if (description == null) {
					description = "";
				}
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Requests storage permission before setting a sound. When already granted, setRingtone runs
	 * at once; otherwise the answer comes back in onRequestPermissionsResult, where requestCode
	 * picks the ringtone type and pendingPermissionType supplies the index. Example: requestCode
	 * CHANGE_ALARM_SOUND with index 4 sets track 4 as the alarm sound.
	 */
	private void ensureStoragePermission(int requestCode, int index) {
		this.pendingIndex = requestCode;
		this.pendingPermissionType = index;
		boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
		if (!hasStoragePermission) {
			// With a rationale to show, the request is made only after the user taps OK; cancel or
			// the negative button clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// pending index will be fulfilled in permission onResult
								ActivityCompat.requestPermissions(Audio625044.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio625044.this.pendingIndex);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio625044.this.pendingIndex = -1;
								Audio625044.this.pendingPermissionType = -1;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio625044.this.pendingIndex = -1;
						Audio625044.this.pendingPermissionType = -1;
					}
				};
				showPermissionDialog(message, okListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case CHANGE_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CHANGE_NOTIFICATION_SOUND:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CHANGE_ALARM_SOUND:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending pair is cleared here because no permission callback will arrive for this
			// request.
			this.pendingIndex = -1;
			this.pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the manager answers with
	 * PLAYLIST_LOADED or REFRESH_NOT_AVAILABLE broadcasts. onCreate passes 24 hours normally and 0
	 * when restoring track info state, and onRestart passes 24 hours.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.cymelin.moksaib.Audio625044.PlaylistManager.action.LOAD", null, this, Audio625044_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILE, PLAYLIST_FILENAME);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcast;
		// Only a stream lookup's result carries stream info; null, the shared empty instance and a
		// file result do not.
		if (trackInfo != null && trackInfo.isStream()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" with song title "News" gives "Radio", two line
			// separators and "News"; an empty song title leaves just "Radio".
			this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so onPrepareDialog hides those rows for
		// results set here.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called by the metadata task listeners with the result. The pending fields are cleared at
	 * once, so a later cancel of the progress dialog finds no task; the dialog switch is posted
	 * through handler so it runs on the handler's thread.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		currentTask = null;
		pendingItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			final AudioItem nullItem = item;
			final TrackInfo2 nullInfo = trackInfo;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Audio625044.this.removeDialog(GETTING_TRACK_INFO);
					Audio625044.this.setTrackInfo(nullItem, nullInfo);
					Audio625044.this.trackInfoScrollY = SEEK_TIME;
					Audio625044.this.showingTrackInfo = true;
					Audio625044.this.showDialog(TRACK_INFO_DIALOG);
					Audio625044.this.isNewHtml(nullItem.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it colorOn; SEQUENTIAL and any other mode reset
	 * the drawable and tint it colorOff.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.colorOff;
					break;
				case SHUFFLE:
					color = this.colorOn;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.colorOff;
					shuffle.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then updates the
	 * icon, persists the mode name and optionally toasts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.service != null) {
			servicePlaylist = this.service.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service's playlist already has this playlist's order it is not shuffled
				// again, so both stay in the same order; with no activity playlist it is always
				// shuffled.
				boolean needsShuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode right after sees the new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable;
	 * active modes end tinted colorOn, others colorOff.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.colorOff;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.colorOn;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = this.colorOn;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.colorOff;
					repeat.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service, playlist, icon, preference, toast. The service
	 * takes the mode through setRepeatMode rather than through its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.service != null) {
			this.service.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * okListener is used for both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service plays this activity's playlist; any other
		// playlist shows the play button.
		playing = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Example: with lastHtml null, any non-null uri counts as new; a null argument never does.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastHtml);
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package; onActivityResult then continues to ensureStoragePermission with the stored
	 * pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingIndex = requestCode;
		this.pendingPermissionType = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cymelin.moksaib"));
						Audio625044.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio625044.this.pendingIndex = -1;
						Audio625044.this.pendingPermissionType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Audio625044.this.pendingIndex = -1;
				Audio625044.this.pendingPermissionType = -1;
			}
		};
		showPermissionDialog(message, okListener, onCancelListener);
	}

	/**
	 * Brings the current playlist to the service, keeping the service's track
	 * position when the service already plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Example: the service plays its playlist at index 2 and holds track T there, so a
		// reloaded same playlist gets index 2. If index 2 no longer holds T, T is looked up in the
		// new playlist by item and then by uri; an index not valid in the new playlist leaves its
		// own index unchanged.
		if (this.service != null && playlist != null) {
			Playlist servicePlaylist = this.service.getPlaylist();
			if (servicePlaylist != null) {
				// isEqualTo is checked against the activity's field, so callers pass
				// this.playlist.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						// A different playlist in the service is left untouched and the service
						// keeps playing it.
						return;
					}
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playlistIndex), this.service.getCurrentItem())) {
						AudioItem serviceCurrent = this.service.getCurrentItem();
						if (serviceCurrent != null) {
							playlistIndex = playlist.indexOf(serviceCurrent);
							if (playlistIndex == -1) {
								playlistIndex = playlist.indexOfUri(serviceCurrent.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					if (playlist.isValidIndex(playlistIndex)) {
						playlist.setCurrentIndex(playlistIndex);
					}
				}
				// The service's playback state is copied onto the playlist whenever the service
				// has a playlist.
				playlist.playbackState = this.service.getPlaybackState();
			}
			this.service.setPlaylist(playlist);
			this.service.startIndex = SEEK_TIME;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid mode changes replace the message instead of queueing
			// toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * toolbarColor -1 means derive colorOn from the toolbar theme's text colour; any other value
	 * is used as colorOn directly. colorOff is the theme's secondary colour for colorOn, or
	 * colorOn itself when the theme attribute resolves to 0.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.colorOn = toolbarColor;
			}
		} else {
			this.colorOn = toolbarColor;
		}
		this.colorOff = this.colorOn;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.colorOff = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.colorOn);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.colorOn, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.colorOn, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.colorOn);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.colorOn);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.colorOn, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.colorOn, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.colorOff, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.colorOff, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.colorOn);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item and,
	 * for ringtones, a phone radio; the first failure shows a long toast and returns. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeString = getSetTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeString);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(SET_RINGTONE_ITEM, item);
						intent.putExtra(SET_RINGTONE_FOLDER, this.playlist.folder);
						intent.putExtra(SET_RINGTONE_TYPE, type);
						startService(intent);
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getSetTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeString);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Plays one row: marks it current, hands the playlist to the service and sends the play action
	 * with the index. Nothing is sent when the adapter has no item at index or the service
	 * reference is null.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (this.service != null) {
				this.service.setPlaylist(this.playlist);
				this.service.startIndex = SEEK_TIME;
				this.service.setAutoPlay(false);
				Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
				intent.putExtra(TRACK_INDEX, index);
				startService(intent);
				// Forces setTrackTitle to look the title view up again.
				this.titleView = null;
				// When unbound, the same play intent is used for binding; onServiceConnected then
				// calls updateSeekBar.
				if (this.serviceBound) {
					updateSeekBar();
				} else {
					this.bindRequested = true;
					bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Example: "Audio" lowercased plus "_event" gives "audio_event"; toLowerCase uses the default
	 * locale.
	 */
	private static String getAnalyticsEventName() {
		String returnValue = ACTIVITY_PREFIX.toLowerCase();
		returnValue += ANALYTICS_EVENT_SUFFIX;
		return returnValue;
	}

	/**
	 * Maps the three RingtoneManager types to display names; other values throw
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSetTypeName(int type) {
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	/**
	 * statusText is stored even when the view is missing, so later checks still see the latest
	 * title.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save the result. A new playlist with this activity's name, source, modes and class name is
	 * registered as the manager's current playlist before the request is sent; the spinner started
	 * here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cymelin.moksaib.Audio625044.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio625044_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME_PREFIX;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio625044_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625044_track_files);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625044_track_titles);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625044_track_descriptions);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625044_track_types);
		intent.putExtra(PLAYLIST_FILE, PLAYLIST_FILENAME);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgressRefresh();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
	 * position, then runs any pending autoplay.
	 */
	private void refreshAdapter() {
		if (this.recycler == null) {
			return;
		}
		if (this.recycler.getAdapter() == null) {
			this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio625044));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();
		if (this.playlist != null && this.service != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isSame = this.playlist.isSameAs(this.service.getPlaylist());
				// Parsed as stopped || (paused && different playlist), so autoplay interrupts
				// neither playback nor a pause of this same playlist. Example: with the service
				// paused on this playlist nothing plays, but autoPlayTrack is still cleared.
				if (this.service.isStopped() || this.service.isPaused() && !isSame) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// With nothing pending the method returns early; the autoplay fields are cleared
				// only when a playlist and a service are both present.
				if (!this.autoPlayPending) {
					return;
				}
				boolean isSame = this.playlist.isSameAs(this.service.getPlaylist());
				if (this.service.isStopped() || this.service.isPaused() && !isSame) {
					playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode yields null only when getPrefs does, otherwise the stored name or OFF; the
	 * fallbacks then try the playlist, the service and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.service != null) {
				repeatMode = this.service.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.service != null) {
				shuffleMode = this.service.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf needs a stored enum name; setRepeatMode stores repeatMode.name().
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		// getPreferences(0) is this activity's own file, separate from PREFS_NAME; position is 0
		// when nothing was saved.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int position = prefs.getInt(LIST_POSITION, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, so 0 is saved instead.
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION, position);
					if (this.playlist != null) {
						// The playlist's playback state and current index are recorded alongside
						// the list position.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with both a service and a playlist, and only when the service's playlist isSameAs
	 * this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean returnValue = false;
		if (this.service != null && this.playlist != null) {
			Playlist activePlaylist = this.service.getPlaylist();
			returnValue = this.playlist.isSameAs(activePlaylist);
		}
		return returnValue;
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings grant, so the answer is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules out
		// ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, the spinner view is set at once and nothing is pending; without
	 * it startProgress stays true until onCreateOptionsMenu.
	 */
	private void startProgressRefresh() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.action_refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		this.startProgress = pending;
	}

	private void stopProgressRefresh() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.startProgress = false;
	}

	/**
	 * Rebinds the seek bar to the service. With this playlist playing it sets max, title,
	 * position, total time and buttons, restarts progress polling while playing and installs the
	 * seek listener; otherwise it disables the bar and resets every label to the idle state.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.service != null && isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.service.hasTrack()) {
					this.seekBar.setMax(this.service.getDuration());
					// The title comes from the service when the view was cleared, nothing was
					// shown yet, or it shows the no-track text.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.service.getNowPlayingText());
					}
					int position = this.service.getPosition();
					String text;
					if (position != -1) {
						this.seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					int duration = this.service.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.service.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act; when another playlist is playing the label moves
						// but the service is not sought.
						if (fromUser && Audio625044.this.service != null) {
							if (Audio625044.this.isPlayingCurrentPlaylist()) {
								Audio625044.this.service.seekTo(progress);
							}
							Audio625044.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(this.service.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			// recycler is dereferenced here, so this path requires onCreate to have found it.
			RecyclerView.Adapter adapter = this.recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager reads the playlist from setCurrentPlaylist, so it is set before the SAVE intent
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cymelin.moksaib.Audio625044.PlaylistManager.action.SAVE", null, this,
				Audio625044_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILE, PLAYLIST_FILENAME);
		Audio625044_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Stops blinking and leaves the time label visible; does nothing until the view has been
	 * looked up.
	 */
	private void resetBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds the row menu: track info only for a real item, ringtone only with a phone radio, then
	 * notification, alarm and share as enabled. Each entry uses the action as group id and the row
	 * position as item id.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && isPhoneAvailable()) {
				menu.add(CHANGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(CHANGE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(CHANGE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio625044_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return isDetailActivity;
	}

	@Override
	protected boolean isParentReachable() {
		boolean returnValue = false;
		returnValue = activityHelper.isReachable(this, THEME);
		return returnValue;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: when the grant now holds, the stored request
		// continues to storage permission; otherwise the pending pair is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (this.pendingIndex != -1 && this.pendingPermissionType != -1) {
					ensureStoragePermission(this.pendingIndex, this.pendingPermissionType);
				}
			} else {
				this.pendingIndex = -1;
				this.pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int resourceId = v.getId();
			// Play hands the activity's playlist to the service and plays its current index, or 0
			// without a playlist.
			if (resourceId == R.id.play) {
				if (this.service != null) {
					this.service.setPlaylist(this.playlist);
					this.service.startIndex = SEEK_TIME;
					Intent startIntent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					startIntent.putExtra(TRACK_INDEX, trackIndex);
					startIntent.putExtra(PLAYER_TYPE, 0);
					startService(startIntent);
					{
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			} else if (resourceId == R.id.pause) {
				if (this.service != null) {
					Intent pauseIntent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
					startService(pauseIntent);
				}
			} else if (resourceId == R.id.stop) {
				if (this.service != null) {
					Intent stopIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
					startService(stopIntent);
				}
			} else if (resourceId == R.id.prev) {
				// prev and next go to the service only when it plays this playlist; otherwise they
				// just move the playlist's current index and redraw.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(this.service.getPrevAction(), null, this, this.service.getClass());
					startService(prevIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resourceId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(this.service.getNextAction(), null, this, this.service.getClass());
					startService(nextIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resourceId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any non-SEQUENTIAL mode turns shuffle
				// off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, message);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, message);
				}
			} else if (resourceId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String message;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateRowContextMenu. An id of -1 carries
		// no position and goes to super.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		int category = item.getGroupId();
		switch (category) {
			case TRACK_INFO:
				// pendingItem must be set before showDialog, because onPrepareDialog reads it to
				// start the metadata task.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.pendingItem = audioItem;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			case CHANGE_RINGTONE: {
				// Each sound action first needs the write-settings grant, then storage permission;
				// both steps carry the group id as request code and the position as index.
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(CHANGE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(CHANGE_RINGTONE, index);
					}
				}
				break;
			}
			case CHANGE_NOTIFICATION_SOUND: {
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(CHANGE_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(CHANGE_NOTIFICATION_SOUND, index);
					}
				}
				break;
			}
			case CHANGE_ALARM_SOUND: {
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(CHANGE_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(CHANGE_ALARM_SOUND, index);
					}
				}
				break;
			}
			case SHARE_ITEM: {
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							// describeItem always applies the listening_to format, so this
							// fallback to the app name applies only if that formatting yields an
							// empty string.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, this.appLabelId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			}
			case DOWNLOAD_ITEM: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Download and play: builds a PendingIntent that plays this index through
					// AudioService, carrying the playlist id, the manager's action prefix, the
					// title and a nested PendingIntent that reloads the playlist file. A bound
					// cache service starts the download directly; otherwise the cache service is
					// started with the DOWNLOAD action and autoplay on.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						String uriString = audioItem.uri;
						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId(). The system matches PendingIntents by intent and
						// request code while ignoring extras, so separate codes keep their extras
						// apart.
						int notificationId = NotificationIds.nextId();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent notificationIntent = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, this, AudioService.class);
						notificationIntent.putExtra(TRACK_INDEX, index);
						notificationIntent.putExtra(PLAYER_TYPE, 0);
						if (playlist != null) {
							notificationIntent.putExtra(PLAYLIST_ID, playlist.id);
						}
						notificationIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625044_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							notificationIntent.putExtra("com.cymelin.moksaib.extra.TITLE", title);
						}
						Intent loadIntent = Audio625044_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						notificationIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
						PendingIntent notifyIntent = PendingIntent.getService(this, notificationId, notificationIntent, 0);
						if (notifyIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.startDownload(uriString, false, true, notifyIntent);
							} else {
								Intent cacheIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", uriString);
								cacheIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", notifyIntent);
								startService(cacheIntent);
							}
							logEvent = true;
						} else {
							String message = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case QUEUE_DOWNLOAD: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Queue download: same checks as above but without autoplay, through the bound
					// cache service or a DOWNLOAD intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						String uriString = audioItem.uri;
						if (this.cacheService == null) {
							Intent cacheIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", uriString);
							cacheIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							this.cacheService.downloadFile(uriString);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD: {
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case PLAY_TRACK:
			case FOLLOW_LINK: {
				playTrack(index);
				logEvent = true;
				break;
			}
			case PAUSE_TRACK: {
				// Pause and stop act only on the row that is the current item of the playlist the
				// service is playing.
				if (this.service != null && this.playlist != null
						&& this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.service.startIndex = SEEK_TIME;
					this.service.setAutoPlay(false);
					Intent startIntent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
					startService(startIntent);
				}
				break;
			}
			case STOP_TRACK: {
				if (this.service != null && this.playlist != null
						&& this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.service.startIndex = SEEK_TIME;
					this.service.setAutoPlay(false);
					Intent startIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
					startService(startIntent);
				}
				break;
			}
			case RESET_TRACK: {
				if (this.service != null && this.playlist != null) {
					boolean changed = false;
					// For the playing row the service also seeks to 0; for any other row only the
					// cached size is reset, which needs the cache service.
					if (this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.service.startIndex = SEEK_TIME;
						this.service.setAutoPlay(false);
						this.service.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getItemUri(index), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getItemUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case DELETE_FROM_CACHE: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						String uriString = audioItem.uri;
						// Without a bound cache service the deletion goes through a DELETE intent
						// instead.
						if (this.cacheService == null) {
							Intent cacheIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", uriString);
							startService(cacheIntent);
						} else {
							this.cacheService.deleteItem(uriString);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// logEvent is set only by the download and play cases.
		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are found after super.onCreate, and the playlist and toolbar colours are set up
		// after the controls are inflated.
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio625044_activity_title);
		ViewStub controlLayout = (ViewStub) findViewById(R.id.music_controls);
		if (controlLayout != null) {
			controlLayout.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout rather than taking one
			// from the stub.
			controlLayout.setInflatedId(View.NO_ID);
			View inflated = controlLayout.inflate();
			if (inflated == null) {
				controlLayout.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton playButton = (ImageButton) findViewById(R.id.prev);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		playButton = (ImageButton) findViewById(R.id.next);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recycler = (RecyclerView) findViewById(R.id.recycler);
		// A fixed-size recycler with a LinearLayoutManager; layoutManager is also used to save and
		// restore the scroll position.
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		// Resolved once; used as the app name in share text fallbacks.
		if (this.appLabelId == -1) {
			this.appLabelId = ColorUtils.getAppNameRes(this);
		}
		boolean savedState = false;
		// A restored bundle brings back the track info fields, title text and refresh flags;
		// savedState becomes true when the dialog was showing or a fetch was pending.
		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBoolean(T2_STATE);
			this.showingTrackInfo = savedState;
			this.lastHtml = savedInstanceState.getString(LAST_BAD_HTML);
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable(T2_PENDING_ITEM);
			if (this.pendingItem != null) {
				savedState = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(T2_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(T2_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(T2_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(T2_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(T2_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(T2_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(T2_DLG_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgress = savedInstanceState.getBoolean(IS_PROGRESS_ANIMATION_ACTIVE);
			this.needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			final String AUTO_PLAY = "AutoPlayTrack";
			this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY, -1);
			final String FROM_NOTIFICATION = "fromNotification";
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		this.autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is loaded from file and
		// a fixed one is built from the resource arrays at once and shown.
		if (!Audio625044_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625044_track_types, R.array.Audio625044_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 0L;
				// True when the dialog was showing or a fetch was pending, so track info state is
				// being restored and maxAge stays 0.
				boolean wasLoading = showingTrackInfo || savedState;
				if (!wasLoading) {
					maxAge = 24 * 60 * 60 * 1000L; // 24 hours in milliseconds
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_NAME_PREFIX;
				builder = builder.addTracks(this, R.array.Audio625044_track_files,
						R.array.Audio625044_track_titles,
						R.array.Audio625044_track_descriptions,
						R.array.Audio625044_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				this.playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy; on a fresh start the expandable flags are computed here
			// because no bundle supplies them, and a running expansion gets its spinner.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625044_track_types, R.array.Audio625044_track_files);
			}
			if (Audio625044_PlaylistManager.isExpanding(this)) {
				startProgressRefresh();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adlayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors derive colours from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog returnValue = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Audio625044.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio625044.this.showingTrackInfo = false;
							}
						})
						.create();
				returnValue = dialog;
				break;
			case GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				returnValue = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running metadata task and clears the
				// pending item.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio625044.this.currentTask != null) {
							Audio625044.this.currentTask.cancel(true);
							Audio625044.this.currentTask = null;
							Audio625044.this.pendingItem = null;
							Audio625044.this.removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				returnValue = super.onCreateDialog(id);
				break;
		}
		return returnValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar when visible and removed otherwise; refresh stays only
		// when needRefreshAction is set.
		if (this.shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner requested before the menu existed.
			if (this.startProgress) {
				startProgressRefresh();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adlayout);
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished metadata fetch and drops the service and pending item references;
		// the blinker is stopped so it no longer touches the time label.
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingItem = null;
		this.service = null;
		this.blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Shows the no-current-track toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				saveListPosition();
				// Saves the scroll position before the expansion replaces the list.
				expandPlaylist();
				{
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
			}
			case R.id.share:
				String shareText = "";
				// The service title is shared only when it is non-empty and not the no-track text.
				// The uri is appended when the item isShareableUrl. Without a track, the playlist's
				// current item is described.
				if (this.service != null && this.service.hasTrack()) {
					String serviceTitle = this.service.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, serviceTitle);
					}
					AudioItem serviceItem = this.service.getCurrentItem();
					if (serviceItem != null) {
						if (serviceItem.isShareableUrl()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += serviceItem.uri;
						}
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = describeItem(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, this.appLabelId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			// Shuffle items leave handled false, so they are also passed to super.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Stop counts as handled even without a service.
			case R.id.stop:
				if (this.service != null) {
					Intent stopIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (handled) {
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved whenever the activity leaves the foreground, for
		// restoreListPosition.
		saveListPosition();
		this.resumed = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Fills the track info view from the trackInfo fields; each optional row's
				// heading, divider and text are shown only for a non-empty value, and an empty
				// title falls back to the no-title string.
				if (this.showingTrackInfo) {
					if (this.trackInfoView != null) {
						TextView text;
						TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							String trackTitle = null;
							if (this.trackInfoTitle != null) {
								if (this.trackInfoTitle.length() > 0) {
									trackTitle = this.trackInfoTitle;
								}
							}
							if (trackTitle == null) {
								trackTitle = getString(R.string.track_has_no_title);
							}
							title.setText(trackTitle);
						}
						View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
						final String trackInfoArtist = this.trackInfoArtist;
						text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
						View albumLine = this.trackInfoView.findViewById(R.id.album_line);
						String trackInfoAlbum = this.trackInfoAlbum;
						text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
						View yearLine = this.trackInfoView.findViewById(R.id.year_line);
						String trackInfoYear = this.trackInfoYear;
						text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
						String trackInfoShoutcast = this.trackInfoShoutcast;
						text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
						String trackInfoDescription = this.trackInfoDescription;
						text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);
								final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
								if (scrollview != null) {
									// The scroll restore is posted so it runs after the text has
									// been laid out; earlier the view may not be tall enough to
									// scroll.
									Runnable r = new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, Audio625044.this.trackInfoScrollY);
										}
									};
									scrollview.post(r);
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO: {
				// Starts the metadata task that fits the item: StreamMetadataTask for live streams
				// whose uri isNewHtml, AssetMetadataTask for assets and FileMetadataTask
				// otherwise, each listener calling showTrackInfo with the result. A live stream
				// whose uri is not new shows TrackInfo2.empty() at once.
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						boolean isNewHtml = isNewHtml(pendingItem.uri);
						if (isNewHtml) {
							this.pendingItem = pendingItem;
							TrackInfoTaskListener liveListener = new TrackInfoTaskListener() {
								@Override
								public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
									Audio625044.this.showTrackInfo(pendingItem, trackInfo);
								}
							};
							StreamMetadataTask task = new StreamMetadataTask(liveListener);
							this.currentTask = task;
							task.execute(new String[] { pendingItem.uri });
						} else {
							showTrackInfo(pendingItem, TrackInfo2.empty());
						}
					} else {
						this.pendingItem = pendingItem;
						TrackInfoTaskListener listener = new TrackInfoTaskListener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
								Audio625044.this.showTrackInfo(pendingItem, trackInfo);
							}
						};
						if (pendingItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							this.currentTask = assetTask;
							try {
								String assetPath = pendingItem.uri;
								// Example: folder "audio" and uri "intro.mp3" open
								// "audio/intro.mp3"; a null or empty folder opens the uri as is.
								String assetFolder = this.playlist != null ? this.playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								this.currentTask = null;
								this.pendingItem = null;
								if (handler != null) {
									final AudioItem oldItem = pendingItem;
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio625044.this.removeDialog(GETTING_TRACK_INFO);
											Audio625044.this.trackInfoAlbum = null;
											Audio625044.this.trackInfoArtist = null;
											Audio625044.this.trackInfoDescription = "";
											Audio625044.this.trackInfoShoutcast = "";
											Audio625044.this.trackInfoTitle = oldItem.title;
											Audio625044.this.trackInfoYear = null;
											Audio625044.this.trackInfoScrollY = SEEK_TIME;
											Audio625044.this.showingTrackInfo = true;
											Audio625044.this.showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							this.currentTask = fileTask;
							fileTask.execute(new String[] { pendingItem.uri });
						}
					}
				} else {
					// With no pending item the progress dialog is removed through the handler and
					// the fetch fields are cleared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio625044.this.removeDialog(GETTING_TRACK_INFO);
								Audio625044.this.currentTask = null;
								Audio625044.this.pendingItem = null;
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean returnValue = false;
		int checkedItem = -1;
		Playlist.ShuffleMode shuffleMode;
		// Checks the submenu entry that matches the current shuffle mode; anything but SEQUENTIAL
		// checks shuffle on.
		MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
		if (mainItem != null) {
			SubMenu subMenu = mainItem.getSubMenu();
			if (subMenu != null) {
				shuffleMode = getShuffleMode();
				checkedItem = R.id.shuffle_mode_on;
				switch (shuffleMode) {
					case SEQUENTIAL:
						checkedItem = R.id.shuffle_mode_off;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(checkedItem);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		Playlist.RepeatMode repeatMode;
		mainItem = menu.findItem(R.id.repeat_mode);
		if (mainItem != null) {
			SubMenu subMenu = mainItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				// OFF and any unlisted mode check repeat off.
				checkedItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						checkedItem = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedItem = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(checkedItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		returnValue = super.onPrepareOptionsMenu(menu);
		return returnValue;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is one of the CHANGE_ constants from ensureStoragePermission, and
		// pendingPermissionType holds the playlist index; a denial or an empty result sets
		// nothing.
		switch (requestCode) {
			case CHANGE_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case CHANGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case CHANGE_ALARM_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every result, granted or not.
		this.pendingIndex = -1;
		this.pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist, an EXPANDED status re-expands and a SAVED status
		// reloads with a 24-hour limit; other statuses leave the list alone.
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio625044_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.resumed = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity can restart the fetch in onPrepareDialog.
		if (this.pendingItem != null) {
			outState.putParcelable(T2_PENDING_ITEM, this.pendingItem);
		}
		outState.putString(LAST_BAD_HTML, this.lastHtml);
		outState.putBoolean(T2_STATE, this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows.
		if (this.showingTrackInfo) {
			View dlg = this.trackInfoView;
			if (dlg != null) {
				View scrollview = dlg.findViewById(R.id.scrollview);
				if (scrollview != null) {
					this.trackInfoScrollY = scrollview.getScrollY();
					outState.putInt(T2_DLG_SCROLL_Y, this.trackInfoScrollY);
				}
			}
		}
		outState.putString(T2_TITLE, this.trackInfoTitle);
		outState.putString(T2_ALBUM, this.trackInfoAlbum);
		outState.putString(T2_ARTIST, this.trackInfoArtist);
		outState.putString(T2_YEAR, this.trackInfoYear);
		outState.putString(T2_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(T2_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(IS_PROGRESS_ANIMATION_ACTIVE, this.startProgress);
		outState.putBoolean(NEEDS_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATUS_TEXT, this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds to AudioService at most once per start; serviceBound and bindRequested are reset
		// in onStop.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound) {
			if (!this.bindRequested) {
				this.bindRequested = true;
				Intent serviceIntent = new Intent("com.cymelin.moksaib.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra(PLAYER_TYPE, 0);
				bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Receivers are created and registered only if absent, so each is registered once per
		// start; onStop unregisters and nulls them.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(STATE_CHANGED);
			intentFilter.addAction(NOW_PLAYING_CHANGED);
			intentFilter.addAction(POSITION_CHANGED);
			intentFilter.addAction(TRACK_CHANGED);
			intentFilter.addAction(AUDIO_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(SET_RINGTONE_DONE);
			intentFilter.addAction(SET_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
			intentFilter.addAction(REFRESH_NOT_AVAILABLE);
			intentFilter.addAction(PLAYLIST_SAVED);
			intentFilter.addAction(PLAYLIST_EXPANDED);
			intentFilter.addAction(PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// Syncs the seek bar right away; if the service is not bound yet, onServiceConnected
		// repeats this.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (this.playlistExpandable && !Audio625044_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		this.titleView = null;
		this.seekBar = null;
		stopProgressRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// -1 means no background swatch; titleColor goes to applyToolbarColors, where -1 means use
		// the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that the base class inflates.
		super.setContentView(R.layout.audio_main);
	}
}
