/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService while keeping AudioCacheService records in step
 * with files on disk. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio625042_PlaylistManager service. That result comes
 * back as a local broadcast, is read from the manager's static holder and is handed to the
 * playback service through syncServicePlaylist. onStart binds the playback service and registers
 * the three receivers, and onStop unbinds and unregisters them, so broadcasts reach the activity
 * only while it is started. Row menus set a track as ringtone, notification or alarm sound after
 * permission steps, share it, or fetch its metadata for a dialog, and shuffle and repeat choices
 * persist in shared preferences.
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
import android.graphics.PorterDuff;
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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for the PlaylistAdapter that refreshList creates, so row taps and long presses come back to
 * onItemClick, onCreateRowContextMenu and onContextItemSelected.
 */
public class Audio625042 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances and used only by isParentReachable, which asks it about the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	private static boolean loggingEnabled = true;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a new title may overwrite it,
     * and it survives recreation under "StatusText".
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set true in onServiceConnected and back to false on disconnect or in onStop; playTrack and
	 * onStart read it to decide whether bindService is still needed.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has been called but no connection has arrived yet, so onStart does
	 * not issue a second bind while the first is pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Track whose metadata dialog 3 is fetching. It is saved as the "GettingTrackInfo" parcelable,
	 * and its presence on restore makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text that onPrepareDialog puts into dialog 2; each empty field
	 * hides its section, and all of them are saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Created on the thread that builds the activity, so runnables posted to it by the metadata
     * callbacks run the dialog calls on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each run of the blinker runnable, so two runs hide and then show the current-time
     * label once.
     */
    private boolean blinkVisible = false;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioCacheApi taskHandle;
	/**
	 * Compared against a stream URI in isNewMetadataHtml to decide whether to start a stream
	 * metadata fetch; saved and restored under "LastBad7Html".
	 */
	private volatile String lastBadHtml;
	TrackInfoTask metadataTask;
	/**
	 * Rotation of the default display, read once in onCreate when a display is available.
	 */
	private int displayRotation = -1;
	/**
	 * Remembers a pending sound request while a permission dialog or the write-settings screen is
	 * open: 1 ringtone, 2 notification, 3 alarm, -1 none. The value doubles as the runtime
	 * permission request code, so onRequestPermissionsResult can tell the types apart.
	 */
	private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Consumed once by onServiceConnected or refreshList, which then start track 0 if it is still
     * set.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private boolean resumeFromRetain;
    int appLabelId = -1;
    /**
     * True when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner then, and the flag survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
	/**
	 * True when the track resources need the playlist manager to expand them; it selects the
	 * load-or-expand path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheTask;
    private int toolbarSwatch;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps replace the visible
     * message instead of queueing new ones.
     */
    private Toast toast = null;

	/**
	 * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it,
	 * and onCreate loads the playlist with a maximum age of 0 while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The initial values of both colors are replaced by applyThemeColors, which onCreate calls:
	 * secondaryColor always, primaryColor when an accent color is passed or a toolbar theme
	 * resolves.
	 */
	private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Reacts to the playback service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED
     * and ERROR broadcasts, registered in onStart with LocalBroadcastManager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Broadcasts about a playlist other than this activity's would otherwise overwrite
			// this screen's title, seek bar and buttons, so they are dropped.
			if (!isServicePlaylist()) {
                return;
            }

            if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
                intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop the title is blanked, except when it already shows the no_track
                        // placeholder, which is left in place.
                        if ((statusText != null) && !statusText.equals(getString(com.cymelin.moksaib.R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    // Preparing already shows the pause button and resets the position to 0:00, so
                    // the controls look active before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows draw their own playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					return;
				}

				// The position is in the same units as the service duration that updateSeekBar
				// sets as the bar's maximum, so it can go straight into setProgress.
				int currentPosition = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);

				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes the no_track placeholder. Otherwise, when the service
				// is stopped and the title is not the placeholder, the title is blanked, matching
				// the Stopped case above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(com.cymelin.moksaib.R.string.no_track);
				} else if (((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) &&
						    (statusText != null) && (!statusText.equals(getString(com.cymelin.moksaib.R.string.no_track)))) {
					text = "";
				}

				setTrackTitleText(text);
			} else if (!"com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cymelin.moksaib.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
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
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts; it replaces the activity's playlist with the
	 * manager's current one, moves the playback service onto it when appropriate and stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            boolean notify;
			String action = intent.getAction();

			// Every action except PLAYLIST_LOADED is handled inside this block and returns at its
			// end; PLAYLIST_LOADED falls through to the code after it.
			if (!"com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// No stored playlist could be used, so the list is rebuilt from the track
				// resources by asking the manager to expand it.
				if ("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Decided before the playlist field is replaced, because afterwards isSameAs
                    // would compare the service against the new list. It is true when the service
                    // has no list yet or is on the list being replaced, and only then is the
                    // service moved to the new list below.
                    if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                        notify = true;
                    } else {
                        notify = false;
                    }

                    // The modes come from the preferences, or from the list being replaced when no
                    // preference file is available, and are copied onto the new list so it follows
                    // the user's current choice.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // The manager publishes its result in a static holder, which savePlaylist and
                    // expandPlaylist also fill before starting the service.
                    Playlist playlist = Audio625042_PlaylistManager.getCurrentPlaylist();

                    if (playlist != null) {
                        Audio625042.this.playlist = playlist;

                        Audio625042.this.playlist.repeatMode = repeatMode;
                        Audio625042.this.playlist.shuffleMode = shuffleMode;

                        // syncServicePlaylist carries the service's current track and playback
                        // state into the new list before the adapter shows it, so the playing row
                        // stays marked after a refresh.
                        syncServicePlaylist(Audio625042.this.playlist);

                        refreshList();

                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        // notify was decided before the swap, so the service is moved here only
                        // when it had no list or was on the list just replaced.
                        if (notify) {
                            audioService.setPlaylist(Audio625042.this.playlist);
                            audioService.startIndex = 0;
                        }
                    }

					// Reached whether or not a playlist was returned, so the spinner stops even
					// when expansion produced nothing.
					stopRefreshProgress();
				} else if ("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else if ("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.ERROR".equals(action)) {
					// STATUS names a PlaylistStatus constant; only ERROR_EXPANDING stops the
					// spinner, and other error statuses leave it running.
					String statusString = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");

					if (statusString != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);

						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshProgress();
								break;

							default:
								break;
						}
					}
				}

				return;
			}

            // Same test as in the PLAYLIST_EXPANDED branch, made before the playlist field is
            // replaced.
            if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                notify = true;
            } else {
                notify = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist playlist = Audio625042_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                Audio625042.this.playlist = playlist;

                Audio625042.this.playlist.repeatMode = repeatMode;
                Audio625042.this.playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(Audio625042.this.playlist);

                refreshList();

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // Unlike the expanded path, whose request asked the manager to save after
                // expanding, a loaded list is saved from here.
                savePlaylist();

                if (notify) {
                    audioService.setPlaylist(Audio625042.this.playlist);
                    audioService.startIndex = 0;
                }

				// The new list may now be the service's list, which updateSeekBar needs in order
				// to enable the bar and show timing.
				updateSeekBar();

				if ((audioService != null) && isServicePlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}
		}
	}

	/**
	 * Runs in the background to bring cache records in line with files on storage and with the
	 * playback service, and returns a Boolean telling onPostExecute whether the list must be
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute read every field
		 * through it.
		 */
		Audio625042 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			int i;
			boolean curPlayback;
            AudioItem curItem;
			boolean changed = false;

			// With no playlist or no bound cache service nothing is checked and false is returned.
			if ((audio.playlist != null) && (audio.audioCacheService != null)) {
				boolean storageReady = isExternalStorageMounted();
				boolean wifiConnected = NetworkState.isWifi();

				if (audio.audioService != null) {
					// curPlayback is true when the service plays this list; otherwise the empty
					// item is used as the current item.
					curPlayback = audio.playlist.isSameAs(audio.audioService.getPlaylist());

					if (curPlayback) {
						curItem = audio.audioService.getCurrentItem();
					} else {
						curItem = AudioItem.empty();
					}

					int count = audio.playlist.size();
					// isCancelled is tested before each row, so cancel(true) from onStop ends the
					// scan partway through.
					for (i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = audio.playlist.getItem(i);

						if (item != null) {
							String itemFromUri = item.uri;
							boolean isCurItem = item.matches(curItem);

							if (audio.audioCacheService.hasItem(itemFromUri)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(itemFromUri);

								// A cached record whose file is missing, or whose storage is not
								// mounted, is marked not cached. A DOWNLOADED record not yet
								// marked cached becomes cached when its file exists and is reset
								// to NONE otherwise; both outcomes count as a change.
								if (cacheItem.cached) {
									boolean cacheFilePresent = storageReady && audio.isCachedFilePresent(cacheItem.fileName);

									if (!cacheFilePresent) {
										audio.audioCacheService.setItemCached(itemFromUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFilePresent = storageReady && audio.isCachedFilePresent(cacheItem.fileName);

										if (cacheFilePresent) {
											audio.audioCacheService.setItemCached(itemFromUri, true);
										} else {
											audio.audioCacheService.setItemStatus(itemFromUri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								// QUEUED rows start downloading only on Wi-Fi and only when
								// downloadable and not a live stream. PLAYING or STREAMING on any
								// row that is not the service's current item is set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;

								if (wifiConnected && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.type.isLiveStream())) {
										audio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!curPlayback || !isCurItem) {
										audio.audioCacheService.setItemStatus(itemFromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current row mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped player leaves its
							// status as it is.
							if (curPlayback && isCurItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setItemStatus(itemFromUri, CacheItem.CacheState.STREAMING);
									} else {
										audio.audioCacheService.setItemStatus(itemFromUri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else {
									if (audio.audioService.isPaused()) {
										audio.audioCacheService.setItemStatus(itemFromUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; no playback statuses
					// are written.
					int count = audio.playlist.size();

					for (i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);

						if (item != null) {
							String itemFromUri = item.uri;

							if (audio.audioCacheService.hasItem(itemFromUri)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(itemFromUri);

								if (cacheItem.cached) {
									boolean cacheFilePresent = storageReady && audio.isCachedFilePresent(cacheItem.fileName);

									if (!cacheFilePresent) {
										audio.audioCacheService.setItemCached(itemFromUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFilePresent = storageReady && audio.isCachedFilePresent(cacheItem.fileName);

										if (cacheFilePresent) {
											audio.audioCacheService.setItemCached(itemFromUri, true);
										} else {
											audio.audioCacheService.setItemStatus(itemFromUri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can unbox it from the Object result.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object p) {
			Boolean changed = (Boolean)p;

			// A cancelled task or a pass with no changes leaves the list as drawn.
			if (!isCancelled() && changed.booleanValue() && (audio.recyclerView != null)) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the activity's
     * playlist with the service's and then consumes any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			// Record that we are bound to the service
			serviceBound = true;

			// audioService was just assigned, so the seek bar, times and buttons can now reflect
			// the service.
			updateSeekBar();

			if (audioService != null) {
				if (isServicePlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}

			// If the service holds a non-empty list that isSameAs this one, the activity adopts
			// the service's instance so both share index and state. If the service has no list or
			// an empty one, it receives the activity's list; a different non-empty list is left in
			// the service.
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();

					if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
						if (playlist.isSameAs(audioServicePlaylist)) {
							playlist = audioServicePlaylist;

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// Auto-play waits for the connection because playTrack returns early while
					// audioService is null; an explicit track beats the generic pending flag.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Forget about the service
			serviceBound = false;
		}
	};

    /**
     * Connection to AudioCacheService; a bound service is what CacheSyncTask and the cache-related
     * menu actions use directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Object binder = ((ServiceBinder)service).serviceReference.get();

			audioCacheService = (AudioCacheService) binder;
			cacheBound = true;

			// The current record file is set first, so mergeAndDeleteFile runs with
			// audio_cache.dat as the service's current file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio625042_cache.dat");
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Forget about the service
			cacheBound = false;
			// taskHandle is dropped with the connection.
			taskHandle = null;
		}
	};

	/**
	 * Toggles the current-time label between visible and invisible on each run; startTitleBlink
	 * starts it for the Paused state and stopTitleBlink stops it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) {
				return;
			}

			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkVisible = !blinkVisible;
		}
	});

    /**
     * Repeat and shuffle modes are stored in this preferences file under REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.cymelin.moksaib.AudioActivity", MODE_PRIVATE);
	}

    private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			// A missing key yields OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

    private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

    /**
     * The preference wins whenever the preferences file is available, since a missing key already
     * yields SEQUENTIAL. The list, then the service, then SEQUENTIAL are consulted only when
     * loadShuffleModePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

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
     * Same order as getShuffleMode: the preference, otherwise the list, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();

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

	/**
	 * Refreshes the bar and time label from the service and posts itself again after 1000 ms while
	 * the service is playing; once playback stops no further run is posted.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			int currentPosition;

			if (audioService != null) {
				if (seekBar != null) {
					currentPosition = audioService.getPosition();

					// A position of -1 goes to the bar as is, where ProgressBar clamps it to its
					// minimum, while the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Posting on the seek bar ties the callback to that view's message queue.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Puts the seek bar, times, title and buttons in one of two states: active when the service
	 * plays this activity's list, reset and disabled otherwise.
	 */
	private void updateSeekBar() {
		// Looked up again on each call because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(com.cymelin.moksaib.R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if ((audioService != null) && isServicePlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				int maximum = audioService.getDuration();

				seekBar.setMax(maximum);

				// The service's text replaces the title only when the title view is not yet known,
				// no text was set, or the title shows the placeholder; an error or blanked title
				// is kept.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(com.cymelin.moksaib.R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				String currentTimeText;

				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTimeText = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					currentTimeText = "0:00";
				}

				setCurrentTimeText(currentTimeText);

				String totalTimeText;

				int totalTime = audioService.getDuration();

				if (totalTime != -1) {
					totalTimeText = TimeFormatter.format(totalTime);
				} else {
					totalTimeText = "0:00";
				}

				setTotalTimeText(totalTimeText);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is set again on each call; a user drag seeks the service only while it
			// plays this list, but the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Notification that the progress level has changed.
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Is this a user-driven change?
					if (fromUser && (audioService != null)) {
						if (isServicePlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				// Notification that the user has started a touch gesture.
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Notification that the user has finished a touch gesture.
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Reached only when the service plays this list, so the button state follows
			// isPlaying.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Disabled so the user cannot seek a list the service is not playing; the list is
			// redrawn to clear any playing marks.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(com.cymelin.moksaib.R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
		if (toolbarSwatchColor != -1) {
			toolbarSwatch = toolbarSwatchColor;
			LinearLayout mediaControlLayout = (LinearLayout)findViewById(com.cymelin.moksaib.R.id.music_controls);
			if (mediaControlLayout != null) {
				mediaControlLayout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyThemeColors(accentColor);
	}

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * ALL_TRACKS and ONE_TRACK are tinted with primaryColor, OFF and any other value with
	 * secondaryColor; only ONE_TRACK uses the repeat-one drawable.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(com.cymelin.moksaib.R.id.indicator_repeat);

		if (repeatIndicator == null) {
			return;
		}

		switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_black_24dp));

				// The second setColorFilter call replaces this one, so primaryColor with SRC_IN is
				// what shows.
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, com.cymelin.moksaib.R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_one_black_24dp));

				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_black_24dp));

				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_repeat_black_24dp));

				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
	 * reset the drawable and use secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(com.cymelin.moksaib.R.id.indicator_shuffle);

		if (shuffleIndicator == null) {
			return;
		}

		switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_shuffle_black_24dp));

				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(com.cymelin.moksaib.R.drawable.ic_shuffle_black_24dp));

				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

    /**
     * statusText is updated before the view lookup, so the text is remembered even while the
     * layout lacks a title view.
     */
    private void setTrackTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(com.cymelin.moksaib.R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

    private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.cymelin.moksaib.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

    private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.cymelin.moksaib.R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

    /**
     * The pause button shows only when playing is reported and the service plays this list; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isAudioServicePlaying = isPlaying && isServicePlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.play);
		}

		if (playButton != null) {
			if (isAudioServicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.pause);
		}

		if (pauseButton != null) {
			if (isAudioServicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Forces the label visible after stopping, since the blinker may stop while it is hidden; with
     * no label found nothing is stopped.
     */
    private void stopTitleBlink() {
		if ((blinker == null) || (currentTimeView == null)) {
			return;
		}

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

    /**
     * Only starts the blinker; stopTitleBlink is what restores the label.
     */
    private void startTitleBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

    /**
     * Finds the seek bar when onStop has cleared it, then zeroes the bar and the time label.
     */
    private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(com.cymelin.moksaib.R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

    // True when the cache service knows a local file for this name and it exists on disk.
    private boolean isCachedFilePresent(String fileName) {
		// A null or empty name short-circuits before getItemPath is called.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				(new File(audioCacheService.getItemPath(fileName))).exists();
	}

    // Hands the given playlist to the audio service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns with no change when there is no service or no list to hand over.
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			// The branch is skipped when the service list isEqualTo the activity's playlist field.
			// A different list that is not isSameAs the new one causes a return, so the service is
			// never switched to an unrelated list.
			if (!servicePlaylist.isEqualTo((Object) playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}

				// When the service list's current index still points at the service's current
				// item, that index is reused for the new list. Otherwise the new list is searched
				// by item, then by URI; for example, a current item found at position 7 sets index
				// 7.
				int index = servicePlaylist.getCurrentIndex();

				if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);

						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The playback state is copied whenever the service has a list, even if the index step
			// was skipped.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Also reached when the service had no list yet, which is how the first list reaches the
		// service.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll position and then consumes
	 * any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.cymelin.moksaib.R.layout.audio_list_row_audio625042));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Runs after the adapter is set so the saved row exists to scroll to.
		restoreListScroll();
		
		// Auto-play starts only when the service is stopped, or paused on a different list, so a
		// paused session of this same list is not restarted; the request is cleared in every case.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
							playTrack(0);
						}

						autoPlayPending = false;
					}
				}
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; RecyclerView.NO_POSITION is -1.
		if (position < 0) {
			return;
		}
		
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Makes the row current, checks that the adapter has an item and a service exists, hands the
	 * list to the service and starts its play action with TRACK_INDEX; it binds if not yet bound,
	 * otherwise refreshes the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
            // The index is set before the checks below, so the list's current row moves even when
            // playback cannot start.
            playlist.setCurrentIndex(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // No adapter item or no service means nothing is sent; the service is needed for its play
        // action and class.
        if (item == null) {
            return;
        }

        if (audioService == null) {
			return;
		}

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // startService delivers the play action and track index even while the binding below is
        // still pending.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", position);

        startService(serviceIntent);

        // Cleared so the next setTrackTitleText looks the title view up again.
        titleView = null;

        // Before the connection arrives updateSeekBar would see no service, so onServiceConnected
        // refreshes the controls instead.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
	}

    /**
     * The common gate: true only when a service and a list exist and the list isSameAs the
     * service's, which decides whether UI actions go to the service or act on the local list.
     */
    private boolean isServicePlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Clears the fetch state and posts the UI work to the handler, which closes the progress
	 * dialog 3, fills the track-info fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		pendingTrackItem = null;

		// handler is final and set at construction, so this test always passes.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcastText;

					if ((info != null) && info.isStream()) {
						String lineSeparator = System.getProperty("line.separator");

						// A stream title gets the song after two line separators; for example
						// "Radio" and "News" give "Radio", a blank line and then "News". With no
						// song title only the item title is used.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						shoutcastText = getString(info.online != 0 ? com.cymelin.moksaib.R.string.metadata_status_online :
														 com.cymelin.moksaib.R.string.metadata_status_offline) + lineSeparator +
											   getString(com.cymelin.moksaib.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
											   getString(com.cymelin.moksaib.R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
											   getString(com.cymelin.moksaib.R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
											   getString(com.cymelin.moksaib.R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections;
					// the shoutcast section shows only for streams.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewMetadataHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the string is non-null and differs from lastBadHtml; onPrepareDialog passes a
	 * stream URI to decide whether to start a stream metadata fetch.
	 */
	private boolean isNewMetadataHtml(String html) {
        if ((html != null) && !html.equals(lastBadHtml)) {
            return true ;
        }

        return false;
    }

	/**
	 * Ties a metadata result to the item it was requested for; a null item drops the result.
	 */
	private final class TrackInfoTaskCompleteListener implements TrackInfoTaskListener {
		AudioItem audioItem;

		public TrackInfoTaskCompleteListener(AudioItem item) {
			audioItem = item;
		}
		
		@Override
		public final void onTrackInfoLoaded(TrackInfo2 info) {
			if (audioItem == null) {
				return;
			}

			Audio625042.this.showTrackInfo(audioItem, info);
		}
	}

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * Callers here pass only ALARM, NOTIFICATION or RINGTONE.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = com.cymelin.moksaib.R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.cymelin.moksaib.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = com.cymelin.moksaib.R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Hands the track to SetRingtoneService. It needs mounted external storage, a loaded list, a
     * valid index and a track that is not a live stream; each failure shows a toast instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Every failure path shows a long toast naming the sound type where relevant and returns
        // without starting the service.
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, com.cymelin.moksaib.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                String typeName = getSoundTypeName(soundType);
                String message = getString(com.cymelin.moksaib.R.string.unable_to_set_live_stream, typeName);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone needs a device with a phone radio; notification and alarm sounds pass on
            // any device.
            if (isPhoneDevice() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(intent);
            } else {
                Toast.makeText(this, com.cymelin.moksaib.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            String message = getString(com.cymelin.moksaib.R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.cymelin.moksaib.R.string.Audio625042_activity_title);

		// With NO_ID (-1) as the inflated id, the inflated root keeps whatever id its layout gives
		// it; the stub is hidden only when inflation yields no view.
		ViewStub viewStub = (ViewStub)findViewById(com.cymelin.moksaib.R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(com.cymelin.moksaib.R.layout.music_controls);

			// inflate replaces the stub in the hierarchy, so it can be called only once per stub.
			viewStub.setInflatedId(-1);

			View inflatedView = viewStub.inflate();

			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Shuffle and repeat indicators are wired as buttons too; onClick tells all six apart by
		// view id.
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

		ImageButton prevButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(com.cymelin.moksaib.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // Later code calls recyclerView.getAdapter without a null check, so the layout must
        // provide this view.
        recyclerView = (RecyclerView)findViewById(com.cymelin.moksaib.R.id.recycler);
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the resolved app label is used in share texts.
		if (appLabelId == -1) {
			appLabelId = ColorUtils.getAppNameRes(this);
		}

        boolean showingMetadataState = false;

		// Restores the dialog text, title, spinner and refresh flags so recreation brings back the
		// same screen.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A restored pending fetch makes the playlist load below use a maximum age of 0.
			if (pendingTrackItem != null) {
				showingMetadataState = true;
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
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when absent; a value of 0 or more plays that row once the service and list are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still loading or expanding no second request is sent; its broadcast
		// will deliver the list.
		if (!Audio625042_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.cymelin.moksaib.R.array.Audio625042_track_types,
													  com.cymelin.moksaib.R.array.Audio625042_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// With no dialog open the stored list may be up to 86400000 ms (24 × 60 × 60 ×
				// 1000, one day) old; with a dialog open 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !showingMetadataState ? 86400000L : 0L);
			} else {
				// A non-expandable list is built directly from the four resource arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				builder.name = "Audio625042/playlist_1072808_841869_625042";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, com.cymelin.moksaib.R.array.Audio625042_track_files, com.cymelin.moksaib.R.array.Audio625042_track_titles,
				        com.cymelin.moksaib.R.array.Audio625042_track_descriptions, com.cymelin.moksaib.R.array.Audio625042_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();

				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start expandability is computed here; after recreation the restored flag
			// is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.cymelin.moksaib.R.array.Audio625042_track_types,
														  com.cymelin.moksaib.R.array.Audio625042_track_files);

				needRefreshAction = playlistExpandable;
			}

			// A running expansion gets its spinner back after recreation.
			if (Audio625042_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.cymelin.moksaib.R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive colours from the toolbar theme; onToolbarSwatchReady
		// may call it again later with a real accent.
		applyThemeColors(-1);
	}

	/**
	 * Settles primaryColor and secondaryColor and tints the controls: buttons, title and times use
	 * primaryColor, the shuffle and repeat indicators secondaryColor.
	 */
	private void applyThemeColors(int accentColor) {
        int themeResId;

        if (accentColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, com.cymelin.moksaib.R.attr.toolbar_theme);

            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }

        // secondaryColor starts equal to primaryColor and is replaced by
        // ThemeUtils.getSecondaryColor only when the toolbar theme resolves.
        secondaryColor = primaryColor;

        themeResId = ThemeUtils.resolveResourceId(this, com.cymelin.moksaib.R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the transport and mode buttons by view id: play, pause and stop go to the service;
	 * previous and next go to the service when it plays this list and otherwise move the local
	 * index; shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == com.cymelin.moksaib.R.id.play) {
			// Play hands this list to the service and starts at the list's current index, or 0
			// when there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

				startService(serviceIntent);

				getEventName();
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
			// When the service plays another list, previous only moves this list's current index
			// and redraws, without starting playback.
			if (isServicePlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.cymelin.moksaib.R.id.next) {
			if (isServicePlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.cymelin.moksaib.R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.cymelin.moksaib.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.cymelin.moksaib.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.cymelin.moksaib.R.id.indicator_repeat) {
			// Each tap moves one step through the cycle and shows a toast naming the new mode.
			switch (getRepeatMode()) {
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
	
	@Override
	public void onPause() {
		super.onPause();
		
        saveListState();
		resumeFromRetain = false;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
	 * playback state and current index, in the activity's own preferences file, which differs from
	 * the getPrefs file.
	 */
	private void saveListState() {
		if (layoutManager != null) {
            // Returns NO_POSITION when no row is fully visible, for example with an empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // commit writes synchronously before onPause returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;

            if (prefs != null) {
                editor = prefs.edit();
            }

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
	
	/**
	 * Scrolls to the saved row, defaulting to 0; refreshList calls it after setting the adapter.
	 */
	private void restoreListScroll() {
		int listIndex;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.cymelin.moksaib.R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}
	
	@Override
	public void onResume() {
		super.onResume();
    }

	/**
	 * Cancels any metadata fetch so its callback cannot open a dialog on a destroyed activity; the
	 * service connection and receivers were already released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.cymelin.moksaib.R.string.Audio625042_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.cymelin.moksaib.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);

				// Inflated without a parent because the AlertDialog attaches it.
				trackInfoView = factory.inflate(com.cymelin.moksaib.R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
														   .setTitle(com.cymelin.moksaib.R.string.track_info_dialog_title)
														   .setView(trackInfoView);

				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				});

				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = alertBuilder.create();
				break;
			}

			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(com.cymelin.moksaib.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the fetch and removes the dialog; with no
				// task running the cancel does nothing further here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;

							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// When not marked as showing, or before the view exists, the dialog keeps whatever
				// content it already had.
				if (!showingTrackInfo || (trackInfoView == null)) {
					return;
				}

				TextView titleText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.title_text);

				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(com.cymelin.moksaib.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.cymelin.moksaib.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.cymelin.moksaib.R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.artist_text);

				// Each of the five sections follows the same rule: heading, divider and text are
				// shown for a non-empty value and hidden when it is null or empty.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(com.cymelin.moksaib.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.cymelin.moksaib.R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(com.cymelin.moksaib.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.cymelin.moksaib.R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(com.cymelin.moksaib.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.cymelin.moksaib.R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(com.cymelin.moksaib.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.cymelin.moksaib.R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, restoring the offset saved
						// by onSaveInstanceState; it happens only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.cymelin.moksaib.R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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

				break;
			}

			case 3: {
				AudioItem item = pendingTrackItem;

				// With nothing to fetch, removal of the progress dialog is posted to the handler
				// instead of made inside this callback.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
					
					return;
				}

				// A live stream whose URI equals lastBadHtml gets empty info at once instead of a
				// stream fetch.
				if (item.type.isLiveStream()) {
					if (isNewMetadataHtml(item.uri)) {
						pendingTrackItem = item;

						TrackInfoTaskListener callback = new TrackInfoTaskCompleteListener(item);

						StreamMetadataTask streamTask = new StreamMetadataTask(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;

					TrackInfoTaskListener callback = new TrackInfoTaskCompleteListener(item);

					// Assets are opened by the activity and passed to the task as an
					// AssetFileDescriptor; other tracks pass their URI string.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;

						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
		
							// The playlist folder prefixes the asset path, so folder "music" and
							// URI "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
							// URI as it is.
							if ((folder != null) && !"".equals(folder)) {
								path = folder + "/" + path;
							}
		
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
		
							metadataTask = null;
							pendingTrackItem = null;
		
							if (handler != null) {
								final AudioItem failedItem = item;

								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(failedItem, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						metadataTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}

				break;
			}

			default: {
				break;
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while dialog 2 shows; otherwise the key is absent and
		// onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(com.cymelin.moksaib.R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumeFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio625042_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so a second onStart before the connection
		// arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.cymelin.moksaib.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

		// Each receiver is created and registered only when its field is null; onStop nulls the
		// fields so the next onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelin.moksaib.Audio625042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// No save is requested while the manager is saving or expanding, so the list is not saved
		// twice.
		if (playlistExpandable) {
			if (!Audio625042_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only an established connection is unbound.
		if (serviceBound) {
			// Detach our existing connection.
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again after restart, since the cached references may be stale.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Asks the manager to load Audio625042_playlist.json no older than maxAge milliseconds;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.cymelin.moksaib.Audio625042.PlaylistManager.action.LOAD", null, this, Audio625042_PlaylistManager.class);
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625042_playlist.json");
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(serviceIntent);
	}

	/**
	 * The list reaches the manager through its static holder, not the intent.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.cymelin.moksaib.Audio625042.PlaylistManager.action.SAVE", null, this, Audio625042_PlaylistManager.class);
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625042_playlist.json");
		// Set before startService so the manager finds the list when it handles SAVE.
		Audio625042_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(serviceIntent);
	}

	/**
	 * Builds a list shell carrying name, source, modes and class name, without loading tracks, and
	 * passes the resource arrays and file name as extras. The result arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		// The application context is used for the intent's component.
		Intent serviceIntent = new Intent("com.cymelin.moksaib.Audio625042.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625042_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.name = "Audio625042/playlist_1072808_841869_625042";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio625042_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID", com.cymelin.moksaib.R.array.Audio625042_track_files);
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID", com.cymelin.moksaib.R.array.Audio625042_track_titles);
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.cymelin.moksaib.R.array.Audio625042_track_descriptions);
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.cymelin.moksaib.R.array.Audio625042_track_types);
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", "Audio625042_playlist.json");
		serviceIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		startRefreshProgress();
	}

    /**
     * Ignores null or empty text; the single Toast is created lazily with empty text and then
     * given the message.
     */
    private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service, the list, the indicator and the preferences (commit writes
	 * synchronously), then shows the toast when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on this list and on the service's list, shuffling each when SHUFFLE is chosen;
	 * choosing SEQUENTIAL does not reorder either list here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist audioServicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		// The service's list is shuffled only when hasSameOrder reports it differs from this list,
		// so a list the service shares with the activity is not shuffled twice.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;

				if (playlist != null) {
					shouldShuffle = !audioServicePlaylist.hasSameOrder(playlist);
				}

				if (shouldShuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(com.cymelin.moksaib.R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.cymelin.moksaib.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.cymelin.moksaib.R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio, matching setAsSound's
        // ringtone rule.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, com.cymelin.moksaib.R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, com.cymelin.moksaib.R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, com.cymelin.moksaib.R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, com.cymelin.moksaib.R.string.audio_context_menu_share);
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Item id -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

		int groupId = item.getGroupId();
        boolean handledIt = true;
        boolean logEvent = false;

        switch (groupId) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Groups 1 to 3 need write access to system settings on API 23 and later; without
                // it the user is sent to the system settings screen first.
                if (canWriteSettings()) {
                    prepareSoundSetting(1, itemId);
                    break;
                }

                requestWriteSettingsPermission(1, itemId);
                break;

            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    prepareSoundSetting(2, itemId);
                    break;
                }

                requestWriteSettingsPermission(2, itemId);
                break;

            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    prepareSoundSetting(3, itemId);
                    break;
                }

                requestWriteSettingsPermission(3, itemId);
                break;

            case 4:
                if (!shareMenuEnabled) {
                    break;
                }

                // A missing list or row shows an error toast and no share sheet.
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(itemId);

                    if (shareItem != null) {
                        String shareText = buildListeningText(shareItem);

                        // An empty share text falls back to the listening_to message with the app
                        // name.
                        if (shareText.length() == 0) {
                            shareText = getString(com.cymelin.moksaib.R.string.listening_to,
                                                             ColorUtils.getAppName(this, appLabelId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, com.cymelin.moksaib.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.cymelin.moksaib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;

            case 6:
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem == null) {
                    break;
                }

                // Dialog 3 reads pendingTrackItem in onPrepareDialog to start the fetch.
                pendingTrackItem = audioItem;
                showDialog(3);
                break;

            // Groups 14 and 15 both play the row and mark the event for logging.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;

            // Pause and stop (16 and 17) act only when the service plays this list and the row is
            // its current one.
            case 16:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                break;

            case 17:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                break;

            // Restarts the current row from position 0 and clears its recorded size in the cache,
            // or only clears the size for another row; the list is redrawn when anything changed.
            case 18:
                boolean stopPlayback = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }

                        stopPlayback = true;
                    } else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
						stopPlayback = true;
					}

					if (stopPlayback) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Starts a download for downloadable, non-live rows, directly through the bound cache
            // service or with a DOWNLOAD intent when none is bound.
            case 12:
                if (playlist == null) {
                    break;
                }

                AudioItem downloadItem = playlist.getItem(itemId);

                if ((downloadItem == null) || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                    break;
                }

                // AUTOPLAY false asks for a plain download without playback afterwards.
                if (audioCacheService == null) {
                    serviceIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", downloadItem.uri);
                    serviceIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);

                    startService(serviceIntent);
                    break;
                }

                audioCacheService.downloadFile(downloadItem.uri);
                break;

            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(itemId);

                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }

                break;

            // Deletes the cached file for the row, directly when the cache service is bound,
            // otherwise through a DELETE intent.
            case 19:
                Intent deleteIntent = null;

                if (playlist == null) {
                    break;
                }

                AudioItem deleteItem = playlist.getItem(itemId);

                if (deleteItem == null) {
                    break;
                }

                if (audioCacheService == null) {
                    deleteIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", deleteItem.uri);
                } else {
                    audioCacheService.deleteItem(deleteItem.uri);
                }

                if (deleteIntent == null) {
                    break;
                }

                startService(deleteIntent);
                break;

            // Downloads the row and passes a PendingIntent that later starts the play action for
            // it, carrying the list id, the manager's action prefix and the title when present.
            case 11:
                if (playlist == null) {
                    break;
                }

                AudioItem nextItem = playlist.getItem(itemId);

                if ((nextItem == null) || !nextItem.isDownloadable() || nextItem.type.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets its own request code from NotificationIds.nextId(). Play
                // intents for different tracks differ only in extras, which PendingIntent matching
                // ignores, so a shared code would hand back an earlier intent.
                int notificationId = NotificationIds.nextId();
                Playlist nextPlaylist = playlist;
                String trackTitle = nextItem.title;
                String serviceAction = "com.cymelin.moksaib.audio.action.PLAY";
                Intent serviceIntentPlay = new Intent(serviceAction, null, this, AudioService.class);

                serviceIntentPlay.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", itemId);
                serviceIntentPlay.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

                if (nextPlaylist != null) {
                    serviceIntentPlay.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID", nextPlaylist.id);
                }

                serviceIntentPlay.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625042_PlaylistManager.getActionPrefix() + "PlaylistManager.");

                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                    serviceIntentPlay.putExtra("com.cymelin.moksaib.extra.TITLE", trackTitle);
                }

                Intent serviceIntentLoad = Audio625042_PlaylistManager.createLoadIntent(this, "Audio625042_playlist.json");
                // The play intent carries its own PendingIntent for reloading the saved playlist,
                // with a separate request code.
                final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), serviceIntentLoad, 0);

                serviceIntentPlay.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                final PendingIntent notificationPendingIntent = PendingIntent.getService(this, notificationId, serviceIntentPlay, 0);

                // A null PendingIntent skips the download and shows an error toast.
                if (notificationPendingIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(nextItem.uri, false, true, notificationPendingIntent);
                    } else {
                        serviceIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        serviceIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", nextItem.uri);
                        serviceIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", notificationPendingIntent);

                        startService(serviceIntent);
                    }

                    logEvent = true;
                    break;
                }

                Context context = this;
                Toast.makeText(context, com.cymelin.moksaib.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;

            default:
                handledIt = false;
                break;
        }

        // getEventName and getActivityTitleForAnalytics are called when a play or download was
        // started.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

		if (handledIt) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

    /**
     * Builds the share text for a track. For example, title "Song", artist "A", year "1999" and no
     * album give "Song (A, 1999)", and a shareable URL is appended after a space. With no title
     * the URI is used; the result is formatted with listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String extra = "";

        if (item != null) {
            String itemTitle = item.title;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Present parts are joined with ", " inside one pair of parentheses, in the order
                // artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += artist;

                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                String duration = "";

                // The local variable named duration holds the title plus, for shareable URLs, the
                // URI.
                if (item.isShareableUrl()) {
                    if (itemTitle.length() > 0) {
                        duration = itemTitle + " ";
                    }

                    duration += item.uri;
                } else {
                    duration = itemTitle;
                }

                extra = duration;
            } else {
                // With no title the URI alone is used; a null or empty URI leaves the text empty.
                itemTitle = item.uri;

                if ((itemTitle != null) && (itemTitle.length() > 0)) {
                    extra = item.uri;
                }
            }
        }

        return getString(com.cymelin.moksaib.R.string.listening_to, extra);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(com.cymelin.moksaib.R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.cymelin.moksaib.R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.cymelin.moksaib.R.drawable.ic_share_black_24dp);
            }
        } else {
			menu.removeItem(com.cymelin.moksaib.R.id.share);
		}

		// refreshMenuItem is what startRefreshProgress needs before it can show a spinner.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.cymelin.moksaib.R.id.refresh);

			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.cymelin.moksaib.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;

        MenuItem item = menu.findItem(com.cymelin.moksaib.R.id.shuffle_mode);

        if (item != null) {
            submenu = item.getSubMenu();
        } else {
            submenu = null;
        }

        if (submenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? com.cymelin.moksaib.R.id.shuffle_mode_off : com.cymelin.moksaib.R.id.shuffle_mode_on;

            MenuItem subMenuItem = submenu.findItem(menuItemId);

            if (subMenuItem != null) {
                subMenuItem.setChecked(true);
            }
        }

        MenuItem subMenuHeaderItem = menu.findItem(com.cymelin.moksaib.R.id.repeat_mode);

        if (subMenuHeaderItem != null) {
            submenu = subMenuHeaderItem.getSubMenu();
        } else {
            submenu = null;
        }

        if (submenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatModeId = com.cymelin.moksaib.R.id.repeat_mode_off;

            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatModeId = com.cymelin.moksaib.R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    repeatModeId = com.cymelin.moksaib.R.id.repeat_mode_single;
                    break;

                default:
                    break;
            }

            MenuItem repeatItem = submenu.findItem(repeatModeId);

            if (repeatItem != null) {
                repeatItem.setChecked(true);
            }
        }

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledIt;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int itemId = item.getItemId();

        switch (itemId) {
            // handledIt stays false here, so super.onOptionsItemSelected also runs for these
            // items.
            case com.cymelin.moksaib.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);

                handledIt = false;
                break;

            case com.cymelin.moksaib.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                handledIt = false;
                break;

            case com.cymelin.moksaib.R.id.repeat_mode_off:
                if (playlist == null) {
                    handledIt = false;
                    break;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);

                handledIt = true;
                break;

            case com.cymelin.moksaib.R.id.repeat_mode_all:
                if (playlist == null) {
                    handledIt = false;
                    break;
                }

                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);

                handledIt = true;
                break;

            case com.cymelin.moksaib.R.id.repeat_mode_single:
                if (playlist == null) {
                    handledIt = false;
                    break;
                }

                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);

                handledIt = true;
                break;

            // Always answers with the no_current_track toast.
            case com.cymelin.moksaib.R.id.goto_current_track:
                Toast.makeText(this, com.cymelin.moksaib.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledIt = true;
                break;

            case com.cymelin.moksaib.R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handledIt = true;
                break;

            // The list position is saved first so the expanded list can scroll back to it.
            case com.cymelin.moksaib.R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handledIt = true;
                break;

            // Share text comes from the service when it has a track, otherwise from the list's
            // current row, otherwise the app name.
            case com.cymelin.moksaib.R.id.share:
                String confirmText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    AudioItem audioItem;

                    String audioArtist = audioService.getNowPlayingText();

                    if ((audioArtist != null) && (audioArtist.length() > 0) && !audioArtist.equals(getString(com.cymelin.moksaib.R.string.no_track))) {
                        confirmText = getString(com.cymelin.moksaib.R.string.listening_to, audioArtist);
                    }

                    if ((audioItem = audioService.getCurrentItem()) != null) {
                        if (audioItem.isShareableUrl()) {
                            if (confirmText.length() > 0) {
                                confirmText += " ";
                            }

                            confirmText += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Reached when the service has no track and the list has a current row.
                    confirmText = buildListeningText(playlist.getCurrentItem());
                }

                // Any empty result falls back to listening_to with the app name, so the share text
                // is never empty.
                if (confirmText.length() == 0) {
                    confirmText = getString(com.cymelin.moksaib.R.string.listening_to, ColorUtils.getAppName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, confirmText);
                startActivity(shareIntent);

                handledIt = true;
                break;

            default:
                handledIt = false;
                break;
        }

		if (handledIt) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
    }

    /**
     * Write access to system settings needs a runtime check from API 23; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles, and cancel clears the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// The package: URI opens the settings page for this app.
						settingsIntent.setData(Uri.parse("package:com.cymelin.moksaib"));

						startActivityForResult(settingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(com.cymelin.moksaib.R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * With storage permission granted, the sound is set at once and the request cleared. Otherwise
     * a rationale dialog or a direct request follows, using the type as request code so
     * onRequestPermissionsResult cases 1 to 3 match it.
     */
    private void prepareSoundSetting(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                default:
                    break;
            }

            permissionRequestType = -1;
            permissionTrackIndex = -1;
            return;
        }

        // When Android suggests an explanation, a confirm dialog comes before the system
        // permission prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String permissionName = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// permissionRequestType is read when the button is pressed, which is
							// after it was stored above.
							ActivityCompat.requestPermissions(Audio625042.this, new String[]{permissionName}, permissionRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			};
    		
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestType = -1;
					permissionTrackIndex = -1;
				}
			};

            showConfirmDialog(getString(com.cymelin.moksaib.R.string.file_save_permission_request), listener, cancelListener);
            return;
        }

		// request the permission. permissionRequestType is an
        // app-defined int constant. the callback method gets the
        // result of the request.
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
			    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			    }

				break;
            }

            case 2: {
			    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			    }

				break;
            }

            case 3: {
			    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			    }

				break;
            }

            default: {
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        // Also cleared for request codes handled by the base class.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
    		if (canWriteSettings()) {
                if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
        			prepareSoundSetting(permissionRequestType, permissionTrackIndex);
                }
    		} else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
    		}
        }
        
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Shows the spinner on the refresh item when it exists; otherwise sets progressWhenReady so
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
		boolean startWhenActionReady = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);

			startWhenActionReady = false;
		}

		progressWhenReady = startWhenActionReady;
	}

	/**
	 * Removes the spinner and cancels any request waiting for the menu.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressWhenReady = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancel goes
	 * to the separate cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
    }

	/**
	 * Static so CacheSyncTask can call it from its background thread.
	 */
	private static boolean isExternalStorageMounted() {
		String extStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extStorageState);
	}

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, a device without a phone
     * radio, does not.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (telMan == null) {
            return true;
        }

        return telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
