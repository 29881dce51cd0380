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

public class Audio625046 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so every instance of this activity shares one helper; it is used only by
   * isParentReachable with the "material" key.
   */
  static private AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

  private static final int TOOLBAR_THEME_ATTR_ID = R.attr.toolbar_theme;
  private static final int PRIMARY_COLOR_ATTR_ID = R.attr.colorPrimary;

  /**
   * Returned as the analytics activity type; getEventName builds its event name from the same
   * word, lower-cased.
   */
  static final String ACTIVITY_TYPE = "Audio";

  /**
   * The same file name is passed to the playlist manager for load, expand and save, and to the
   * reload intent attached to downloads, so all of them read and write one playlist file.
   */
  static final String PLAYLIST_FILENAME = "Audio625046_playlist.json";

  /**
   * onContextItemSelected passes any menu item with this id straight to the superclass before it
   * looks at groups, so no track row may use -1 as its item id.
   */
  static final int ALL_TRACKS_MENU = -1;

  /**
   * The list index, player state and current track keys go into the activity's own
   * getPreferences(0) store through saveListPosition; the shuffle and repeat keys go into the
   * named audio preferences; AUTOPLAY_TRACK_KEY is read only from the launching intent.
   */
  private static final String SAVED_LIST_STATE_KEY = "listIndex";
  private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
  private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";

  /**
   * Holds the last text given to setTrackTitle, even when the title view was not found. It is
   * saved in instance state and compared with the no_track string to decide whether a new title
   * may replace the current one.
   */
  private String statusText;
  /**
   * The activity's playlist. After onServiceConnected it can be the very object the service holds,
   * and the manager's LOADED and EXPANDED broadcasts replace it.
   */
  private Playlist playlist;
  /**
   * Cancelled and cleared in onStop so a background cache scan does not outlive the visible
   * activity.
   */
  private CacheUpdateTask cacheTask;
  /**
   * Created in onCreate; onStart and onStop register and unregister all three receivers through
   * it, so it must exist before the first onStart.
   */
  private LocalBroadcastManager broadcastManager;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  private Toast toast = null;
  /**
   * Cached seek bar. onStop clears it and updatePlayerUi finds it again on each call.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private static boolean firstRun = true;
  /**
   * onCreate sets it to false. When true, refreshList and onServiceConnected start track 0 once
   * the service is available and then clear it.
   */
  private boolean refreshPending;
  /**
   * Stays -1 until onCreate reads the default display's rotation.
   */
  private int displayRotation = -1;
  /**
   * Read by the blinker runnable to choose the next visibility and flipped after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configRetained;

  protected RecyclerView recyclerView;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy; onServiceDisconnected
   * and onStop only change serviceBound, so this reference can outlive the binding.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection. While it is null, the download and delete actions fall back to sending
   * intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioCacheApi pendingTask;
  /**
   * The toolbar refresh item, or null when onCreateOptionsMenu removed it. startRefreshing and
   * stopRefreshing swap its action view between a progress layout and none.
   */
  private MenuItem refreshItem;

  /**
   * Holds the vibrant swatch color once onToolbarSwatchReady receives a value other than -1; it is
   * then used as the control panel background.
   */
  private int toolbarColor;
  /**
   * -1 means not resolved yet; onCreate then takes the app label's resource id.
   */
  int appLabelId = -1;
  /**
   * Both colors start at this fixed value and keep it until applyThemeColors finds a theme color
   * or receives a swatch color.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * True while the track details dialog (id 2) is meant to be on screen. Its OK and cancel
   * listeners clear it, and it survives configuration changes through instance state.
   */
  boolean showingTrackInfo;
  /**
   * The item whose metadata is being fetched. When it is non-null, onSaveInstanceState stores it
   * and onCreate treats the fetch as still in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Track index taken from the launching intent; -1 means none. refreshList or onServiceConnected
   * uses it at most once and then resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * These strings fill the sections of dialog 2. onPrepareDialog hides any section whose string is
   * null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the details dialog, captured in onSaveInstanceState and reapplied after the
   * dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * The running metadata task. It is cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The value hasNewHtml compares against. It is volatile so a change made on another thread is
   * seen by the UI thread, and it survives recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  private boolean serviceBound = false;
  /**
   * bindRequested stops onStart from calling bindService a second time before the connection
   * callback has set serviceBound; onStop clears both after unbinding.
   */
  private boolean bindRequested = false;
  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * Set by startRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
   * can start the spinner once it finds the item.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist comes
   * from the manager rather than from fixed resources.
   */
  private boolean needRefreshAction;
  /**
   * True when the resource arrays describe a playlist that must be expanded by the manager.
   * onRestart and onStop act only when it is set.
   */
  private boolean playlistExpandable;

  // set ringtone fields
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode, keeps the chosen menu action and track across the permission
   * dialogs and the write-settings screen; -1 in either field means no request is waiting.
   */
  private int pendingTrackIndex = -1;
  /**
   * These four flags gate both the context menu entries and their handlers; showShareAction
   * decides whether the toolbar share action stays in the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Created with the activity on the main thread. Track-info callbacks post dialog work through it
   * so that dialog calls run on that thread.
   */
  private final Handler handler = new Handler();
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  // toggles the current time label while playback is paused
  private Blinker blinker = new Blinker(new Runnable()
  {
    public void run()
    {
      TextView textView = currentTimeView;
      if (textView != null)
      {
        // The tick applies the stored state first and then inverts it, so the label alternates
        // between VISIBLE and INVISIBLE on each tick; stopBlinking stops the blinker and forces
        // the label back to VISIBLE.
        if (blinkVisible)
          textView.setVisibility(View.VISIBLE);
        else
          textView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and the current time label from the service. It reschedules itself one
   * second later only while the service reports it is playing, so a pause ends the chain until
   * updatePlayerUi posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      AudioService service = audioService;
      SeekBar seekBar = Audio625046.this.seekBar;
      if (service != null && seekBar != null)
      {
        int position = service.getPosition();
        String timeString = "";
        // The service reports -1 when it has no position; the label then shows 0:00 instead of a
        // formatted time.
        if (position != -1)
        {
          seekBar.setProgress(position);
          timeString = TimeFormatter.format(position);
        }
        else
        {
          seekBar.setProgress(position);
          timeString = "0:00";
        }

        setCurrentTime(timeString);
        if (service.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio625046_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ACTIVITY_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Reads the parent activity class names from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the share line for an item. With a title, any of artist, album and year that are
   * present are joined by ", " inside parentheses, and a shareable URL is appended after a space.
   * For example, title "Song", artist "A", no album and year "2001" give "Song (A, 2001)". Without
   * a title the URI alone is used and nothing is appended. A null item leaves the text empty. The
   * result is always wrapped in the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String title = item.title;
      if (title == null || title.length() <= 0)
      {
        String itemUrl = item.uri;
        if (itemUrl != null && itemUrl.length() > 0)
          nowPlaying = item.uri;
      }
      else
      {
        String trackInfo = "";

        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parentheses are added only when at least one of the three parts is present, so a
        // bare title gets no empty "()".
        if (hasArtist || hasAlbum || hasYear)
        {
          trackInfo = trackInfo + " (";
          if (hasArtist)
          {
            trackInfo = trackInfo + artist;
            if (hasAlbum)
            {
              trackInfo = trackInfo + ", " + album;

              if (hasYear)
                trackInfo = trackInfo + ", " + year;
            }
            else if (hasYear)
            {
              trackInfo = trackInfo + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            trackInfo = trackInfo + album;

            if (hasYear)
              trackInfo = trackInfo + ", " + year;
          }
          else if (hasYear)
          {
            trackInfo = trackInfo + year;
          }
          trackInfo = trackInfo + ")";
        }

        nowPlaying = title + trackInfo;
        // Reached only when a title exists; in the no-title branch the URI is already the whole
        // text and is not added a second time.
        if (item.isShareableUrl())
        {
          if (nowPlaying.length() > 0)
            nowPlaying = nowPlaying + " ";
          nowPlaying = nowPlaying + item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Starts the playlist manager's LOAD action for PLAYLIST_FILENAME with the given maximum age in
   * milliseconds. The outcome comes back as the LOADED or NOT_LOADED broadcast that
   * PlaylistManagerReceiver handles; NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.cymelin.moksaib.Audio625046.PlaylistManager.action.LOAD",
      null,
      Audio625046.this,
      Audio625046_PlaylistManager.class);
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Stores the request first so that a later permission result can finish it. If
   * WRITE_EXTERNAL_STORAGE is not granted (0 is PERMISSION_GRANTED), it either shows a rationale
   * dialog or asks directly, and onRequestPermissionsResult completes the work. If it is granted,
   * the menu group maps straight to a sound type (1 to 1, 2 to 2, 3 to 4, the values
   * getSoundTypeName accepts) and the pending fields are cleared; any other code sets nothing.
   */
  private void requestPermissionAndSet(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int choice)
          {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
            // showPermissionDialog attaches this one listener to both buttons. OK requests the
            // permission with the stored menu group as the request code, so
            // onRequestPermissionsResult can tell which sound type was asked for.
            switch (choice)
            {
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            case -1:
              ActivityCompat.requestPermissions(Audio625046.this,
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                pendingRequestCode);
              break;
            case -2:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        };
        // Dismissing with back or an outside tap clears the request as well, so a later permission
        // result cannot act on a stale track.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request),
          onClickListener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
          new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
          requestCode);
      }

    }
    else
    {
      int type = 0;
      switch (requestCode)
      {
      case 1:
        type = 1;
        setAsSound(trackIndex, type);
        break;
      case 2:
        type = 2;
        setAsSound(trackIndex, type);
        break;
      case 3:
        type = 4;
        setAsSound(trackIndex, type);
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Used when the app may not change system settings. OK opens the system write-settings screen
   * for this package with request code 50, and onActivityResult then checks again and, if allowed,
   * continues into requestPermissionAndSet with the saved group and track. Cancel or dismiss
   * clears the request.
   */
  private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int choice)
      {
        switch (choice)
        {
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.cymelin.moksaib"));
          startActivityForResult(intent, 50);
          break;
        case -2:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      onClickListener, cancelListener);
  }

  /**
   * Hands sourcePlaylist to the service while keeping the service's current track selected. If the
   * service's list is not equal to this.playlist and is not the same list as the source, it
   * returns without changing the service. Otherwise the source's current index is taken from the
   * service's list when that index still holds the current item, or else found in the source by
   * item and then by URI. For example, service index -1 and the current item at position 7 of the
   * source make 7 the source's current index. A null service list skips straight to handing the
   * source over.
   */
  private void mergePlaylist(Playlist sourcePlaylist)
  {
    AudioService serviceForList = audioService;
    if (serviceForList != null && sourcePlaylist != null)
    {
      Playlist targetPlaylist = serviceForList.getPlaylist();
      if (targetPlaylist != null)
      {
        if (!targetPlaylist.isEqualTo((Object) playlist))
        {
          if (!targetPlaylist.isSameAs(sourcePlaylist))
            return;

          int trackIndex = targetPlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSameTrack(targetPlaylist.getItem(trackIndex), serviceForList.getCurrentItem()))
          {
            AudioItem mediaItem = serviceForList.getCurrentItem();
            if (mediaItem != null)
            {
              trackIndex = sourcePlaylist.indexOf(mediaItem);

              if (trackIndex == -1)
                trackIndex = sourcePlaylist.indexOfUri(mediaItem.uri);
            }
            else
            {
              trackIndex = -1;
            }
          }

          // An index that is not found stays -1 and fails this check, so the source keeps its own
          // current index.
          if (sourcePlaylist.isValidIndex(trackIndex))
          {
            sourcePlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Copies the service's playback state so that saveListPosition and the rows read the same
        // state the service has.
        sourcePlaylist.playbackState = serviceForList.getPlaybackState();
      }
      serviceForList.setPlaylist(sourcePlaylist);
      // Every setPlaylist call in this activity is followed by resetting startIndex to 0.
      serviceForList.startIndex = 0;
    }
  }

  /**
   * Reuses one Toast so that quick repeated mode taps replace the shown text instead of queueing
   * several toasts; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A primaryColor of -1 means no swatch color: the active color then comes from the toolbar
   * theme's text color, and if that theme cannot be resolved the previous activeColor stays. The
   * inactive color starts equal to the active one and becomes the theme's secondary color when the
   * theme resolves. Play, pause, prev, next, the title and both time labels get the active color;
   * the shuffle and repeat indicators get the inactive one until their update methods recolor them
   * by mode.
   */
  private void applyThemeColors(int primaryColor)
  {
    Context themeContext;

    if (primaryColor != -1)
    {
      activeColor = primaryColor;
    }
    else
    {
      int toolbar_theme_id = ThemeUtils.resolveResourceId(this,
        TOOLBAR_THEME_ATTR_ID);
      if (toolbar_theme_id != 0)
      {
        themeContext = ThemeUtils.createThemedContext(this, toolbar_theme_id);
        activeColor = ThemeUtils.getTextColor(themeContext);
      }
    }

    inactiveColor = activeColor;

    int toolbar_theme_id = ThemeUtils.resolveResourceId(this, TOOLBAR_THEME_ATTR_ID);
    if (toolbar_theme_id != 0)
    {
      themeContext = ThemeUtils.createThemedContext(this, toolbar_theme_id);
      inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
    }

    ImageView iconView = (ImageView) findViewById(R.id.play);
    if (iconView != null)
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    iconView = (ImageView) findViewById(R.id.pause);
    if (iconView != null)
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(activeColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(activeColor);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(activeColor);

    iconView = (ImageView) findViewById(R.id.prev);
    if (iconView != null)
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    iconView = (ImageView) findViewById(R.id.next);
    if (iconView != null)
      iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    iconView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iconView != null)
      iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    iconView = (ImageView) findViewById(R.id.indicator_repeat);
    if (iconView != null)
      iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid, and that the item is not a live stream, showing a long toast (duration 1 is
   * LENGTH_LONG) at the first failure. It then sends the item, the playlist folder and the sound
   * type to SetRingtoneService.
   */
  private void setAsSound(int firstTrackIndex, int type)
  {
    if (isStorageMounted())
    {
      Playlist list = playlist;
      if (list != null)
      {
        AudioItem audioItem = null;
        int trackIndex = firstTrackIndex;
        if (list.isValidIndex(trackIndex))
          audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          if (!audioItem.type.isLiveStream())
          {
            // Only type 1, the ringtone type in getSoundTypeName, needs a phone radio;
            // notification and alarm sounds go ahead on devices without one.
            if ((hasTelephony()) || (type != 1))
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else
            {
              Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                1).show();
            }
          }
          else
          {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              1).show();
          }
        }
        else
        {
          Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            1).show();
        }
      }
      else
      {
        Toast.makeText(this,
          R.string.error_no_playlist,
          1).show();
      }
    }
    else
    {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(type)),
        1).show();
    }
  }

  /**
   * Finds the label once and caches it. onStop does not clear this cache, unlike the title and
   * seek bar caches.
   */
  private void setTotalTime(String totalTime)
  {
    TextView textView = totalTimeView;
    if (textView == null)
    {
      textView = (TextView) findViewById(R.id.time_total);
      totalTimeView = textView;
    }
    if (textView != null)
    {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTime(String currentTime)
  {
    TextView textView = currentTimeView;
    if (textView == null)
    {
      textView = (TextView) findViewById(R.id.time_current);
      currentTimeView = textView;
    }
    if (textView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * The index must refer to the adapter's list, because the item is read through the adapter. The
   * method sets the activity playlist's current index, gives that playlist to the service with
   * autoplay off, and sends the play action with TRACK_INDEX. Without an adapter, item or service
   * nothing is sent, although the current index has already been set.
   */
  private void playTrack(int trackIndex)
  {
    Playlist list = playlist;
    if (list != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

    if (audioItem != null)
    {
      AudioService service = audioService;
      if (service != null)
      {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        Intent intent = new Intent(service.getPlayAction(),
          null,
          Audio625046.this,
          service.getClass());
        intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes updatePlayerUi's check for a null view pass, so the
        // title is replaced with the service's now-playing text.
        trackTitleView = null;
        // If the binding was lost, it is requested again with the play intent; otherwise the UI is
        // refreshed at once.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * Records statusText before the view lookup, so saved state keeps the text even while the
   * controls are not inflated.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    TextView textView = trackTitleView;
    if (textView == null)
    {
      textView = (TextView) findViewById(R.id.track_title);
      trackTitleView = textView;
    }
    if (textView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the sound types 1, 2 and 4 to their display names. Any other value throws
   * IllegalArgumentException, for example "Invalid type: 3". Callers in this activity only pass
   * the three accepted values.
   */
  private String getSoundTypeName(int type)
  {
    int idStringId = 0;
    switch (type)
    {
    case 1:
      idStringId = R.string.ringtone;
      break;
    case 2:
      idStringId = R.string.notification_sound;
      break;
    case 4:
      idStringId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: ".concat(
        String.valueOf(type)));
    }
    return getString(idStringId);
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage fails the
   * check.
   */
  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return "mounted".equals(state);
  }

  /**
   * Publishes a new trackless playlist carrying the name, current modes and activity class as the
   * manager's current playlist before starting EXPAND, so the manager has the object to fill when
   * the intent arrives. The resource array ids tell it where the track data is, and
   * SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME. The refresh
   * spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.cymelin.moksaib.Audio625046.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio625046_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio625046/playlist_1072808_841869_625046";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio625046_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio625046_track_files);
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio625046_track_titles);
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio625046_track_descriptions);
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio625046_track_types);
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }

  /**
   * Creates the adapter on the first call or swaps in the new playlist, then restores the saved
   * scroll position. When a service is bound it may start playback: autoPlayTrack first, otherwise
   * track 0 if refreshPending is set. With neither set it returns before touching refreshPending.
   */
  private void refreshList()
  {
    RecyclerView view = recyclerView;
    if (view == null)
      return;

    RecyclerView.Adapter adapter = view.getAdapter();

    if (adapter == null)
    {
      PlaylistAdapter adapterRecyclable = new PlaylistAdapter(
        this, this, this, playlist, R.layout.audio_list_row_audio625046);
      recyclerView.setAdapter(adapterRecyclable);
    }
    else
    {
      PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (currentAdapter != null)
      {
        currentAdapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    AudioService service = audioService;
    Playlist sourceList = playlist;
    if (sourceList != null && service != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean autoPlay = sourceList.isSameAs(service.getPlaylist());
        // Reads as stopped, or paused on a different playlist. A service paused on this same list
        // is left alone so its track is kept; autoPlay holds whether the two lists are the same.
        if (service.isStopped() || service.isPaused() && !autoPlay)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        if (!refreshPending)
          return;
        boolean autoPlay = sourceList.isSameAs(service.getPlaylist());
        if (service.isStopped() || service.isPaused() && !autoPlay)
          playTrack(0);
      }
      refreshPending = false;
    }
  }

  /**
   * A named preferences file, separate from the getPreferences(0) store used for the list
   * position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.cymelin.moksaib.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * getSavedRepeatMode supplies OFF when nothing was saved, so the playlist, service and OFF
   * fallbacks below apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null)
    {
      Playlist list = playlist;
      if (list != null)
        mode = list.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null)
    {
      Playlist list = playlist;
      if (list != null)
        mode = list.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException for a stored string that names no constant;
   * setRepeatMode writes mode.name(), so values it saved read back unchanged.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      String savedMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(savedMode);
    }
    return mode;
  }

  /**
   * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default and the shuffle key.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      String savedMode = prefs.getString(PLAYLIST_SHUFFLE_MODE,
        Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    return mode;
  }

  /**
   * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
   * saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int firstVisibleItem = prefs.getInt(SAVED_LIST_STATE_KEY, 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(firstVisibleItem);
    }
  }

  /**
   * Called from onPause and before a refresh. findFirstCompletelyVisibleItemPosition returns -1
   * when no row is fully visible, for example with an empty list, and that is stored as 0. commit
   * writes synchronously, so the values are on disk before the method returns.
   */
  private void saveListPosition()
  {
    LinearLayoutManager layout = layoutManager;
    if (layout != null)
    {
      int first_visible = layout.findFirstCompletelyVisibleItemPosition();

      if (first_visible == -1)
        first_visible = 0;

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(SAVED_LIST_STATE_KEY, first_visible);
          Playlist list = playlist;
          if (list != null)
          {
            editor.putString(PLAYER_STATE_KEY, list.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, list.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Lazily finds the seek bar, zeroes it, and resets the current time label to 0:00.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    SeekBar view = seekBar;
    if (view != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True when a service is bound and its playlist isSameAs the activity's list, whether or not
   * audio is actually playing. The UI paths gate on this so that playback of another list does not
   * show on this screen.
   */
  private boolean isPlaylistPlaying() {
    boolean isPlaying = false;
    AudioService service = audioService;
    if (service != null)
    {
      Playlist serviceList = service.getPlaylist();
      Playlist playingList = playlist;
      isPlaying = playingList != null && playingList.isSameAs(serviceList);
    }

    return isPlaying;
  }

  /**
   * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }

  /**
   * Resolves a cache file name to a path through the cache service and checks that the file
   * exists. It returns false when the service is unbound or the name is null or empty.
   * CacheUpdateTask calls it from its background thread.
   */
  private boolean isCachedFileReady(String filepath)
  {
    boolean ready = false;
    AudioCacheService service = cacheService;
    if ((service != null) && (filepath != null) && (filepath.length() > 0))
    {
      String path = cacheService.getItemPath(filepath);
      File file = new File(path);
      ready = file.exists();
    }
    return ready;
  }

  /**
   * True when html is non-null and differs from lastBadHtml; while lastBadHtml is null, any
   * non-null string counts as new.
   */
  private boolean hasNewHtml(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. When no TelephonyManager is returned,
   * telephony is assumed to be present.
   */
  private boolean hasTelephony()
  {
    boolean hasTelephony = true;

    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null)
    {
      switch (telephonyManager.getPhoneType())
      {
      case 0:
        hasTelephony = false;
        break;
      default:
        hasTelephony = true;
        break;
      }
    }
    return hasTelephony;
  }

  /**
   * trackItem must not be null. For stream metadata the title becomes the item title, with the
   * song title after two line separators when there is one, for example "Radio", a blank line,
   * then "Tune". The stream section lists online or offline status (online other than 0 means
   * online), listeners, peak, maximum and bitrate. Artist, album and year are always emptied, so
   * onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo)
  {
    String description = "";

    if (trackInfo != null && trackInfo.isStream())
    {
      String newline = System.getProperty("line.separator");
      if (trackInfo.getSongTitle().length() <= 0)
      {
        trackInfoTitle = trackItem.title;
      }
      else
      {
        trackInfoTitle = trackItem.title + newline + newline + trackInfo.getSongTitle();
      }

      int statusResourceId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

      description = getString(statusResourceId) + newline +
        getString(R.string.metadata_current_listeners,
        trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
        getString(R.string.metadata_bitrate, trackInfo.bitrate);
    }
    else
    {
      trackInfoTitle = trackItem.title;
    }

    trackInfoShoutcast = description;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }

  /**
   * Clears the task and item first, so onSaveInstanceState stops treating a fetch as pending. The
   * dialog work is posted to the main-thread handler, which removes progress dialog 3, fills the
   * details, resets the scroll to the top, and shows dialog 2, whose content onPrepareDialog then
   * binds.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    Handler h = handler;
    if (h != null)
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL, and any
   * other constant through the default branch, set the shuffle drawable with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int drawableId = R.drawable.ic_shuffle_black_24dp;
      int color = inactiveColor;
      switch (mode)
      {
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(drawableId));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      case SHUFFLE:
        color = activeColor;
        break;
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(drawableId));
        color = inactiveColor;
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity playlist, reshuffling it when turning shuffle on, and then to
   * the service's playlist. The service's list is reshuffled only when there is no activity list
   * or the two orders differ, so when both fields point at one object it is shuffled once and
   * keeps the same order. The mode is then saved and an optional toast is shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    Playlist nowPlaying;
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    if (audioService != null)
      nowPlaying = audioService.getPlaylist();
    else
      nowPlaying = null;

    if (nowPlaying != null)
    {
      nowPlaying.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!nowPlaying.hasSameOrder(playlist))))
      {
        nowPlaying.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
        prefsEditor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. Both ONE_TRACK and ALL_TRACKS end with the
   * active color applied after the switch, while OFF and the default branch use the plain repeat
   * drawable with the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      int drawableId = R.drawable.ic_repeat_black_24dp;
      int color = inactiveColor;
      switch (mode)
      {
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      case ALL_TRACKS:
        color = activeColor;
        repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
        repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, PRIMARY_COLOR_ATTR_ID));
        break;
      case ONE_TRACK:
        drawableId = R.drawable.ic_repeat_one_black_24dp;
        color = activeColor;
        repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
        break;
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
        color = inactiveColor;
      }

      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Unlike shuffle, the repeat mode goes to the service through its own setter rather than through
   * its playlist; it is also set on the activity list and saved to preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(REPEAT_MODE, mode.name());
        prefsEditor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * Both buttons share one callback, which tells them apart by the which argument; cancelListener
   * covers back presses and outside taps.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener).create();
    dialog.show();
  }

  /**
   * Visibility 0 is VISIBLE and 8 is GONE. Pause is shown only when the caller reports playing and
   * this list is the service's list; otherwise play is shown, so playback of another list shows
   * the play button here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    int visibility4Play = 0;
    int visibility4Pause = 8;

    if ((playing) && (isPlaylistPlaying()))
    {
      visibility4Play = 8;
      visibility4Pause = 0;
    }

    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
    {
      playButton.setVisibility(visibility4Play);
    }

    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
    {
      pauseButton.setVisibility(visibility4Pause);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettingsAndSet uses for the system settings screen. The
    // stored request resumes only when both pending values are set and the grant is now present;
    // otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
        {
          requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onClick(View clicked)
  {
    if (clicked == null)
      return;

    int id = clicked.getId();
    int trackIndex = 0;

    // Play hands the activity playlist to the service and plays its current index, or index 0 when
    // there is no playlist. A current index of -1 is passed on as it is.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio625046.this, audioService.getClass());

        if (playlist != null)
        {
          trackIndex = playlist.getCurrentIndex();
        }

        serviceIntent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio625046.this, audioService.getClass());

        startService(serviceIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio625046.this, audioService.getClass());

        startService(serviceIntent);
      }
    }
    else if (id == R.id.prev)
    {
      // When this list is the service's list the step goes to the service; otherwise only the
      // list's own current index moves and the rows are redrawn, without starting playback. The
      // audioService access is safe here because isPlaylistPlaying is true only when a service is
      // bound.
      if (isPlaylistPlaying())
      {
        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Audio625046.this, audioService.getClass());

        startService(serviceIntent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(Audio625046.this,
          R.string.error_no_playlist,
          1).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio625046.this, audioService.getClass());

        startService(serviceIntent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(Audio625046.this,
          R.string.error_no_playlist,
          1).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between the two shuffle modes and shows a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
          getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
          getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF,
          getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * These are the context menu group ids. onCreateRowContextMenu adds items with the literal groups 6,
   * 1, 2, 3 and 4, so those literals must stay equal to these. The item id of every entry is the
   * track index.
   */
  private static final int RINGTONE_MENU = 1;
  private static final int NOTIFICATION_MENU = 2;
  private static final int ALARM_MENU = 3;
  private static final int SHARE_MENU = 4;
  private static final int TRACK_INFO_MENU = 6;
  private static final int DOWNLOAD_MENU = 11;
  private static final int DOWNLOAD_LATER_MENU = 12;
  private static final int CANCEL_DOWNLOAD_MENU = 13;
  private static final int PLAY_LATER_MENU = 14;
  private static final int PLAY_NEXT_MENU = 15;
  private static final int PAUSE_MENU = 16;
  private static final int STOP_MENU = 17;
  private static final int RESET_MENU = 18;
  private static final int DELETE_FILE_MENU = 19;

  /**
   * The item id is the track index and the group id picks the action. Unknown groups go to the
   * superclass. Every handled group returns true even when its guards skip the action.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == ALL_TRACKS_MENU)
      return super.onContextItemSelected(item);

    int origin = -1;
    switch (item.getGroupId())
    {
    default:
      return super.onContextItemSelected(item);
    // trackInfoItem has to be set before showDialog(3), because onPrepareDialog for the progress
    // dialog reads it to start the metadata task.
    case TRACK_INFO_MENU:
      if (playlist != null)
      {
        AudioItem thisItem = playlist.getItem(id);
        if (thisItem != null)
        {
          trackInfoItem = thisItem;
          showDialog(3);
        }
      }
      break;
    // The chain first needs the system write-settings grant on API 23 and up and then the storage
    // permission: settings screen, onActivityResult, requestPermissionAndSet, an optional
    // permission dialog, onRequestPermissionsResult, and finally setAsSound.
    case RINGTONE_MENU:
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          requestPermissionAndSet(RINGTONE_MENU, id);
        }
        else
        {
          requestWriteSettingsAndSet(RINGTONE_MENU, id);
        }
      }
      break;
    case NOTIFICATION_MENU:
      if (notificationEnabled)
      {
        if (canWriteSettings())
        {
          requestPermissionAndSet(NOTIFICATION_MENU, id);
        }
        else
        {
          requestWriteSettingsAndSet(NOTIFICATION_MENU, id);
        }
      }
      break;
    case ALARM_MENU:
      if (alarmEnabled)
      {
        if (canWriteSettings())
        {
          requestPermissionAndSet(ALARM_MENU, id);
        }
        else
        {
          requestWriteSettingsAndSet(ALARM_MENU, id);
        }
      }
      break;
    // Shares plain text through ACTION_SEND. The text is built from the row's item, falls back to
    // the app name when it is empty, and a toast is shown instead when the item or playlist is
    // missing.
    case SHARE_MENU:
      if (shareEnabled)
      {
        int trackIndex = id;
        Intent intent = null;

        if (this.playlist != null)
        {
          AudioItem item4Share = this.playlist.getItem(trackIndex);

          String shareText = null;
          if (item4Share != null)
          {
            shareText = buildNowPlayingText(item4Share);

            if (shareText.length() == 0)
              shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelId));
            intent = new Intent("android.intent.action.SEND");

            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
        {
          startActivity(intent);
        }
      }
      break;
    // Builds a PLAY intent for AudioService that carries the track index, playlist id, manager
    // prefix, title, and a PendingIntent that reloads PLAYLIST_FILENAME, and wraps it in its own
    // PendingIntent for the cache service to fire. A bound cache service gets it directly;
    // otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
    case DOWNLOAD_MENU:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(id);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          int notificationId = NotificationIds.nextId();
          Playlist thePlaylist = this.playlist;

          String text = audioItem.title;

          Intent intent = new Intent("com.cymelin.moksaib.audio.action.PLAY",
            null,
            this,
            AudioService.class);
          intent.putExtra("com.cymelin.moksaib.extra.TRACK_INDEX", id);
          intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
          if (thePlaylist != null)
          {
            intent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_ID",
              thePlaylist.id);
          }
          intent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_MANAGER_PREFIX", Audio625046_PlaylistManager.getPrefsPrefix());
          if ((text != null) && (!text.isEmpty()))
          {
            intent.putExtra("com.cymelin.moksaib.extra.TITLE", text);
          }

          Intent loadIntent = Audio625046_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          int loadRequestCode = NotificationIds.nextId();
          PendingIntent loadPendingIntent = PendingIntent.getService(this,
            loadRequestCode,
            loadIntent,
            0);

          intent.putExtra("com.cymelin.moksaib.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

          // A new id per download gives each PendingIntent its own request code, so one download's
          // pending play intent is not matched to or replaced by another's.
          int requestCode = notificationId;

          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

          if (pendingIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent serviceIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              serviceIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", audioItem.uri);
              boolean autoDownload = true;
              serviceIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", autoDownload);
              serviceIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(serviceIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Queues a download without the playback intent: a bound cache service is called directly,
    // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
    case DOWNLOAD_LATER_MENU:
      if (this.playlist != null)
      {
        AudioItem thisItem = this.playlist.getItem(id);
        if ((thisItem != null) && (thisItem.isDownloadable()) && (!thisItem.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent serviceIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            serviceIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", thisItem.uri);
            boolean autoDownload = false;
            serviceIntent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", autoDownload);
            startService(serviceIntent);
          }
          else
          {
            this.cacheService.downloadFile(thisItem.uri);
          }
        }
      }
      break;
    // Cancelling needs a bound cache service; with none bound the selection does nothing.
    case CANCEL_DOWNLOAD_MENU:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem thisItem = this.playlist.getItem(id);
        if (thisItem != null)
        {
          this.cacheService.cancelDownload(thisItem.uri);
        }
      }
      break;
    // Deletes the cached copy, through the bound service when there is one and otherwise through a
    // DELETE intent.
    case DELETE_FILE_MENU:
      if (this.playlist != null)
      {
        AudioItem thisItem = this.playlist.getItem(id);
        if (thisItem != null)
        {
          if (this.cacheService == null)
          {
            Intent serviceIntent = new Intent("com.cymelin.moksaib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

            serviceIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", thisItem.uri);
            startService(serviceIntent);
          }
          else
          {
            this.cacheService.deleteItem(thisItem.uri);
          }
        }
      }
      break;
    // Both entries start the chosen track at once through playTrack.
    case PLAY_LATER_MENU:
    case PLAY_NEXT_MENU:
      playTrack(id);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case PAUSE_MENU:
      // Pause acts only when this list is the service's list and the row is its current track, so
      // it cannot pause some other track.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean isValid = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id));
        if (isValid)
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      break;
    case STOP_MENU:
      // Same guard as pause: only the current track of the service's own list is stopped.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean isValid = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id));
        if (isValid)
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      break;
    case RESET_MENU:
      if (this.audioService != null)
      {
        if (this.playlist != null)
        {
          // Seeking to 0 applies only when this playlist is the one playing and the track is
          // current. The cached size is reset whenever the cache service is bound. origin != -1
          // marks that something changed and the list needs a redraw.
          boolean isValid = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id));
          if (isValid)
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null)
            {
              this.cacheService.setItemSize(this.playlist.getItemUri(id), 0);
            }
            origin = 1;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setItemSize(this.playlist.getItemUri(id), 0);
            origin = 1;
          }
          if (origin != -1)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    }
    return true;
  }

  /**
   * The controls stub is inflated before any button lookup because the buttons live in the
   * music_controls layout. Saved state is restored, and then the playlist is either built from
   * resources and shown at once, or requested from the manager. Views, colors and the content ad
   * are set up last.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio625046_activity_title);

    // setInflatedId(-1) uses View.NO_ID, so the inflated controls keep the id from their own
    // layout; the stub is hidden only if inflation returns nothing.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View controls = stub.inflate();
      if (controls == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; the share actions pass it to ColorUtils.getAppName.
    if (appLabelId == -1)
      appLabelId = ColorUtils.getAppNameRes(this);

    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // These keys must match the ones written in onSaveInstanceState. A restored pending item
      // also counts as restoring track info, which changes the playlist load age below.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved title text back into the label, and caches the view on the way.
      if (statusText != null)
        setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the launching intent names no track.
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // While the manager is already loading or expanding, no new request is started and its
    // broadcast will supply the playlist; otherwise the arrays decide between a fixed list and a
    // manager load.
    if (!Audio625046_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio625046_track_types, R.array.Audio625046_track_files);
      if (!playlistExpandable)
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio625046/playlist_1072808_841869_625046";
        builder = builder.addTracks(this,
          R.array.Audio625046_track_files,
          R.array.Audio625046_track_titles,
          R.array.Audio625046_track_descriptions,
          R.array.Audio625046_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();

        // refreshList runs before the service is bound here, so it only installs the adapter and
        // scroll position; playback decisions happen in onServiceConnected.
        refreshList();
      }
      else
      {
        needRefreshAction = true;
        long maxAge = 0L;
        // The max age is 0 when track info is showing or being restored, otherwise 86400000 ms,
        // which is 24 hours.
        if (!showingTrackInfo && !restoringTrackInfo)
          maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
    else
    {
      // Only a fresh start derives expandability again; after recreation the saved values are
      // kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio625046_track_types, R.array.Audio625046_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio625046_PlaylistManager.isExpanding(this))
        startRefreshing();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Assumes getSystemService returns the WindowManager, so only the display is null-checked.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: 3 is an indeterminate progress dialog whose cancel cancels the metadata task
   * and removes the dialog, and 2 is the details dialog. The inflated view of dialog 2 is kept in
   * trackInfoView for onPrepareDialog and onSaveInstanceState. Any other id goes to the
   * superclass.
   */
  protected Dialog onCreateDialog(int id)
  {
    Object dialog = null;
    switch (id)
    {
    default:
      dialog = super.onCreateDialog(id);
      break;
    case 3:
      ProgressDialog progress_dialog = new ProgressDialog(this);
      dialog = progress_dialog;
      progress_dialog.setMessage(getString(R.string.getting_track_info));
      progress_dialog.setIndeterminate(true);
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      };
      progress_dialog.setOnCancelListener(onCancelListener);
      break;
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(
        this).setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, closeListener)
        .setOnCancelListener(cancelListener);

      dialog = builder.create();
    }

    return (Dialog)dialog;
  }

  /**
   * The share action is forced into the toolbar with its icon, or removed. The refresh item is
   * kept only when needRefreshAction is set, and a refresh started before the menu existed gets
   * its spinner here. The superclass's three-argument variant finishes the menu.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem shareActionItem = menu.findItem(R.id.share);
      if (shareActionItem != null)
      {
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        startRefreshing();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Loads the content ad again into the same layout once the superclass signals a delayed ad load.
   */
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata fetch, drops the service reference and stops the blinker before the
   * superclass teardown; unbinding is done earlier, in onStop.
   */
  public void onDestroy()
  {
    TrackInfoTask task = trackInfoTask;
    if (task != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  /**
   * Menu actions: refresh saves the scroll position before expanding the playlist. The shuffle
   * items leave itemHandled false, so the superclass also receives them.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean itemHandled = false;

    int itemId = item.getItemId();

    if (itemId == R.id.goto_current_track)
    {
      itemHandled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    else if (itemId == R.id.stop)
    {
      itemHandled = true;
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(),
          null,
          Audio625046.this,
          audioService.getClass());

        startService(intent);
      }
    }
    else if (itemId == R.id.refresh)
    {
      itemHandled = true;
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
    }
    else if (itemId == R.id.share)
    {
      itemHandled = true;
      Intent shareIntent = null;
      String shareText = "";

      // The service text is preferred when it has a track, but not the no_track placeholder, with
      // a shareable URI appended after a space. Without a service track the playlist's current
      // item is used, and if the text is still empty, the app name.
      if ((audioService != null) && (audioService.hasTrack())) {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareableUrl()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (shareText.length() == 0)
        shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelId));
      shareIntent = new Intent("android.intent.action.SEND");

      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);

      startActivity(shareIntent);
    }
    else if (itemId == R.id.repeat_mode_all)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        itemHandled = true;
      }
    }
    else if (itemId == R.id.repeat_mode_off)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        itemHandled = true;
      }
    }
    else if (itemId == R.id.repeat_mode_single)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        itemHandled = true;
      }
    }
    else if (itemId == R.id.shuffle_mode_off)
    {
      itemHandled = false;
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
    else if (itemId == R.id.shuffle_mode_on)
    {
      itemHandled = false;
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }

    return (itemHandled) || (super.onOptionsItemSelected(item));
  }

  /**
   * Saves the list position on every pause and ends the retained-configuration window.
   */
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    configRetained = false;
  }

  /**
   * For dialog 2, each of the five sections (heading, divider line, text) is shown only when its
   * string is non-empty, and the title falls back to track_has_no_title. For dialog 3, it starts
   * the metadata fetch matching the item type, or posts the dialog's removal when there is no
   * item.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          String title = trackInfoTitle;
          if ((title == null) || (title.length() <= 0))
          {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the dialog's views are laid out; scrolling before
            // layout would have no content height to move within.
            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
              scroller.post(new Runnable() {
                public void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = trackInfoItem;
      if (item != null)
        if (item.type.isLiveStream())
        {
          // A new stream URI starts StreamMetadataTask; otherwise the dialog shows empty stream
          // info at once.
          if (hasNewHtml(item.uri))
          {
            trackInfoItem = item;
            TrackInfoTaskListener listener = new TrackInfoTaskListener()
            {
              public void onTrackInfoLoaded(TrackInfo2 info) {
                showTrackInfo(item, info);
              }
            };
            StreamMetadataTask task = new StreamMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, TrackInfo2.empty());
          }

        }
        else
        {
          trackInfoItem = item;
          TrackInfoTaskListener listener = new TrackInfoTaskListener()
          {
            public void onTrackInfoLoaded(TrackInfo2 info) {
              showTrackInfo(item, info);
            }
          };
          if (item.isAsset())
          {
            AssetMetadataTask task = new AssetMetadataTask(listener);

            trackInfoTask = task;
            try
            {
              String path = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The playlist folder is prefixed to relative asset paths, for example folder
              // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder leaves the URI
              // as it is.
              if ((folder != null) && (!"".equals(folder)))
              {
                path = folder + "/" + path;
              }
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null)
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(3);
                    showTrackInfo(item, TrackInfo2.empty());
                  }
                });
            }
          }
          else
          {
            FileMetadataTask task = new FileMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      else if (handler != null)
        handler.post(new Runnable() {
          public void run() {
            removeDialog(3);
          }
        });
    }
  }

  /**
   * Checks the submenu entries that match the current modes; the repeat entry defaults to off for
   * any mode that is neither ONE_TRACK nor ALL_TRACKS.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    int menuItemId;
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubmenu != null)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          menuItemId = R.id.shuffle_mode_off;
        else
          menuItemId = R.id.shuffle_mode_on;

        shuffleMenuItem = shuffleSubmenu.findItem(menuItemId);

        if (shuffleMenuItem != null)
        {
          shuffleMenuItem.setChecked(true);
        }
      }
    }

    shuffleMenuItem = menu.findItem(R.id.repeat_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu repeatSubmenu = shuffleMenuItem.getSubMenu();
      if (repeatSubmenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        menuItemId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK:
          menuItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          menuItemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        shuffleMenuItem = repeatSubmenu.findItem(menuItemId);

        if (shuffleMenuItem != null)
        {
          shuffleMenuItem.setChecked(true);
        }
      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the menu groups passed through requestPermissionAndSet and map to
   * sound types 1, 2 and 4. 0 is PERMISSION_GRANTED, and an empty grantResults array, as from an
   * interrupted request, counts as denial. The pending fields are cleared on every path, including
   * codes passed to the superclass.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    int type = 0;
    switch (requestCode)
    {
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
      {
        type = 1;
        setAsSound(pendingTrackIndex, type);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
      {
        type = 2;
        setAsSound(pendingTrackIndex, type);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
      {
        type = 4;
        setAsSound(pendingTrackIndex, type);
      }
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are reloaded on return. EXPANDED expands again, SAVED loads with a
   * 24-hour max age, and any other status leaves the list as it is.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio625046_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * flag.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match those read in onCreate. The scroll offset is read from the live dialog only
   * while it is showing; otherwise it is not written and onCreate falls back to 0.
   */
  public void onSaveInstanceState(Bundle out)
  {
    super.onSaveInstanceState(out);
    if (trackInfoItem != null)
      out.putParcelable("GettingTrackInfo", trackInfoItem);

    out.putString("LastBad7Html", lastBadHtml);

    out.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null)
      {
        trackInfoScrollY = scroller.getScrollY();
        out.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    out.putString("TrackInfoTitle", trackInfoTitle);
    out.putString("TrackInfoAlbum", trackInfoAlbum);
    out.putString("TrackInfoArtist", trackInfoArtist);
    out.putString("TrackInfoYear", trackInfoYear);
    out.putString("TrackInfoShoutcast", trackInfoShoutcast);
    out.putString("TrackInfoDescription", trackInfoDescription);

    out.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    out.putBoolean("NeedRefreshAction", needRefreshAction);
    out.putBoolean("PlaylistIsExpandable", playlistExpandable);

    out.putString("StatusText", statusText);
  }

  /**
   * Binds with the START action unless bound or already requested, and registers each receiver
   * only while its field is null; onStop clears the fields, so each start and stop pair registers
   * exactly once. updatePlayerUi runs before the connection arrives and shows the no-track state
   * until then.
   */
  public void onStart()
  {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      Intent intent = new Intent("com.cymelin.moksaib.audio.action.START",
        null,
        this,
        AudioService.class);
      intent.putExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cymelin.moksaib.broadcast.STATE_CHANGED");

      filter.addAction("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED");

      filter.addAction("com.cymelin.moksaib.broadcast.POSITION_CHANGED");

      filter.addAction("com.cymelin.moksaib.broadcast.TRACK_CHANGED");
      filter.addAction("com.cymelin.moksaib.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.cymelin.moksaib.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }

    }

    updatePlayerUi();
  }

  public void onStop()
  {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding, so two writes
    // to the file do not overlap.
    if ((playlistExpandable) && (!Audio625046_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so that the next start looks them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshing();
  }

  @Override
  public void onItemClick(int trackIndex)
  {
    // Negative indexes are ignored.
    if (trackIndex < 0)
      return;
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Adds entries only for a valid index. The group literals must match the menu constants, and
   * every item id is the track index. The ringtone entry also needs a phone radio, and track info
   * is offered only when the item exists.
   */
  @Override
  public void onCreateRowContextMenu(ContextMenu contextMenu, int trackIndex)
  {
    Playlist list = playlist;
    ContextMenu menu = contextMenu;
    boolean enableRingtone = ringtoneEnabled;
    boolean enableNotification = notificationEnabled;
    boolean enableAlarm = alarmEnabled;
    boolean enableShare = shareEnabled;
    if (list != null)
    {
      if ((list.isValidIndex(trackIndex)))
      {
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null)
        {
          menu.setHeaderTitle(item.title);
          menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((enableRingtone) && (hasTelephony()))
        {
          menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (enableNotification)
        {
          menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (enableAlarm)
        {
          menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (enableShare)
          menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A vibrant color of -1 leaves the panel background unchanged; the muted color goes to
   * applyThemeColors, where -1 means the theme colors are used instead.
   */
  protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
  {
    if (vibrantColor != -1)
    {
      toolbarColor = vibrantColor;
      LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlPanel != null)
      {
        controlPanel.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(mutedColor);
  }

  protected void onUserLeaveHint() {
  }

  /**
   * On connection it stores the service, refreshes the UI and resumes blinking if this list is
   * paused. It then reconciles playlists: a non-empty service list that isSameAs the activity's is
   * adopted, so both fields share one object; an empty or missing one is replaced by the
   * activity's list; a different list is left alone. A pending autoplay track or refresh then
   * starts playback.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = ((AudioService) binder.serviceReference.get());
      serviceBound = true;
      updatePlayerUi();

      if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        startBlinker();
      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist serviceList = audioService.getPlaylist();
        if ((serviceList != null) && (serviceList.size() != 0))
        {
          if (playlist.isSameAs(serviceList))
          {
            // Adopting the service's object means later index and mode changes on this.playlist
            // are seen by the service directly.
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (newAdapter != null)
              newAdapter.setPlaylist(serviceList);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }

      refreshModeIndicators();
    }

    // Only the bound flag changes; the audioService reference stays until onDestroy.
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Selects the shared cache file and then merges this activity's own cache file into it.
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = ((AudioCacheService) binder.serviceReference.get());
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteFile("Audio625046_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingTask = null;
    }
  };

  /**
   * The playlist is published through the manager's static field before SAVE starts, so the
   * manager has the object to write when it handles the intent.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.cymelin.moksaib.Audio625046.PlaylistManager.action.SAVE",
      null,
      this,
      Audio625046_PlaylistManager.class);
    saveIntent.putExtra("com.cymelin.moksaib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Audio625046_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  private void refreshModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Finds the seek bar again on each call. Without a service, or with another list playing, the
   * controls are reset to the no-track state and the rows redrawn. Otherwise the bar is sized to
   * the track duration, the title is replaced only when it is not cached or shows the placeholder,
   * times are formatted with -1 shown as 0:00, and the one-second updater is posted if playing.
   */
  private void updatePlayerUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      AudioService service = audioService;
      if ((service == null) || (!isPlaylistPlaying())) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (!service.hasTrack())
        {
          seekBar.setProgress(0);
        }
        else
        {
          int duration = service.getDuration();
          seekBar.setMax(duration);

          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle(service.getNowPlayingText());
          }
          int position = service.getPosition();
          String timeString;
          if (position != -1) {
            seekBar.setProgress(position);
            timeString = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setCurrentTime(timeString);

          duration = service.getDuration();
          String formattedDuration;
          if (duration != -1) {
            formattedDuration = TimeFormatter.format(duration);
          } else {
            formattedDuration = "0:00";
          }
          setTotalTime(formattedDuration);

          if (service.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        // The listener seeks only for user drags, and only when this list is the service's list;
        // the label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
          {
            if ((fromTouch) && (audioService != null))
            {
              if (isPlaylistPlaying())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(service.isPlaying());
      }
    }
  }

  /**
   * Stops the blinker only once the time label is cached, and forces the label visible (0 is
   * VISIBLE) so a pause tick cannot leave it hidden.
   */
  private void stopBlinking() {
    if (blinker != null)
    {
      TextView textView = currentTimeView;
      if (textView != null)
      {
        blinker.stop();
        int visibility = 0;
        textView.setVisibility(visibility);
      }
    }
  }

  private void startBlinker()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * With a menu item present the spinner shows now; without one progressWhenReady is set so
   * onCreateOptionsMenu starts it later.
   */
  private void startRefreshing()
  {
    boolean progressWhileWaiting = true;
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
      progressWhileWaiting = false;
    }
    progressWhenReady = progressWhileWaiting;
  }

  private void stopRefreshing()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressWhenReady = false;
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.cymelin.moksaib.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED take the manager's current playlist, reapply the saved modes, merge it
   * into the service and redraw; LOADED also saves the list and refreshes the player UI.
   * NOT_LOADED falls back to expanding, ERROR stops the spinner for ERROR_EXPANDING, and SAVED is
   * ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before this.playlist is replaced, so it compares the service with the old list;
        // the service takes the new list when it had none or had the same list.
        boolean mergeList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio625046_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);
          refreshList();
          refreshModeIndicators();
          savePlaylist();
          if (mergeList)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlayerUi();

          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            startBlinker();
          }
        }
      }
      else if ("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean mergeList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio625046_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);
          refreshList();
          refreshModeIndicators();
          if (mergeList)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshing();
      }
      else if (!"com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.cymelin.moksaib.Audio625046.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusStr = intent.getStringExtra("com.cymelin.moksaib.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // valueOf throws for a status string that names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
          default:
            break;
          case ERROR_EXPANDING:
            stopRefreshing();
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless this list is the service's list. STATE_CHANGED updates the
   * buttons, title and blinker for each state and then redraws the rows; its STATE extra must name
   * a PlaybackState constant. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED
   * and ERROR update the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.cymelin.moksaib.broadcast.STATE_CHANGED".equals(action))
      {
        String stateStr = intent.getStringExtra("com.cymelin.moksaib.extra.STATE");
        intent.getIntExtra("com.cymelin.moksaib.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

        switch (state)
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
          // A real title is blanked on stop, while the no_track placeholder is kept.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle("");
          }
          break;
        case Playing:
          updatePlayerUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinker();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.cymelin.moksaib.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.cymelin.moksaib.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.cymelin.moksaib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String newText = intent.getStringExtra("com.cymelin.moksaib.extra.NOW_PLAYING_TEXT");

        // Empty text shows the placeholder; non-empty text while the service is stopped and a real
        // title is showing blanks the title, as on a stop.
        if ((newText == null) || (newText.length() == 0))
        {
          newText = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          newText = "";
        }

        setTrackTitle(newText);
      }
      else if (!"com.cymelin.moksaib.broadcast.TRACK_CHANGED".equals(action)
        && "com.cymelin.moksaib.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the current playback.
  final class CacheUpdateTask extends AsyncTask
  {
    /**
     * The task reads every field through this reference, so it must be set before the task is
     * executed.
     */
    Audio625046 activity;

    /**
     * For each playlist item the cache knows, a cached flag is cleared unless
     * NetworkState.isWifi() is true and the file exists, and a DOWNLOADED item becomes cached
     * under that same test or falls back to NONE. With a service bound it also downloads QUEUED
     * items when NetworkState.isAvailable() is true, stops PLAYING or STREAMING entries that are
     * not the current track of this list, and marks the current track STREAMING, PLAYING or
     * PAUSED. The loops stop early once the task is cancelled.
     */
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;

      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        boolean wifiOnly = NetworkState.isWifi();
        boolean queueWhenWifiUnavailable = NetworkState.isAvailable();

        if (activity.audioService != null)
        {
          boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          // isCurrentItem is only used together with isPlaying, so the item chosen when another
          // list is playing does not affect the outcome.
          if (isPlaying)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int n = activity.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.cacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached)
                {
                  boolean isCached = (wifiOnly) && (activity.isCachedFileReady(cacheItem.fileName));

                  if (!isCached)
                  {
                    activity.cacheService.setItemCached(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean isCached = (wifiOnly) && (activity.isCachedFileReady(cacheItem.fileName));

                  if (isCached)
                  {
                    activity.cacheService.setItemCached(url, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // Only downloadable items that are not live streams are queued for download.
                if ((queueWhenWifiUnavailable) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isPlaying) || (!isCurrentItem)))
                {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }

              }

              // The live state of the current track overrides whatever the cache recorded; a
              // service that is neither playing nor paused leaves the entry as it is.
              if ((isPlaying) && (isCurrentItem))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url,
                      CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.cacheService.setItemStatus(url,
                      CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else {
                  boolean isPaused = activity.audioService.isPaused();

                  if (isPaused) {
                    activity.cacheService.setItemStatus(url,
                      CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          int n = activity.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (activity.cacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached)
                {
                  boolean isCached = (wifiOnly) && (activity.isCachedFileReady(cacheItem.fileName));

                  if (!isCached)
                  {
                    activity.cacheService.setItemCached(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean isCached = (wifiOnly) && (activity.isCachedFileReady(cacheItem.fileName));

                  if (isCached)
                  {
                    activity.cacheService.setItemCached(url, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }

      // True when any cache entry changed, which tells onPostExecute whether to redraw.
      return Boolean.valueOf(changed);
    }

    protected final void onCancelled()
    {
    }

    /**
     * Runs on the main thread and redraws the rows only when the task finished uncancelled,
     * something changed, and the list view exists.
     */
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
