/*
 * Runs an Android service that keeps a per-file map of downloaded audio items and coordinates
 * helper services that download, save, load, merge and update those maps. Callers either start it
 * with action intents or bind to it for the AudioCacheApi methods. Work goes out to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent, and their
 * results return as local broadcasts to four inner receivers. Those receivers update the map in
 * use, cacheMap, and re-broadcast AudioCache events. Every map is also kept in a static registry
 * by file name, and lastChangeTime versus lastSaveTime decides when the current map needs saving.
 */
package com.cymelin.moksaib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a ServiceBinder wrapping this instance, so bound clients and start intents act
 * on the same cacheMap, file markers and download counters.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file the map in use belongs to. An empty value means no file has been
     * chosen yet, and setCurrentFile then merges into the new file instead of saving first.
     */
    private String currentFileName = "";
    /**
     * Name of a cache file waiting to be loaded once a running save ends. The saver receiver loads
     * it after any save outcome, and loadFile clears it when it starts that same load.
     */
    private String queuedFileName = "";

    /**
     * File being loaded by AudioCacheLoader. loadFile skips a second request for the same name,
     * and cancel, not-found and error results for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * File being saved by AudioCacheSaver. saveCacheFile refuses a second save of the same name,
     * and saver results for other names are dropped. It is reset to empty on every saver outcome
     * and in onCreate and onDestroy.
     */
    private String savingFileName;

    /**
     * Attached to every map the service creates or adopts. Each deletion the map reports becomes
     * DELETED on success or an ERROR with a localized message on failure. Declared before
     * cacheMap, so the field initializer below receives a non-null listener.
     */
    private @NonNull AudioCacheMap.MapDeleteListener deleteCallback =
            new AudioCacheMap.MapDeleteListener() {
                @Override
                public final void onDeleted(
                        @Nullable String key,
                        @Nullable String path,
                        boolean result
                ) {
                    if (result) {
                        broadcastDeleted(key, path);
                    }
                    else {
                        // The error broadcast uses the item key as FILE and places the path inside
                        // the localized message.
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built before onCreate runs. mapStatusCallback is declared further down and is still null at
     * this point, so onCreate attaches it afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Optional outside listener that mapStatusCallback forwards each status change to; while it is
     * null, status changes are only broadcast.
     */
    private CacheStatusListener statusListener;

    /**
     * Time of the latest status change, load or merge. It is compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set to savingStartTime, not to the finish time, when a save succeeds, so a change made while
     * the save ran still counts as unsaved. Example: a save starts at 1000 ms, a status change
     * happens at 1200 ms and SAVED arrives at 1500 ms. lastSaveTime becomes 1000, and since 1200 >
     * 1000, hasChangesSinceSave stays true.
     */
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Created lazily and shared by the foreground notification and the progress updates. Text and
     * progress set on it therefore carry over into later builds unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Package-private. All events are sent and received through this in-process broadcaster, so
     * only receivers inside the app's process see them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download was launched here or reported as running. The set is created on first
     * use and set back to null whenever it becomes empty, so null and empty mean the same.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads that requested the foreground notification. Each finishing, cancelled or
     * failed download counted here lowers it. Reaching zero saves pending changes and leaves the
     * foreground, and the count is clamped at zero so surplus results cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Registry of cache maps by cache-file name. It is static, so maps outlive a destroyed service
     * and are shared by every instance in the process. registerCache creates it lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Capacity passed to every new AudioCacheMap: 4 * 256 = 1024.
     */
    private static final int DEFAULT_CACHE_SIZE = 4 * 256;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Records in private preferences that a cache file was not found or has been merged away,
     * under the key notfound_ followed by the name. Null or empty names are ignored. This class
     * never clears the flag, so mergeAndDeleteFile skips that name from then on.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk asynchronously but updates the in-memory preferences at
                    // once, so an immediate isNotFound already returns true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by setNotFound. It returns false for null or empty names and for
     * names never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Raises activeDownloads before promoting the service, so each call is paired with one later
     * decrement in a receiver. Every download uses the same notification id, so concurrent
     * downloads share one notification instead of stacking.
     */
    private void showForegroundNotification(
            @NonNull Notification notification
    ) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCacheFor(@Nullable String filename) {
        saveCacheFile(filename, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for the named file. Nothing happens if the name is empty, the map is
     * null, or the same file is already being saved. The intent carries only the file name, and
     * the map itself is stored in the static registry under that name first. savingStartTime is
     * stamped here and becomes lastSaveTime when SAVED arrives.
     */
    private void saveCacheFile(@Nullable String filename, @Nullable AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cache);

            intent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            // Started as a foreground service so the start is allowed while the app is in the
            // background on Android 8 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under currentFileName only if a status change, load or merge happened
     * after the start of the last successful save.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            saveCacheFile(currentFileName, cacheMap);
        }
    }

    /**
     * Makes filename the current cache file. If the registry already has a map for it, that map is
     * adopted, and with savePrevious the entries of the map in use are merged into it. Otherwise a
     * new empty map is registered and AudioCacheLoader is asked to fill it from disk. Callers that
     * want the outgoing map kept separately must save it before calling.
     */
    private void switchToFile(
            @NonNull String filename,
            boolean savePrevious
    ) {
        @Nullable AudioCacheMap cache = findCache(filename);
        boolean load = false;

        if (cache == null) {
            load = true;
            // With no map registered under this name, a fresh empty map is registered at once. It
            // is filled later when the loader's LOADED result arrives.
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = mapStatusCallback;
            registerCache(filename, cacheMap);
        } else {
            // Listeners are reattached because onDestroy clears them on the map in use while that
            // map stays registered.
            cache.deleteListener = deleteCallback;
            cache.statusListener = mapStatusCallback;

            // Skipped when both references are the same object, which would otherwise merge a map
            // into itself.
            if (savePrevious && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }

        currentFileName = filename;
        // Runs after currentFileName is updated, so the loader's LOADED result matches the current
        // file and is applied.
        if (load) loadFile(filename);
    }

    /**
     * Each broadcast helper builds an intent with an AudioCache action and the default category
     * and sends it locally. DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and DELETED carry FROM_URI
     * and TO_PATH, while LOADED, SAVED and CANCELLED carry FILENAME.
     */
    final void broadcastDownloaded(
            @Nullable String fromURI,
            @Nullable String toPath
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.cymelin.moksaib.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastDownloading(
            @Nullable String fromURI,
            @Nullable String toPath
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.DOWNLOADING");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.cymelin.moksaib.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sent instead of DOWNLOADING and DOWNLOADED when startDownload finds the cached file still on
     * disk.
     */
    private void broadcastAlreadyInCache(
            @Nullable String fromURI,
            @Nullable String toPath
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.cymelin.moksaib.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Used by both deleteCallback and deleteItem; FROM_URI holds the item key.
     */
    final void broadcastDeleted(
            @Nullable String fromURI,
            @Nullable String toPath
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.cymelin.moksaib.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastLoaded(
            @Nullable String filename
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastSaved(
            @Nullable String filename
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sent for a cancelled save or load, so FILENAME here is a cache-file name, not a download
     * URI.
     */
    final void broadcastCancelled(
            @Nullable String filename
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Generic error with FILE set to an empty string and no ERROR_MESSAGE extra, used when no
     * message is available.
     */
    final void broadcastError() {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.FILE", "");

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Uses the same action as broadcastError, so receivers tell the two apart only by the presence
     * of ERROR_MESSAGE and a non-empty FILE.
     */
    final void broadcastErrorMessage(
            @Nullable String errorFileName,
            @Nullable String errorMessage
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE", errorMessage);
        resultIntent.putExtra("com.cymelin.moksaib.extra.FILE", errorFileName);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * STATUS carries the enum constant's name, for example READY, so receivers can turn it back
     * with CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(
            @Nullable String filename,
            @Nullable CacheItem.CacheState status
    ) {
        Intent resultIntent = new Intent();

        resultIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.STATUS_CHANGE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.cymelin.moksaib.extra.STATUS", status.name());
        resultIntent.putExtra("com.cymelin.moksaib.extra.FILE", filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * True only when the latest change is strictly newer than the start of the last successful
     * save. Both times start at 0, so an instance with no changes never saves through this check.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public @Nullable IBinder onBind(@Nullable Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because the receiver registrations below and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. The id audio_cache must match the
        // one given to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache", channel, NotificationManager.IMPORTANCE_LOW);

            // Low importance with no badge, lights or vibration keeps the download notification
            // quiet, and it is hidden on the lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // A null map or the shared EMPTY placeholder is replaced by a fresh map. The status
        // callback is attached here because it was still null when the field initializer ran.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cacheMap.statusListener = mapStatusCallback;

        // The null checks keep each receiver registered at most once per instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.cymelin.moksaib.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cymelin.moksaib.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cymelin.moksaib.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cymelin.moksaib.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.cymelin.moksaib.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cymelin.moksaib.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.cymelin.moksaib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cymelin.moksaib.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cymelin.moksaib.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.moksaib.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.cymelin.moksaib.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cymelin.moksaib.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result reaches the service while it tears
        // down. The save and load markers are cleared together with them.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save is requested if changes are pending. The saver's result can no longer be
        // received here, because the saver receiver is already gone.
        saveIfChanged();

        // The map stays in the static registry after the service dies, so its listeners are cut to
        // stop callbacks into this destroyed instance.
        if (cacheMap != null)  {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The action is read without a null check, so each start intent has to carry an action.
        // Unknown actions fall through to the return.
        String action = intent.getAction();

        if (action.equals("com.cymelin.moksaib.AudioCache.action.START")) {
            // Nothing to do, the service is simply kept running
        }
        else if (action.equals("com.cymelin.moksaib.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.cymelin.moksaib.extra.ONLY_IF_CHANGED", false);

            // An empty or missing FILENAME means the current cache file. If there is no current
            // file either, saveCacheFor ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even without changes.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCacheFor(filename);
            }
        }
        else if (action.equals("com.cymelin.moksaib.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // loadFile ignores empty names and a name that is already being loaded.
            loadFile(filename);
        }
        else if (action.equals("com.cymelin.moksaib.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.cymelin.moksaib.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cymelin.moksaib.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cymelin.moksaib.extra.AUTOPLAY", false);
            // Optional PendingIntent passed on to the downloader. The DOWNLOADED handler fires it
            // when AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT");

            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.cymelin.moksaib.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");

            deleteItem(fromURI);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Built once with the audio_cache channel and a download icon. It is ongoing and alerts only
     * once, so repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set lazily. Adding a URI that is already present leaves the set unchanged.
     */
    private void trackPendingDownload(@Nullable String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromURI);
    }

    /**
     * False when the set is null, which stands for an empty set.
     */
    final boolean isPendingDownload(@Nullable String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Registers and saves the outgoing map under currentFileName before it is replaced. Both calls
     * ignore an empty name.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, cacheMap);

        saveCacheFor(currentFileName);
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is empty or already being loaded.
     * loadingFileName is set before the start, so a second call in the meantime is skipped. The
     * LOADED result is applied only if the file is still current.
     */
    final void loadFile(@Nullable String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);

            loadingFileName = filename;
            startService(intent);

            // A queued load of the same file is now running, so the queue entry is dropped.
            if (filename.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Example: with currentFileName empty and a map holding downloads made before any file was
     * chosen, setCurrentFile("a") merges those entries into the map for a. A later
     * setCurrentFile("b") saves a's map under a and switches to b without merging. Calling
     * setCurrentFile("b") again returns at once. Empty names are ignored.
     */
    public final void setCurrentFile(@NonNull String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) return;

                // Without a current file the unsaved entries are merged into the new cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }

                // The outgoing map is saved under its own name, then the switch happens without
                // merging, so the two files stay separate.
                saveCurrentCache();
            }

            // Also reached when cacheMap is null after onDestroy, in which case nothing is saved
            // before switching.
            switchToFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current map. It is
     * skipped if the name is flagged not-found or is the current file. loadingFileName is neither
     * checked nor changed, so a merge runs alongside a regular load. Results carrying
     * MERGE_AND_DELETE are handled in AudioCacheLoaderReceiver.
     */
    public final void mergeAndDeleteFile(@NonNull String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename) && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);
                intent.putExtra("com.cymelin.moksaib.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    // Implementation of the AudioCacheApi interface

    @Override
    public final void setItemStatus(
            @NonNull String key,
            CacheItem.CacheState status
    ) {
        // These setters and the getters below do nothing, or return defaults, once cacheMap is
        // null after onDestroy.
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemSize(
            @NonNull String key,
            int size
    ) {
        if (cacheMap != null) {
            cacheMap.setItemSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(
            @NonNull String key,
            int size,
            CacheItem.CacheState status
    ) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemCached(
            @NonNull String key,
            boolean cached
    ) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns true when the URI is already pending, when a cached copy is found on disk, or when a
     * download was launched. It returns false for a null map, a null or empty URI, or when
     * NetworkState reports no network.
     */
    @Override
    public final boolean startDownload(@Nullable String fromURI, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        boolean downloading = false;

        // Checked before any state changes, so repeated requests for a running download start no
        // duplicate and still report success.
        if (isPendingDownload(fromURI)) return true;

        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {
                boolean downloadFile = true;

                // With overwrite false, a cached entry whose file is still on disk is marked READY
                // and reported as ALREADY_IN_CACHE. If the file is gone, the code falls through
                // and downloads it again.
                if (!overwrite && cacheMap.isCached(fromURI)) {
                    String filePath = cacheMap.getItemPath(fromURI);

                    if (new File(filePath).exists()) {
                        downloadFile = false;
                        downloading = true;

                        cacheMap.setItemStatus(fromURI, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(fromURI, filePath);
                    }
                }

                if (downloadFile) {
                    // Without network nothing is queued or started, and false is returned.
                    if (NetworkState.isAvailable()) {
                        cacheMap.setItemStatus(fromURI, CacheItem.CacheState.QUEUED);
                        // The result of mkdirs is ignored; it is false when the directory already
                        // exists.
                        new File(cacheMap.getDirectory()).mkdirs();

                        // The item's path is pointed at a generated temporary location first.
                        // TO_PATH is then read back from the map, so the map and the downloader
                        // agree on the target.
                        String tempExtension = cacheMap.generateTempPath(fromURI);

                        cacheMap.setPath(fromURI, tempExtension);

                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromURI);
                        String filepath = cacheMap.getItemPath(fromURI);

                        intent.putExtra("com.cymelin.moksaib.extra.TO_PATH", filepath);
                        intent.putExtra("com.cymelin.moksaib.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY", autoplay);
                        // The current cache-file name travels with the download, so the receivers
                        // can tell whether a result belongs to the map in use or to another file.
                        intent.putExtra("com.cymelin.moksaib.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.cymelin.moksaib.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            intent.putExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // The downloader always receives OVERWRITE false. The overwrite argument
                        // only decides whether the cached-file shortcut above is used.
                        intent.putExtra("com.cymelin.moksaib.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.cymelin.moksaib.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // Only a download actually started raises activeDownloads by one.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        // The URI is tracked only after the downloader has been started; from then
                        // on isPendingDownload short-circuits repeat requests.
                        startService(intent);
                        trackPendingDownload(fromURI);

                        downloading = true;
                    }
                }
            }
        }

        return downloading;
    }

    @Override
    public final boolean downloadFile(@Nullable String fromURI) {
        // Plain download: no overwrite and no autoplay.
        return startDownload(fromURI, false, false, null);
    }

    @Override
    public final void cancelDownload(@Nullable String fromURI) {
        // Only items that are QUEUED or DOWNLOADING get a cancel request; other states are left
        // alone. Status and counter updates follow in the CANCELLED branch of
        // FileDownloaderReceiver when the downloader reports back.
        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {
                CacheItem.CacheState status = cacheMap.getItemStatus(fromURI);

                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.cymelin.moksaib.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromURI);
                    intent.putExtra("com.cymelin.moksaib.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.cymelin.moksaib.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the file of a cached item and resets the item to uncached and READY. False is
     * returned, and nothing happens, for a null map, a null or empty key, an item that is not
     * cached, or when NetworkState reports no network.
     */
    @Override
    public final boolean deleteItem(@Nullable String key) {
        if (cacheMap != null && key != null) {
            if (key.length() > 0 && NetworkState.isAvailable() && cacheMap.isCached(key)) {
                String path = cacheMap.getItemPath(key);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // Deletion runs in a FileDeleteTask. The callback reads the cacheMap field
                        // when the task completes, not the map that was current when it started.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);

                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // A cached entry whose file is already gone is reset without any
                        // broadcast.
                        cacheMap.setCached(key, false);
                        cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                    }
                }

                // True means the request was accepted, including when the path was empty. The real
                // outcome arrives later as DELETED or ERROR.
                return true;
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty(), false or an empty string when cacheMap is null, so these
     * getters do not return null.
     */
    @Override
    public final CacheItem getItem(@NonNull String filename) {
        return cacheMap != null ? cacheMap.getCacheItem(filename) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(@Nullable String filename) {
        return cacheMap != null ? cacheMap.hasItem(filename) : false;
    }

    @Override
    public final boolean isCachedFile(@Nullable String filename) {
        return cacheMap != null ? cacheMap.isCached(filename) : false;
    }

    @Override
    public final @NonNull String getItemPath(@Nullable String filename) {
        return cacheMap != null ? cacheMap.getItemPath(filename) : "";
    }

    @Override
    public final @NonNull String getItemTempPath(@Nullable String filename) {
        return cacheMap != null ? cacheMap.getItemTempPath(filename) : "";
    }

    @Override
    public final @NonNull String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Applies FileDownloader results to the current map and the download counters. A result is
     * applied to cacheMap when it belongs to the current file or the map already knows the URI.
     * Completed downloads for another cache file are also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.cymelin.moksaib.extra.AUDIO_CACHE_FILENAME");
            // current is true only when the download was started for the cache file now in use. A
            // null file name counts as not current.
            boolean current = file != null && file.equals(currentFileName);

            if ("com.cymelin.moksaib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // Ignored when the download neither belongs to the current file nor is known
                    // to the current map. Otherwise the URI is tracked again, so a download
                    // reported as running counts as pending even if this instance did not start
                    // it.
                    if (!current && !cacheMap.hasItem(fromURI)) return;

                    String toPath = intent.getStringExtra("com.cymelin.moksaib.extra.TO_PATH");

                    cacheMap.setItemStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    trackPendingDownload(fromURI);

                    broadcastDownloading(fromURI, toPath);
                }
            }

            if ("com.cymelin.moksaib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean decrementActiveDownloads = false;
                String fromURI = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (current || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.cymelin.moksaib.extra.TO_PATH");

                        cacheMap.setCached(fromURI, true);
                        cacheMap.setItemStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.cymelin.moksaib.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is no longer available
                                }
                            }
                        }

                        // Decided before the URI is removed from pendingDownloads. Removing it
                        // first would make isPendingDownload false and skip the decrement.
                        if (current || isPendingDownload(fromURI)) decrementActiveDownloads = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromURI, toPath);

                        if (decrementActiveDownloads) {
                            --activeDownloads;

                            // When the last counted download ends, pending changes are saved and
                            // the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file
                    if (!current) {
                        String toPath = intent.getStringExtra("com.cymelin.moksaib.extra.TO_PATH");

                        // All extras of the downloader's result are copied, then the cache file,
                        // key and path are set explicitly. The updater's answers come back to
                        // AudioCacheUpdaterReceiver. If the current map also held the URI, the
                        // pending entry is already gone, so those answers will not lower
                        // activeDownloads a second time.
                        if (file != null && file.length() > 0 && fromURI != null && fromURI.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent setDownloadedIntent = new Intent("com.cymelin.moksaib.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.cymelin.moksaib.extra.AUDIO_CACHE_FILENAME", file);
                            setDownloadedIntent.putExtra("com.cymelin.moksaib.extra.KEY", fromURI);
                            setDownloadedIntent.putExtra("com.cymelin.moksaib.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }

                return;
            }

            if ("com.cymelin.moksaib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (current || cacheMap.hasItem(fromURI)) {
                        // Missing sizes default to 0.
                        long progressBytes = intent.getLongExtra("com.cymelin.moksaib.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cymelin.moksaib.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.cymelin.moksaib.extra.TO_PATH");
                        toPath = toPath != null ? toPath : "";

                        // Strip the path, leaving only the filename on the path
                        int separatorPos = toPath.lastIndexOf('/');

                        // Falls back to a backslash when no slash is found. Example:
                        // /cache/audio/abc.tmp becomes abc.tmp, while a name without separators is
                        // kept as it is.
                        if (separatorPos < 0) separatorPos = toPath.lastIndexOf('\\');

                        if (separatorPos >= 0) {
                            toPath = toPath.substring(separatorPos + 1);
                        }

                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }

                return;
            }

            if ("com.cymelin.moksaib.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (!current && !cacheMap.hasItem(fromURI)) return;

                    cacheMap.setItemStatus(fromURI, CacheItem.CacheState.CANCELLED);

                    // Counters are adjusted only for downloads counted here, using the same rule
                    // as in the DOWNLOADED branch.
                    if (current || isPendingDownload(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.cymelin.moksaib.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (!current && !cacheMap.hasItem(fromURI)) return;

                    cacheMap.setItemStatus(fromURI, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE");

                    // With a message, the error is re-broadcast as an AudioCache ERROR with the
                    // URI as FILE. Without one, the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.cymelin.moksaib.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cymelin.moksaib.extra.FILE", fromURI);

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // The item keeps its ERROR status. Only the pending entry and the active count
                    // are released, so a later startDownload can try again.
                    if (current || isPendingDownload(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a save started by saveCacheFile. Only results for the file in savingFileName
     * count. Each outcome clears the marker and starts any queued load, and only SAVED advances
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();

            if ("com.cymelin.moksaib.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

                if (file != null && file.equals(savingFileName)) {
                    // Uses the start time of this save, so changes made while it ran keep
                    // hasChangesSinceSave true.
                    lastSaveTime = savingStartTime;

                    broadcastSaved(file);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            if ("com.cymelin.moksaib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            if ("com.cymelin.moksaib.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

                if (file != null && file.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for regular loads, which complete a switchToFile, and for
     * merge requests from mergeAndDeleteFile, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();

            if ("com.cymelin.moksaib.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

                if (file != null && file.length() > 0) {
                    // Merge result: the registry's map for the loaded file absorbs the entries of
                    // the map in use and then replaces it. The old file is then deleted, flagged
                    // not-found and unregistered. If no map is registered for the file, nothing is
                    // merged, deleted or broadcast.
                    if (intent.getBooleanExtra("com.cymelin.moksaib.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;

                        if (file != null && file.length() > 0 && !file.equals(currentFileName)) {
                            AudioCacheMap saved = findCache(file);

                            if (saved != null) {
                                saved.deleteListener = deleteCallback;
                                saved.statusListener = mapStatusCallback;

                                if (saved != cacheMap && cacheMap != null) {
                                    saved.mergeFrom(cacheMap);
                                }

                                // The merged map becomes the one in use and is registered under
                                // the current name. The entry for the merged file's own name is
                                // removed further down.
                                cacheMap = saved;
                                registerCache(currentFileName, cacheMap);

                                delete = true;
                            }

                            if (delete) {
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cachedFile = getFileStreamPath(file);
                                String path = cachedFile.getAbsolutePath();

                                if (cachedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // The merged file is not needed anymore, the result is ignored
                                        }
                                    }).execute(path);
                                }

                                // Flags the name, so mergeAndDeleteFile will not request it again.
                                setNotFound(AudioCacheService.this, file);

                                if (file != null && file.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(file);
                                    }
                                }
                            }
                        }

                        if (delete) {
                            // Stamping a change makes the next saveIfChanged write the merged
                            // result under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }

                        return;
                    }

                    // A plain load is applied only while the file is still current, so a load that
                    // finishes after a switch away is dropped. switchToFile with merging adopts
                    // the registry's map for the file. If that map is not the one in use, the
                    // entries of the map in use are merged into it, which keeps items changed
                    // while the load ran.
                    if (file.equals(currentFileName)) {
                        switchToFile(file, true);

                        if (file.equals(queuedFileName)) queuedFileName = "";

                        // Marks the loaded state as changed, so it is written back on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);

                        loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.cymelin.moksaib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);

                    loadingFileName = "";
                }

                return;
            }

            if ("com.cymelin.moksaib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

                // For merge requests a missing file is only flagged. Only a missing file for the
                // pending regular load is reported as an error.
                if (intent.getBooleanExtra("com.cymelin.moksaib.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

                return;
            }

            if ("com.cymelin.moksaib.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");

                // Errors from merge requests are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.cymelin.moksaib.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. For URIs
     * still pending it finishes the download bookkeeping, and on SAVED it also fires autoplay and
     * re-broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();

            if ("com.cymelin.moksaib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cymelin.moksaib.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cymelin.moksaib.extra.PATH");

                    if (intent.getBooleanExtra("com.cymelin.moksaib.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cymelin.moksaib.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is no longer available
                            }
                        }
                    }

                    // A URI still pending here was not counted down in the DOWNLOADED handler, so
                    // this is where its activeDownloads slot is released.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }

                        return;
                    }

                    // URIs no longer pending were already counted down in the DOWNLOADED handler
                    // and are only re-broadcast.
                    broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.cymelin.moksaib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cymelin.moksaib.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.cymelin.moksaib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cymelin.moksaib.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores map under filename in the static registry, replacing any earlier entry, or removes
     * the entry when map is null. Null or empty names are ignored.
     */
    public static void registerCache(@Nullable String filename, @Nullable AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (map != null) caches.put(filename, map);
                else caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static @Nullable AudioCacheMap findCache(@Nullable String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Receives status changes from the maps it is attached to. It is declared last, so it is still
     * null while the cacheMap field initializer runs; onCreate and switchToFile attach it
     * explicitly.
     */
    private @NonNull CacheStatusListener mapStatusCallback =
            new CacheStatusListener() {
                @Override
                public final void onStatusChanged(
                        @Nullable String fileName,
                        CacheItem.CacheState status
                ) {
                    // Each change is stamped, so the next saveIfChanged persists it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(fileName, status);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(fileName, status);
                    }
                }
            };
}
