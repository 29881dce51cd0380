/*
 * Saves one registered cache index. It looks the map up by file name with
 * AudioCacheService.findCache, writes its JSON through writeTo to a private file of the same name,
 * and announces the result in a local broadcast. It runs as a foreground service with a
 * notification on the "audio_cache" channel.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.registerCache) to that
 * file in the app's private files and answers SAVED, CANCELLED (no map registered) or ERROR.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate means it happens before the first intent is handled.
        startForeground(this);
    }

    /** AudioCacheService starts the saver and the updater as foreground services. */
    static void startForeground(Service service) {
        // Every service that calls this takes an id from NotificationIds.nextId(); the
        // notification carries only a title and a sync icon.
        service.startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "SAVED";

        if (map == null) {
            // No map is registered under this name, so there is nothing to write and the existing
            // file stays as it is.
            result = "CANCELLED";
        } else {
            // MODE_PRIVATE replaces the previous contents of the file; an IOException while
            // opening or writing gives ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent("com.cymelin.moksaib.AudioCacheSaver.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
