/*
 * Loads one saved cache index off the main thread. It opens the named private file, parses it with
 * AudioCacheMap.readFrom and registers the result under the file name. It then reports the outcome
 * in a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The caller's
 * MERGE_AND_DELETE flag is sent back unchanged, so the receiver knows what to do with the loaded
 * map.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map under that name
 * (AudioCacheService.registerCache) and then answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cymelin.moksaib.extra.FILENAME");
        String result = "LOADED";

        // A missing file gets its own answer and is not treated as an error; a parse failure,
        // which readFrom reports as an IOException, gives ERROR and leaves nothing registered.
        try (InputStream in = openFileInput(filename)) {
            // Registered before the reply, because AudioCacheService looks the map up by name.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in, null));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.cymelin.moksaib.AudioCacheLoader.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cymelin.moksaib.extra.FILENAME", filename);
        resultIntent.putExtra("com.cymelin.moksaib.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cymelin.moksaib.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
