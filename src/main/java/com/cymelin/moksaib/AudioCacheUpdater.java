/*
 * Marks one key as downloaded in a named cache index and writes that index back to its file. The
 * map comes from the registry if one is registered, otherwise from the saved file, otherwise it is
 * a new empty map. The service runs in the foreground like AudioCacheSaver. The reply broadcast
 * copies every extra of the request.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one:
 * action SET_DOWNLOADED marks KEY as cached and DOWNLOADED at PATH in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) and writes the file.
 * It answers SAVED or ERROR with all the extras it received (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cymelin.moksaib.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cymelin.moksaib.extra.KEY");
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);

            // A registered map is changed in place, so AudioCacheService's copy sees the update
            // too; otherwise the file is read, and a missing file starts a new map with the
            // default capacity.
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in, null);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // The path and the cached flag are set before the status, so a status listener on a
            // registered map finds the entry complete.
            map.setPath(key, intent.getStringExtra("com.cymelin.moksaib.extra.PATH"));
            map.setCached(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException e) {
            // Any read, parse or write failure gives ERROR; a registered map may already hold the
            // new values by then.
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.cymelin.moksaib.AudioCacheUpdater.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver gets back whatever it sent, such as
        // the AUTOPLAY flag.
        resultIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
