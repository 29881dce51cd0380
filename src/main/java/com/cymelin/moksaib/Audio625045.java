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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity passes itself three times to PlaylistAdapter in refreshPlaylistView, so row clicks
 * arrive in onItemClick and row long-presses arrive in onCreateRowContextMenu. The
 * View.OnClickListener role is wired to the transport and mode buttons in onCreate.
 */
public class Audio625045 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//----------------------------------------------------------------------------------------------
	// Nested Types
	//----------------------------------------------------------------------------------------------

	//**********************************************************************************************
	// SetRingtoneReceiver
	//**********************************************************************************************
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for the ringtone service's set and error actions and unregistered
		 * again in onStop; both of those actions are matched here.
		 */
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//**********************************************************************************************
	// PlaylistManagerReceiver
	//**********************************************************************************************
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the five manager broadcasts registered in onStart. Only LOADED and EXPANDED
		 * replace the activity's playlist, and both read the new list from the manager's static
		 * current playlist rather than from the intent.
		 */
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares the
				// service's list with the list shown until now. It is true when the service has no
				// list or is playing the one shown here; a different list that the service is
				// playing is not replaced.
				final boolean syncing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Resolved before the swap so the loaded list takes the user's current modes. The
				// saved preferences win, and the fallback reads the old playlist field rather than
				// the modes stored in the file.
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				final Playlist loadedPlaylist = Audio625045_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current index and playback state into the loaded list
					// when it matches what the service plays, and hands the list to the service.
					syncPlaylistFromService(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// Writes the loaded list back to Audio625045_playlist.json through the
					// manager.
					savePlaylist();

					if (syncing) {
						audioService.setPlaylist(playlist);
						// Every hand-over of a playlist to the service in this class resets
						// startIndex to 0.
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// When this list is the service's list and is paused, the blinker starts
					// toggling the elapsed-time view. A paused track therefore shows a flashing
					// time straight after a reload.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource arrays
				// through an EXPAND request, which later comes back here as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED, but without savePlaylist or the UI and blink refresh. The
				// expand request already sets SAVE_AFTER_EXPANDING, so the manager saves the
				// result itself.
				final boolean syncing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				final Playlist loadedPlaylist = Audio625045_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistFromService(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (syncing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a list arrived, ending the refresh spinner that
				// expandPlaylist started.
				hideRefreshAction();
			} else if ("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");

				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the status extra
					// does not name a constant of that enum.
					final PlaylistStatus error = PlaylistStatus.valueOf(status);

					switch (error) {
						// Only an expand failure clears the spinner. Other errors leave the UI as
						// it is.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	//**********************************************************************************************
	// AudioServiceReceiver
	//**********************************************************************************************
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every service broadcast is ignored unless the service's playlist is the one shown here,
		 * so playback started from another list does not move this activity's seek bar or title.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action)) {
				final String stateValue = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
				intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; an unknown name makes
				// valueOf throw, and so does a missing extra.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch (state) {
					// A new track is starting. The title is taken from the service, the pause
					// button shows, any blinking stops, and position and time are reset to zero
					// before the first POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// The play button returns and the elapsed-time view starts blinking until the
					// next Preparing, Playing or Stopped state.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					// Clears the title unless it already shows the no_track placeholder;
					// statusText holds whatever setTrackTitle last set.
					case Stopped:
						resetSeekBarUi();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(com.cymelin.moksaib.R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// After each state change the adapter is told that all data changed, so every row
				// is bound again with the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updatePlaybackUi sets from getDuration.
					final int position = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");

				// Non-empty text is shown, except that a stopped service with a real title already
				// showing blanks it, in the same way as the Stopped case. An empty or missing text
				// shows the no_track placeholder.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.cymelin.moksaib.R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(com.cymelin.moksaib.R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if ("com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.cymelin.moksaib.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; an error broadcast without a
				// message changes nothing.
				final String message = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	//**********************************************************************************************
	// AudioCacheServiceReceiver
	//**********************************************************************************************
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	//**********************************************************************************************
	// CacheSyncTask
	//**********************************************************************************************
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity. doInBackground and onPostExecute reach its playlist, services and
		 * list through this field, so it has to be assigned before execute is called.
		 */
		Audio625045 activity;

		/**
		 * Runs on the AsyncTask worker thread and walks every playlist item, bringing the cache
		 * service's record for that URI into line with the files on disk and the network state. It
		 * returns whether any record was changed.
		 */
		@Override protected Object doInBackground(Object[] arguments) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Cached files count only on Wi-Fi; queued downloads start on any available
				// network.
				final boolean caching = NetworkState.isWifi();
				final boolean downloading = NetworkState.isAvailable();

				if (activity.audioService != null) {
					// playing means that the activity's list is the one the service holds,
					// whatever its play state. Only then is the service's current item compared
					// with each row; otherwise the comparison uses AudioItem.empty().
					final boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());

					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						// cancel(true) from onStop is checked once per item, so the loop ends
						// early and changed reflects only the items already visited.
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String uri = item.uri;
							final boolean current = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A record marked cached is cleared when the device is off Wi-Fi
								// or its file is gone. For example, cached=true on a mobile
								// network gives caching=false, so setItemCached(uri, false) runs.
								if (cacheItem.cached) {
									if (!caching || !activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state comes from the CacheItem fetched at the top of this
								// iteration.
								final CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading once a network is available. Live
								// streams and items that are not downloadable stay queued.
								if (downloading && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									final boolean isCurrentItem = (playing && current);

									if (!isCurrentItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; a stopped current item is left as it is
							// here.
							if (playing && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no playback service there is no current item, so only the cached flag
					// and the DOWNLOADED state are reconciled. Queued downloads and play markers
					// are not touched.
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.cached) {
									if (!caching || !activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed as a Boolean and passed to onPostExecute.
			return changed;
		}

		/**
		 * Runs on the UI thread. The list is redrawn only when a record changed and the task was
		 * not cancelled in the meantime.
		 */
		@Override protected void onPostExecute(Object result) {
			final boolean repositionToCurrentItem = ((Boolean)result);

			if (!isCancelled()) {
				if (repositionToCurrentItem) {
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override protected void onCancelled() {
		}
	}

	//----------------------------------------------------------------------------------------------
	// Private Static Fields
	//----------------------------------------------------------------------------------------------
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	//----------------------------------------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------------------------------------
	private int toolbarColor;
	/**
	 * -1 means not resolved yet. onCreate fills it from ColorUtils.
	 */
	int appLabelId = -1;
	/**
	 * Holds the pending sound request (1 ringtone, 2 notification, 3 alarm) while a permission
	 * dialog or the system settings screen is open; -1 means none is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist row position of the pending sound request; -1
	 * means none.
	 */
	private int permissionRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so each message replaces the text of the same Toast
	 * and shows it again.
	 */
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by playbackConnection and dropped in onDestroy. Nearly every playback path checks it for
	 * null first, because it stays null until the first bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Replaced by applyControlColors and used on play, pause, prev and next, the title and the two
	 * time views, and on the shuffle and repeat icons when their mode is active.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Secondary colour derived from accentColor under the toolbar theme; used on the shuffle and
	 * repeat icons when their mode is off.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind has been requested, so onStart does not bind a second time before the
	 * connection arrives; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio625045.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
	 * tell a real title from the placeholder, and it is saved as StatusText across recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Vertical scroll of the track info dialog; it is saved only while the dialog is showing and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text of the track info dialog and are saved and restored
	 * under matching keys in onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while the progress dialog (id 3) is up. It is saved as
	 * GettingTrackInfo, so a recreated activity starts the fetch again when that dialog is
	 * prepared.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isNotLastBadUri; when they match, no stream metadata
	 * fetch is started. It is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list comes from the playlist manager. It makes onStop save the list and
	 * onRestart reload or re-expand it, and it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the service and the playlist exist. It is consumed by
	 * onServiceConnected or refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu is not built yet or the refresh action was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; set when the list is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog (id 2) should be showing. Its OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown in the RecyclerView. After onServiceConnected it may be the same object the
	 * service holds, in which case index and mode changes reach both at once.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheApi pendingCacheRequest;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The tick toggles the elapsed-time view between visible and invisible; blinkVisible carries
	 * the phase from one tick to the next. stopTitleBlink leaves the view visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it posts to the
	 * main looper. Metadata callbacks use it to reach the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row index to play from the launching intent's AutoPlayTrack extra; -1 when absent. It is
	 * reset after a single use.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only holds a reference, and get() may return null, which is why every
			// later use below is guarded.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// Refreshes the controls before any playlist hand-over, so they reflect whatever the
			// service is already doing.
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// A service with no list, or an empty one, takes this list without starting
				// playback.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// An explicit AutoPlayTrack wins over a pending autoplay of track 0; either
				// request is used once and then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheServiceBound = true;

			// Makes audio_cache.dat the store in use and then merges the older
			// Audio625045_cache.dat into it, deleting that file.
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.mergeAndDeleteFile("Audio625045_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			// pendingCacheRequest is dropped together with the bound flag.
			cacheServiceBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Started by updatePlaybackUi and reschedules itself every 1000 ms while the service reports
	 * playing. It stops on its own once playback stops or the service reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();

				// A position of -1 means the service has none, so the time shows 0:00 instead of a
				// formatted value.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------------------------------------

	@Override public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids are Menu.FIRST (1) plus an offset and match the cases in onContextItemSelected,
	 * while the item id carries the row. Example: long-pressing row 3 and picking Share gives
	 * group 4 and id 3, which shares playlist item 3.
	 */
	@Override public void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Only a row with an item gets the track info entry (group 6); the header falls back
			// to a generic title otherwise.
			menu.add(Menu.FIRST + 5, position, Menu.NONE, com.cymelin.moksaib.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.cymelin.moksaib.R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone radio as well as the flag; hasPhoneNetwork also counts
		// a device without a TelephonyManager as having one.
		if (ringtoneEnabled && hasPhoneNetwork()) {
			menu.add(Menu.FIRST, position, Menu.NONE, com.cymelin.moksaib.R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(Menu.FIRST + 1, position, Menu.NONE, com.cymelin.moksaib.R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(Menu.FIRST + 2, position, Menu.NONE, com.cymelin.moksaib.R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(Menu.FIRST + 3, position, Menu.NONE, com.cymelin.moksaib.R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out the empty parts, appends the URI when the
	 * item can be shared as a link, and wraps the whole text in the listening_to format. Example:
	 * title "A", no album, artist "B", year "2001" gives "A (B, 2001)".
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			final String title = item.title;

			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";

					if (hasAlbum) {
						text += album;

						if (hasArtist) {
							text += ", " + artist;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				} else {
					text = title;
				}

				// A shareable link follows the text after one space.
				if (item.isShareableUrl()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			} else {
				// With no title, the text is just the URI; with neither, the format is given an
				// empty text.
				final String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(com.cymelin.moksaib.R.string.listening_to, text);
	}

	/**
	 * statusText is updated even when the view cannot be found yet, so the text is still there to
	 * be saved and shown later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		// The view is looked up lazily and kept; onStop and playTrack clear the cached reference
		// so the next call looks it up again.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.cymelin.moksaib.R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.cymelin.moksaib.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.cymelin.moksaib.R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Asks the manager service to load Audio625045_playlist.json, passing freshness in
	 * milliseconds as the maximum age. The result comes back through PlaylistManagerReceiver
	 * broadcasts, not through a return value.
	 */
	private void loadPlaylist(long freshness) {
		final Intent intent = new Intent("com.cymelin.moksaib.Audio625045.PlaylistManager.action.LOAD", null, this, Audio625045_PlaylistManager.class);

		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625045_playlist.json");
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);

		startService(intent);
	}

	/**
	 * The intent carries only the file name; the list itself is handed over through the manager's
	 * static current playlist, which is set just before the service is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.cymelin.moksaib.Audio625045.PlaylistManager.action.SAVE", null, this, Audio625045_PlaylistManager.class);

		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625045_playlist.json");

		Audio625045_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Publishes an empty named list with the current modes and class name as the manager's current
	 * playlist, then sends the resource array ids of files, titles, descriptions and types for the
	 * manager to fill it from. The manager saves it afterwards, and the spinner runs until
	 * EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.cymelin.moksaib.Audio625045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625045_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Audio625045/playlist_1072808_841869_625045";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.className = getClass().getName();

		Audio625045_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", com.cymelin.moksaib.R.array.Audio625045_track_files);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", com.cymelin.moksaib.R.array.Audio625045_track_titles);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.cymelin.moksaib.R.array.Audio625045_track_descriptions);
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.cymelin.moksaib.R.array.Audio625045_track_types);

		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625045_playlist.json");
		intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and swaps the list on later calls, then scrolls to the
	 * saved row. Autoplay is deferred until both the list and the service exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.cymelin.moksaib.R.layout.audio_list_row_audio625045));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean haveSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A pending autoplay starts only when the service is stopped, or paused on a
				// different list, so a list that is already playing or paused here is not
				// restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !haveSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				// An AutoPlayTrack request is used up even when it did not start playback.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean haveSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !haveSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request, nothing is cleared.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}

	/**
	 * A named preferences file for the shuffle and repeat modes; the row position goes to this
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.cymelin.moksaib.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. loadSavedShuffleMode defaults to SEQUENTIAL whenever a
	 * preferences object exists, so the playlist, service and SEQUENTIAL fallbacks are reached
	 * only when none is returned.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as resolveShuffleMode: the saved REPEAT_MODE preference, defaulting to OFF, then
	 * the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			// valueOf throws if the stored string is not a ShuffleMode constant name;
			// setShuffleMode is the only writer shown and stores mode.name().
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, and also the playlist's
	 * playback state and current index. commit writes synchronously.
	 */
	private void saveListPosition() {
		final LinearLayoutManager llManager = layoutManager;

		if (layoutManager != null) {
			int listIndex = llManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same list, whether it is playing, paused or stopped;
	 * the name does not check the play state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Resolves the file name through the cache service's storage path and tests that the file
	 * exists. It gives false when the cache service is unbound or the name is null or empty.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * False for a null URI and for the URI last recorded in lastBadHtml.
	 */
	private boolean isNotLastBadUri(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Brings the given playlist in line with the one the service is currently playing.
	private void syncPlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {

				// When the service's list is not equal to the current playlist, the hand-over goes
				// ahead only if it is the same list as newPlaylist; otherwise the method returns
				// without touching the service.
				if (!serviceList.isEqualTo((Object) playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}

					int index = serviceList.getCurrentIndex();

					// The service's own index is trusted only while it points at the service's
					// current item. Otherwise that item is searched for in newPlaylist, first as
					// an item and then by URI; a missing item gives -1.
					if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves newPlaylist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached also when the service has no list yet, so newPlaylist then becomes its list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Updates the service, the playlist, the icon and the REPEAT_MODE preference. Because the
	 * preference is written here, resolveRepeatMode returns the new mode afterwards. An empty or
	 * null notification skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		final SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * OFF and unknown modes draw the plain repeat icon in tintColor. ONE_TRACK draws the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(com.cymelin.moksaib.R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(Audio625045.this, com.cymelin.moksaib.R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turning shuffle on shuffles the shown list, and shuffles the service's list only when it is
	 * missing from the shown one or differs from it in order. Turning it off changes the mode
	 * fields without restoring any order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the drawable and use tintColor; SHUFFLE keeps the current
	 * drawable and recolours it with accentColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}
	/**
	 * Below Android M there is no runtime write-settings permission, so it is reported as granted.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}
	/**
	 * The assignment inside the condition fetches the TelephonyManager. A device without one
	 * counts as having a phone network; otherwise the phone type must not be NONE.
	 */
	private boolean hasPhoneNetwork() {
		TelephonyManager telephonyManager;
		return ((telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)) == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Applies the given control color; -1 takes the text color of the toolbar theme.
	private void applyControlColors(int color) {
		// With -1 and no toolbar theme, accentColor keeps its previous value. With a theme, the
		// theme's text colour becomes the accent.
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, com.cymelin.moksaib.R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		// tintColor starts as the accent and is replaced by the toolbar theme's secondary colour
		// for that accent when a toolbar theme exists.
		tintColor = accentColor;

		final int toolbarTheme = ThemeUtils.resolveResourceId(this, com.cymelin.moksaib.R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}

		final ImageView play = (ImageView)findViewById(com.cymelin.moksaib.R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView)findViewById(com.cymelin.moksaib.R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView)findViewById(com.cymelin.moksaib.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		final TextView timeCurrent = (TextView)findViewById(com.cymelin.moksaib.R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		final ImageView prev = (ImageView)findViewById(com.cymelin.moksaib.R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView)findViewById(com.cymelin.moksaib.R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = (ImageView)findViewById(com.cymelin.moksaib.R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView)findViewById(com.cymelin.moksaib.R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotal = (TextView)findViewById(com.cymelin.moksaib.R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Remembers the request, then offers the system write-settings screen for this package with
	 * request code 50. onActivityResult resumes from there, and declining or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int mode, int position) {
		permissionRequestCode = mode;
		permissionRequestType = position;

		showPermissionDialog(getString(com.cymelin.moksaib.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.cymelin.moksaib"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		});
	}

	/**
	 * Each sound request passes through here twice: first after write-settings is granted and, if
	 * storage permission is missing, again through onRequestPermissionsResult. A
	 * checkSelfPermission result other than 0 (PERMISSION_GRANTED) leads to a request, preceded by
	 * an explanation dialog when the platform asks for one.
	 */
	private void setSoundWithPermission(int mode, int position) {
		permissionRequestCode = mode;
		permissionRequestType = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(com.cymelin.moksaib.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored mode (1 to 3) is used as the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio625045.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
								}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, mode);
				return;
			}
		}

		// Request codes 1-3 map to the ringtone types 1, 2 and 4.
		switch (mode) {
			case 1: setDeviceSound(position, 1); break;
			case 2: setDeviceSound(position, 2); break;
			case 3: setDeviceSound(position, 4); break;
			default: break;
		}

		// The request was handled or the mode was unknown, so nothing remains pending.
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * The result carries only the request code, so the row comes from permissionRequestType. A
	 * denied request does nothing, and pending state is cleared in every case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setDeviceSound(permissionRequestType, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setDeviceSound(permissionRequestType, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setDeviceSound(permissionRequestType, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * Checks in this order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and a phone radio for ringtones (type 1). The first failure shows a long toast; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setDeviceSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(com.cymelin.moksaib.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

		if (item == null) {
			Toast.makeText(this, com.cymelin.moksaib.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(com.cymelin.moksaib.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneNetwork() && type == 1) {
			Toast.makeText(this, com.cymelin.moksaib.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	/**
	 * Names types 1, 2 and 4 and throws IllegalArgumentException for anything else; every call in
	 * this class passes one of those three.
	 */
	private String getSoundTypeName(int type) {
		int titleId;

		switch (type) {
			case 1:
				titleId = com.cymelin.moksaib.R.string.ringtone;
				break;

			case 2:
				titleId = com.cymelin.moksaib.R.string.notification_sound;
				break;

			case 4:
				titleId = com.cymelin.moksaib.R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(titleId);
	}

	/**
	 * Moves the playlist cursor first, then returns without playing if the adapter has no item at
	 * that index or the service is not connected. Otherwise it hands the list to the service and
	 * sends a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", index);

		startService(intent);

		// Dropping the cached title view makes the next setTrackTitle look it up again.
		trackTitleView = null;

		// audioService is non-null here, so this branch runs only after a disconnect cleared
		// serviceBound while the reference remained; it rebinds with the same intent.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Before the menu exists the request is only remembered in progressPending, and
	 * onCreateOptionsMenu shows the spinner once the refresh item is known.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the caller says playing and the service holds this list; in every
		// other case play shows instead.
		boolean playingThisPlaylist = (isPlaying && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.play);
		}

		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetSeekBarUi() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(com.cymelin.moksaib.R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Does nothing until the elapsed-time view has been looked up. Otherwise it stops the blinker
	 * and leaves the view visible, even if a blink tick had hidden it.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Returns "audio_event": "Audio" lowercased with the suffix appended.
	 */
	private static String getAnalyticsEventName() {
		String name = "Audio";

		name = name.toLowerCase();
		return name + "_event";
	}

	/**
	 * The seek bar is looked up again on every call because onStop drops it. Without the service
	 * or with another list playing, all controls reset to zero and the title shows no_track.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(com.cymelin.moksaib.R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(com.cymelin.moksaib.R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when no real title is showing, so a
				// message set by a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(com.cymelin.moksaib.R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				// -1 from getPosition or getDuration shows as zero or 0:00 rather than being
				// formatted.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				setTotalTime((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

				// Starts the one-second progressUpdater loop only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override public void onStopTrackingTouch(SeekBar bar) {
				}

				// Only user drags count. The service seeks only when it holds this list, but the
				// time label follows the drag either way.
				@Override public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistPlaying()) {
							audioService.seekTo(position);
						}
						setCurrentTime(TimeFormatter.format(position));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Called from a metadata task callback, so the UI work is posted to uiHandler. Task and
	 * pending item are cleared first so a later onSaveInstanceState no longer saves a pending
	 * fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					// Closes the progress dialog (id 3) before opening the info dialog (id 2),
					// whose content onPrepareDialog fills from the fields set here.
					removeDialog(3);

					applyTrackInfoText(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNotLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * Used for stream metadata. With no info, only the item title is shown; otherwise the song
	 * title follows the item title after a blank line, and the stream status, listener counts and
	 * bitrate fill the shoutcast text. Artist, album and year are set to empty so their rows hide.
	 */
	private void applyTrackInfoText(AudioItem item, TrackInfo2 info) {
		final String newline = System.getProperty("line.separator");

		String album = "";
		String artist = "";
		String year = "";
		String shoutcast = "";

		if (info == null || info == TrackInfo2.empty()) {
			trackInfoTitle = item.title;
		} else {
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			shoutcast += getString(info.online != 0 ? com.cymelin.moksaib.R.string.metadata_status_online : com.cymelin.moksaib.R.string.metadata_status_offline) + newline;
			shoutcast += getString(com.cymelin.moksaib.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
			shoutcast += getString(com.cymelin.moksaib.R.string.metadata_peak_listeners, info.peakListeners) + newline;
			shoutcast += getString(com.cymelin.moksaib.R.string.metadata_max_listeners, info.maxListeners) + newline;
			shoutcast += getString(com.cymelin.moksaib.R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = item.description;
	}

	/**
	 * A non-empty value shows heading, divider line and text; otherwise all three are set to GONE.
	 */
	private void updateTrackInfoRow(int headingId, int lineId, int textId, String value) {
		final View heading = trackInfoView.findViewById(headingId);
		final View line = trackInfoView.findViewById(lineId);
		final TextView text = (TextView)trackInfoView.findViewById(textId);

		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// AndromoActivity Overrides
	//----------------------------------------------------------------------------------------------

	@Override protected String getActivityTitleForAnalytics() {
		return getString(com.cymelin.moksaib.R.string.Audio625045_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.cymelin.moksaib.R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the static ActivityHelper whether the parent screen can be reached, passing "material".
	 */
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and a request is pending, it continues to the storage check;
	 * otherwise the pending request is dropped. super always gets the result.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					setSoundWithPermission(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		// Plays the playlist's current index, or 0 without a playlist, after handing the list to
		// the service.
		if (id == com.cymelin.moksaib.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.cymelin.moksaib.R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.cymelin.moksaib.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.cymelin.moksaib.R.id.prev) {
			// Prev and next go to the service only while it holds this list; otherwise they just
			// move the local cursor and redraw the rows.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.cymelin.moksaib.R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.cymelin.moksaib.R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.cymelin.moksaib.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.cymelin.moksaib.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.cymelin.moksaib.R.id.indicator_repeat) {
			switch (resolveRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.cymelin.moksaib.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.cymelin.moksaib.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.cymelin.moksaib.R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position placed there by onCreateRowContextMenu, and -1 goes to
	 * super. Example: long-pressing row 5 and picking the alarm entry gives group 3; with
	 * write-settings allowed that leads to setSoundWithPermission(3, 5) and then setDeviceSound(5,
	 * 4).
	 */
	@Override public boolean onContextItemSelected(MenuItem menuItem) {
		final int itemId = menuItem.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();

		// Group 6 shows the track info dialog.
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem selected = playlist.getItem(itemId);

				if (selected != null) {
					pendingTrackItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			// Groups 1 to 3 first ensure the write-settings permission and then pass through
			// setSoundWithPermission for storage access.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						final AudioItem selected = playlist.getItem(itemId);

						if (selected != null) {
							final String text = describeItem(selected);
							// If the description is empty, the share text names the app through
							// the listening_to format instead.
							final String shareText = (text.length() == 0 ? getString(com.cymelin.moksaib.R.string.listening_to, ColorUtils.getAppName(this, appLabelId)) : text);

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, com.cymelin.moksaib.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Download the track and play it when done.
			case 11:
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(itemId);

					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// The play and load PendingIntents each get a separate code from
						// NotificationIds.nextId.
						final int requestCode = NotificationIds.nextId();
						final Playlist currentPlaylist = playlist;
						final String title = selected.title;

						final Intent playIntent = new Intent("com.cymelin.moksaib.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625045_PlaylistManager.getPrefix());

						// The title extra is added only when the title is non-empty.
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.cymelin.moksaib.extra.TITLE", title);
						}

						// The manager's load request travels inside the play intent as a
						// PendingIntent with a fresh request code.
						final Intent loadIntent = Audio625045_PlaylistManager.createLoadIntent(this, "Audio625045_playlist.json");

						playIntent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

						final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

						// With the cache service bound the download starts directly; otherwise the
						// same URI and autoplay PendingIntent are sent to AudioCacheService as a
						// DOWNLOAD intent.
						if (service != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selected.uri, false, true, service);
							} else {
								final Intent downloadIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", service);

								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.cymelin.moksaib.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download the track.
			case 12:
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(itemId);

					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Without a bound cache service the request is sent as a DOWNLOAD intent
						// with autoplay off.
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);

							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(selected.uri);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem selected = playlist.getItem(itemId);

					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause the current track.
			case 16:
				// Acts only when the row is the current item of the list the service holds.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			// Stop the current track.
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Rewind the track to its start.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// For the current row of the service's list it seeks to 0 and resets the
					// cached size record; for any other row only the size record is reset, which
					// needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete the cached file.
			case 19:
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(itemId);

					if (selected != null) {
						// Without a bound cache service the removal is sent as a DELETE intent for
						// the item's URI.
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", selected.uri);

							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(selected.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved dialog and title
	 * state, and then picks the playlist source. Either a manager load is started, the list is
	 * built directly from the resource arrays, or a load already under way is awaited.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.cymelin.moksaib.R.string.Audio625045_activity_title);

		final ViewStub stub = (ViewStub)findViewById(com.cymelin.moksaib.R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(com.cymelin.moksaib.R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
			stub.setInflatedId(-1);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(com.cymelin.moksaib.R.id.recycler);
		// The layout must contain the recycler view; it is used without a null check here and in
		// later methods.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = ColorUtils.getAppNameRes(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was still pending counts as restoring track info, so the playlist load
			// below is requested with a maximum age of 0 instead of one day.
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Skipped while the manager is already loading, since that result arrives as a broadcast.
		// In that case expandability is recomputed only on a fresh start, and the spinner is shown
		// again if an expansion is running.
		if (!Audio625045_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.cymelin.moksaib.R.array.Audio625045_track_types, com.cymelin.moksaib.R.array.Audio625045_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L));
			} else {
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once, without the manager.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.name = "Audio625045/playlist_1072808_841869_625045";

				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
					com.cymelin.moksaib.R.array.Audio625045_track_files,
					com.cymelin.moksaib.R.array.Audio625045_track_titles,
					com.cymelin.moksaib.R.array.Audio625045_track_descriptions,
					com.cymelin.moksaib.R.array.Audio625045_track_types);

				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = resolveShuffleMode();
				tracksBuilder.repeatMode = resolveRepeatMode();
				tracksBuilder.className = getClass().getName();

				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.cymelin.moksaib.R.array.Audio625045_track_types, com.cymelin.moksaib.R.array.Audio625045_track_files);
			}

			if (Audio625045_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.cymelin.moksaib.R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Uses the toolbar theme's colours until onToolbarSwatchReady supplies the real ones.
		applyControlColors(-1);
	}

	/**
	 * Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is the
	 * indeterminate progress dialog shown while metadata loads.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(com.cymelin.moksaib.R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(com.cymelin.moksaib.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(com.cymelin.moksaib.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so a
				// later showDialog(3) builds it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is shown in the action bar or removed, and the refresh item is kept only when
	 * needRefreshAction is set. A spinner requested before the menu existed is applied now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(com.cymelin.moksaib.R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			final MenuItem shareItem = menu.findItem(com.cymelin.moksaib.R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.cymelin.moksaib.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.cymelin.moksaib.R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.cymelin.moksaib.R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.cymelin.moksaib.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.cymelin.moksaib.R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the service reference before stopping the blinker.
	 */
	@Override public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		titleBlinker.stop();
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case com.cymelin.moksaib.R.id.goto_current_track:
				Toast.makeText(this, com.cymelin.moksaib.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case com.cymelin.moksaib.R.id.refresh:
				// The row position is saved first so that refreshPlaylistView returns to it
				// through restoreListPosition when the expanded list arrives.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case com.cymelin.moksaib.R.id.repeat_mode_all:
				// Repeat choices are reported as unhandled when there is no playlist, so super
				// gets them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case com.cymelin.moksaib.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case com.cymelin.moksaib.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case com.cymelin.moksaib.R.id.share:
				String text = "";

				// The service's now-playing text is used when the service has a track; otherwise
				// the playlist's current item is described. Both fall back to the app-name text
				// when empty.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(com.cymelin.moksaib.R.string.no_track))) {
						text = getString(com.cymelin.moksaib.R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isShareableUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}

				final String shareText = (text.length() == 0 ? getString(com.cymelin.moksaib.R.string.listening_to, ColorUtils.getAppName(this, appLabelId)) : text);
				final Intent intent = new Intent("android.intent.action.SEND");

				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);

				startActivity(intent);
				handled = true;
				break;

			// The shuffle choices change the mode but still report unhandled, so super also sees
			// the item.
			case com.cymelin.moksaib.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case com.cymelin.moksaib.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case com.cymelin.moksaib.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override public void onPause() {
		super.onPause();

		// The list position is saved on every pause.
		saveListPosition();

		configChanging = false;
	}

	/**
	 * For id 2 the dialog view is filled from the trackInfo fields. For id 3 the fetch that will
	 * fill them is started, matched to the item type: live stream, app asset or other file.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.title_text);

				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.cymelin.moksaib.R.string.track_has_no_title)));
				}

				updateTrackInfoRow(com.cymelin.moksaib.R.id.artist_heading, com.cymelin.moksaib.R.id.artist_line, com.cymelin.moksaib.R.id.artist_text, trackInfoArtist);
				updateTrackInfoRow(com.cymelin.moksaib.R.id.album_heading, com.cymelin.moksaib.R.id.album_line, com.cymelin.moksaib.R.id.album_text, trackInfoAlbum);
				updateTrackInfoRow(com.cymelin.moksaib.R.id.year_heading, com.cymelin.moksaib.R.id.year_line, com.cymelin.moksaib.R.id.year_text, trackInfoYear);
				updateTrackInfoRow(com.cymelin.moksaib.R.id.shoutcast_heading, com.cymelin.moksaib.R.id.shoutcast_line, com.cymelin.moksaib.R.id.shoutcast_text, trackInfoShoutcast);

				final View descriptionHeading = trackInfoView.findViewById(com.cymelin.moksaib.R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(com.cymelin.moksaib.R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved scroll is applied after the description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// Stream metadata is fetched unless the URI equals lastBadHtml; in that case
					// the dialog opens at once with no stream info.
					if (isNotLastBadUri(item.uri)) {
						final StreamMetadataTask task = new StreamMetadataTask(new TrackInfoTaskListener() {
							@Override public void onTrackInfoLoaded(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						});

						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				final TrackInfoTaskListener listener = new TrackInfoTaskListener() {
					@Override public void onTrackInfoLoaded(final TrackInfo2 info) {
						trackInfoTask = null;
						pendingTrackItem = null;

						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override public void run() {
									removeDialog(3);

									// The song title from the metadata wins when it is non-empty.
									// Album, artist and year come from the metadata, and the
									// shoutcast text is cleared.
									trackInfoTitle = (info != null && info.getSongTitle().length() > 0 ? info.getSongTitle() : item.title);
									trackInfoAlbum = (info != null ? info.album : "");
									trackInfoArtist = (info != null ? info.artist : "");
									trackInfoYear = (info != null ? info.year : "");
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isAsset()) {
					final AssetMetadataTask task = new AssetMetadataTask(listener);

					trackInfoTask = task;

					try {
						final String uri = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Assets are looked up under the playlist folder when there is one; for
						// example, folder "audio" and URI "a.mp3" give "audio/a.mp3", and an empty
						// folder gives the URI alone.
						final String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;

						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override public void run() {
									removeDialog(3);

									applyTrackInfoText(item, TrackInfo2.empty());

									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
						return;
					}
				}

				final FileMetadataTask task = new FileMetadataTask(listener);

				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item, only the progress dialog is closed.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes; repeat defaults
	 * to the off entry.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(com.cymelin.moksaib.R.id.shuffle_mode);

		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem((resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.cymelin.moksaib.R.id.shuffle_mode_off : com.cymelin.moksaib.R.id.shuffle_mode_on));

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(com.cymelin.moksaib.R.id.repeat_mode);

		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				int checkedId = com.cymelin.moksaib.R.id.repeat_mode_off;

				switch (resolveRepeatMode()) {
					case ONE_TRACK:
						checkedId = com.cymelin.moksaib.R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = com.cymelin.moksaib.R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				final MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override protected void onRestart() {
		super.onRestart();

		// For manager-built lists, status EXPANDED triggers a fresh expansion and status SAVED a
		// reload with the one-day age limit; other statuses leave the list alone.
		if (playlistExpandable) {
			AdManager.reset();

			final PlaylistStatus status = Audio625045_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read from the live view only while the dialog is showing. The keys
	 * match the ones onCreate reads back.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(com.cymelin.moksaib.R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless a bind is already done or pending.
	 * Each receiver is registered only when its field is null, and onStop nulls them, so every
	 * start registers a fresh set.
	 */
	@Override public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent intent = new Intent("com.cymelin.moksaib.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");

			filter.addAction("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelin.moksaib.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelin.moksaib.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelin.moksaib.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelin.moksaib.Audio625045.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the bind completes, so it first shows the reset state; onServiceConnected
		// refreshes it again.
		updatePlaybackUi();
	}

	@Override public void onStop() {
		super.onStop();

		// The list is saved only if the manager is not already saving it.
		if (playlistExpandable && !Audio625045_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next start look them up again in the current layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged. The foreground goes to
	 * applyControlColors, where -1 falls back to the toolbar theme's text colour.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			final LinearLayout layout = (LinearLayout)findViewById(com.cymelin.moksaib.R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(foregroundColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(com.cymelin.moksaib.R.layout.audio_main);
	}
}
