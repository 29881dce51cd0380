/*
 * startRun builds a ScreenRun, makes every shadow media source report DURATION, mounts external
 * storage, installs the media provider from SetRingtoneServiceTest and records RINGTONE_SET
 * broadcasts; stopRun closes the screen, the receivers and the run. Tests reach the screen through
 * open or openLoaded, then act on it through click, tapRow, chooseMenu and chooseRowMenu, each of
 * which ends with idle or handOn so that queued messages and started services have run before the
 * asserts. Views are found by id on the current activity, and row forces a layout when the
 * RecyclerView has not placed the wanted row yet.
 */
package com.cymelin.moksaib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a screen's jobs as a user would: the screen is started as the launcher starts it, the
 * services it starts and binds are handed on (ScreenRun), and the views, toasts, dialogs,
 * broadcasts and started activities are read. Each screen has a subclass that names the screen
 * and runs every job test below. The screen's playlist holds an asset, a remote file, a stream and
 * a podcast whose feed has one episode, in that order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {
    /** Length of every track the shadow player plays, 3:00. */
    static final int DURATION = 180000;

    /** The SetRingtoneService's RINGTONE_SET broadcasts seen so far. */
    private final List<Intent> soundsSet = new ArrayList<>();
    /**
     * Filled by receive and unregistered in stopRun, so no receiver outlives its test.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    protected ScreenRun run;
    protected Application app;
    protected AudioService audioService;
    /**
     * Null until open runs, so stopRun closes a screen only if one was opened; each open replaces
     * it, so only the latest screen is closed there.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    /** The screen under test. */
    protected abstract Class<? extends Activity> screen();

    /** The screen's name as its resources use it, e.g. Audio625048. */
    protected String name() {
        // Used to build resource and file names, e.g. name() + "_playlist.json".
        return screen().getSimpleName();
    }

    @Before
    public void startRun() throws IOException {
        run = new ScreenRun();
        // Taken from the run, so the asserts read the same service the screen's started and bound
        // intents are handed to.
        app = run.app;
        audioService = run.audioService;
        // Every data source reports 180000 ms and no prepare delay, so every track shows as 3:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY so the ringtone, notification and alarm jobs have
        // a media store to write to.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                soundsSet.add(intent);
            }
        }, filter);
    }

    /**
     * Closes the screen, its receivers and the run: LocalBroadcastManager is one instance for
     * the whole test JVM.
     */
    @After
    public void stopRun() {
        if (controller != null) {
            // Steps the screen down in the order Android uses: pause, stop, destroy.
            controller.pause().stop().destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Closed last, after the screen and receivers that depend on it.
        run.close();
    }

    private void receive(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        // Registered through the app, the same context stopRun unregisters through.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // Playlist rows once the manager has expanded the playlist: the feed's entry replaces the
    // podcast track.
    static final int ASSET = 0;
    static final int FILE = 1;
    static final int STREAM = 2;
    static final int EPISODE = 3;

    @Test
    public void opensAndListsItsPlaylist() throws Exception {
        openLoaded();
        // Four rows: asset, file, stream and the single episode that took the podcast's place.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(title(FILE), rowTitle(FILE));
        assertEquals("Episode one", rowTitle(EPISODE));
        // No track has been chosen yet, so the title view shows no_track.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // the expanded playlist was saved, and the next start loads it from the file
        assertTrue(new File(app.getFilesDir(), name() + "_playlist.json").exists());
        // The services the closed screen started are handed on first; the reopened screen must
        // then start LOAD, because the expanded playlist is now saved.
        controller.pause().stop().destroy();
        handOn();
        open(null);
        Intent load = nextStartedService();
        assertTrue(load.getAction().endsWith("action.LOAD"));
        // Emptied before LOAD is run by hand, so the services LOAD starts are not mixed up with
        // those already queued.
        shadowOf(app).clearStartedServices();
        run.run(load);
        idle();
        assertEquals("Episode one", rowTitle(EPISODE));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        openLoaded();
        tapRow(FILE);
        assertTrue(audioService.isPlaying());
        assertEquals(title(FILE), text(R.id.track_title));
        // DURATION of 180000 ms shows as 3:00, and the seek bar's max is the same number of
        // milliseconds.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(DURATION, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // Only the playing row shows its indicator.
        assertEquals(View.VISIBLE, row(FILE).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(ASSET).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void theNotificationReopensTheScreen() throws Exception {
        openLoaded();
        tapRow(FILE);
        // The tap intent of the foreground notification must name the screen class, so each
        // subclass checks its own screen.
        PendingIntent tap = shadowOf(audioService).getLastForegroundNotification().contentIntent;
        assertEquals(screen().getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseAndResume() throws Exception {
        openLoaded();
        tapRow(FILE);
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void previousAndNext() throws Exception {
        openLoaded();
        tapRow(FILE);
        click(R.id.next);
        // Next from FILE (row 1) goes to STREAM (row 2); prev comes back to FILE.
        assertEquals(title(STREAM), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title(FILE), text(R.id.track_title));
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        openLoaded();
        tapRow(FILE);
        chooseMenu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping resets the shown position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seeking() throws Exception {
        openLoaded();
        tapRow(FILE);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 60000 ms
        // shows as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle();
        assertEquals(60000, audioService.getPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtons() throws Exception {
        openLoaded();
        // One shuffle click turns shuffle on; repeat goes from off to one track on the first click
        // and to all tracks on the second, and both modes are stored under their enum names.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        openLoaded();
        chooseMenu(R.id.shuffle_mode_on);
        chooseMenu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        // The second open must read the stored modes back into the menu's checked items.
        controller.pause().stop().destroy();
        openLoaded();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAStream() throws Exception {
        openLoaded();
        // The stream's info is filled in off the main thread, hence awaitTrackInfo; the title
        // starts with the playlist title and ends with the stream's current song.
        chooseRowMenu(STREAM, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertTrue(textIn(info, R.id.title_text).startsWith(title(STREAM)));
        assertTrue(textIn(info, R.id.title_text).endsWith("Morning song"));
        assertTrue(textIn(info, R.id.shoutcast_text).contains("Listeners: 12 (15 unique)"));
        assertTrue(textIn(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception {
        openLoaded();
        chooseRowMenu(FILE, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        // A track without tags falls back to its playlist title and description, and a file shows
        // no stream section.
        assertEquals(infoTitle(FILE), textIn(info, R.id.title_text));
        assertEquals(description(FILE), textIn(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        openLoaded();
        chooseRowMenu(ASSET, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals(infoTitle(ASSET), textIn(info, R.id.title_text));
        assertEquals(description(ASSET), textIn(info, R.id.description_text));
    }

    @Test
    public void shareFromTheRowMenu() throws Exception {
        openLoaded();
        chooseRowMenu(FILE, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text fills listening_to with the title, a space and the track's location.
        assertEquals(activity.getString(R.string.listening_to, title(FILE) + " " + trackUrl(FILE)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromTheMenu() throws Exception {
        openLoaded();
        // nothing chosen yet: the app's name
        chooseMenu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Once a track has been tapped, the menu shares that track instead of the app's name.
        tapRow(STREAM);
        chooseMenu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, title(STREAM) + " " + trackUrl(STREAM)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissions() throws Exception {
        openLoaded();
        // Write settings refused, so the job first asks for it in a dialog and only then for
        // storage.
        allowWriteSettings(false);
        chooseRowMenu(ASSET, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        clickOk();
        // OK opens the system write-settings screen for a result, which is handed back by hand
        // after access is granted.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Only after write settings is allowed is storage requested; granting it lets the job
        // start the ringtone service, which handOn then runs.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        handOn();
        // One RINGTONE_SET broadcast and a default ringtone URI show the service did its work.
        assertEquals(1, soundsSet.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsNotificationAndAlarmSound() throws Exception {
        // Storage granted before the screen opens; no dialog is answered in this test.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        openLoaded();
        chooseRowMenu(ASSET, R.string.audio_context_menu_notification_sound);
        handOn();
        chooseRowMenu(ASSET, R.string.audio_context_menu_alarm_sound);
        handOn();
        assertEquals(2, soundsSet.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        openLoaded();
        // While the expansion runs, the refresh item carries an action view, which is removed once
        // the answer has been handed on.
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        idle();
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        Intent expand = nextStartedService();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        // The EXPAND intent is run by hand, then handOn runs whatever it starts.
        run.run(expand);
        handOn();
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals("Episode one", rowTitle(EPISODE));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        openLoaded();
        chooseMenu(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlaysTheTrackTheLaunchIntentNames() throws Exception {
        Intent extras = new Intent();
        // The extra holds a row index, here FILE = 1.
        extras.putExtra("AutoPlayTrack", FILE);
        open(extras);
        handOn();
        assertTrue(audioService.isPlaying());
        assertEquals(FILE, audioService.getPlaylist().getCurrentIndex());
        assertEquals(title(FILE), text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        openLoaded();
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up must clear the activities above the launcher and finish this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    // The error paths the jobs rest on

    @Test
    public void withNoPlaylistYetTheControlsSaySo() throws Exception {
        // open without handOn: the screen's LOAD or EXPAND never runs, so it has no playlist.
        open(null);
        // the manager has not answered yet
        assertEquals(0, list().getAdapter() == null ? 0 : list().getAdapter().getItemCount());
        assertTrue(view(R.id.next).performClick());
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatFailsToPlayShowsTheError() throws Exception {
        // An IOException is registered for the file's location, so preparing that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(trackUrl(FILE)), new IOException("unreachable"));
        openLoaded();
        // what the screen shows once it has taken the error
        final List<String> shown = new ArrayList<>();
        IntentFilter error = new IntentFilter("com.cymelin.moksaib.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the title at the moment ERROR arrives, because the player then moves on and the
        // error text is replaced.
        receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(text(R.id.track_title));
            }
        }, error);
        tapRow(FILE);
        assertEquals(1, shown.size());
        assertEquals(activity.getString(R.string.error_unable_to_play, title(FILE)), shown.get(0));
        // the player goes on with the next track
        assertEquals(title(STREAM), text(R.id.track_title));
    }

    @Test
    public void aDamagedPlaylistFileIsBuiltAgain() throws Exception {
        openLoaded();
        controller.pause().stop().destroy();
        handOn();
        // "{" is an incomplete JSON document, so loading the saved playlist fails.
        Files.write(new File(app.getFilesDir(), name() + "_playlist.json").toPath(), "{".getBytes());
        // the screen is left before its load has run, so no screen takes the answer
        open(null);
        Intent load = nextStartedService();
        // The screen is closed before LOAD runs; the next openLoaded must still end up showing the
        // full four-row playlist.
        controller.pause().stop().destroy();
        shadowOf(app).clearStartedServices();
        run.run(load);
        idle();
        openLoaded();
        assertEquals(4, list().getAdapter() == null ? 0 : list().getAdapter().getItemCount());
        assertEquals("Episode one", rowTitle(EPISODE));
    }

    @Test
    public void aRefusedPermissionSetsNoSound() throws Exception {
        openLoaded();
        // write-settings refused on the settings screen
        allowWriteSettings(false);
        chooseRowMenu(ASSET, R.string.audio_context_menu_ringtone);
        clickOk();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED from settings: no storage permission is asked for.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // storage refused
        allowWriteSettings(true);
        // With write settings allowed, the alarm job goes straight to asking for storage; denying
        // it must start no service and set no sound.
        chooseRowMenu(ASSET, R.string.audio_context_menu_alarm_sound);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(nextStartedService());
        assertTrue(soundsSet.isEmpty());
    }

    protected View awaitTrackInfo() throws Exception {
        // The row's context menu is an android.app.AlertDialog; requiring the support-library type
        // skips it and waits for the info dialog.
        await(() -> latestDialog() instanceof android.support.v7.app.AlertDialog && latestDialog().isShowing());
        return latestDialog().findViewById(R.id.scrollview);
    }

    protected static String textIn(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private SharedPreferences modes() {
        // The screens keep their modes under the AudioActivity preferences name, mode 0 (private).
        return app.getSharedPreferences("com.cymelin.moksaib.AudioActivity", 0);
    }

    /** Grants or refuses the app's write-settings access, as the system settings screen does. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for a refusal; the mode is set for this process's uid and the app's
        // package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The location of a track as the screen's track_files array holds it. */
    protected String trackUrl(int position) {
        return track("files", position);
    }

    /** The title the track-info dialog gives a file or asset without tags: its playlist title. */
    protected String infoTitle(int position) {
        return title(position);
    }

    protected String title(int position) {
        return track("titles", position);
    }

    protected String description(int position) {
        return track("descriptions", position);
    }

    /** An entry of one of the screen's four playlist arrays, e.g. Audio625048_track_titles. */
    private String track(String array, int position) {
        // Looks the array up by name, e.g. name() Audio625048 with "titles" gives
        // Audio625048_track_titles; getIdentifier returns 0 when there is no such array, and
        // getStringArray then throws.
        int id = app.getResources().getIdentifier(name() + "_track_" + array, "array", app.getPackageName());
        return app.getResources().getStringArray(id)[position];
    }

    /** Opens the screen as the launcher does, with the given launch extras, and lets it settle. */
    protected Activity open(Intent extras) {
        Intent intent = new Intent(app, screen());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(screen(), intent).setup();
        activity = controller.get();
        // Runs what the screen posted while starting, but does not hand on the services it
        // started.
        idle();
        return activity;
    }

    /** Opens the screen and hands on the services it starts until its playlist is shown. */
    protected Activity openLoaded() throws Exception {
        open(null);
        // handOn runs the services the screen started, which load or expand the playlist and
        // answer the screen.
        handOn();
        return activity;
    }

    protected void idle() {
        ScreenRun.idle();
    }

    protected void handOn() throws Exception {
        run.handOn();
    }

    /** Idles the main looper until the condition holds (results of background tasks). */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idle plus 10 ms, about 5 seconds, for work on other threads to post
        // back; the final call asserts the condition.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** The next service intent the screen started, or null. */
    protected Intent nextStartedService() {
        // Each call takes the next intent off the shadow's queue, so the same intent is not
        // returned twice.
        return shadowOf(app).getNextStartedService();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) throws Exception {
        assertTrue(view(id).performClick());
        handOn();
    }

    protected RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    /** The shown row at the position. */
    protected View row(int position) {
        // Without a layout pass the RecyclerView has made no holders; measuring it at 480 by 800
        // and laying it out makes holders for the rows that fit.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list().layout(0, 0, 480, 800);
            holder = list().findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    protected String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    protected void tapRow(int position) throws Exception {
        assertTrue(row(position).performClick());
        handOn();
    }

    /** Long-presses the row and chooses the context-menu entry with the given text. */
    protected void chooseRowMenu(int position, int textId) throws Exception {
        assertTrue(row(position).performLongClick());
        idle();
        // The long-press menu is read as a framework AlertDialog list, and its items are matched
        // by their text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter items = shadowOf(menu).getAdapter();
        String wanted = activity.getString(textId);
        for (int i = 0; i < items.getCount(); i++) {
            if (wanted.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // No entry carries that text: the test fails, naming the text it looked for.
        throw new AssertionError("no row menu entry " + wanted);
    }

    /** The options menu the screen's toolbar holds. */
    protected Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    /** Chooses an options-menu entry as the toolbar does. */
    protected void chooseMenu(int id) throws Exception {
        // Unlike refresh, the boolean result is not checked; the service work the choice starts is
        // handed on.
        menu().performIdentifierAction(id, 0);
        handOn();
    }

    /** Answers the dialog on top with its positive button. */
    protected void clickOk() {
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
