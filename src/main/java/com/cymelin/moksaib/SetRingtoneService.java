/*
 * Turns an audio item into the system ringtone, notification or alarm sound in a single background
 * pass. onHandleIntent reads the item, asset folder and sound type from the intent. copyTrack
 * places the file in the public folder for that type, either by copying an asset or by downloading
 * it. The file is then inserted into the MediaStore and set as the default for the type. Success
 * or an IOException message is sent back as a local broadcast that carries all of the request's
 * extras.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the
 * matching public folder, adds it to the MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cymelin.moksaib.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra("com.cymelin.moksaib.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            File file = copyTrack(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // For the three known types exactly one flag is true; any other type value is saved to
            // the ringtones folder with all three flags false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
            // The default is set from the MediaStore uri, not the file path, so the insert has to
            // succeed first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = new Intent("com.cymelin.moksaib.SetRingtoneService.RINGTONE_SET");
        } catch (IOException e) {
            result = new Intent("com.cymelin.moksaib.SetRingtoneService.ERROR");
            result.putExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE", e.getMessage());
        }
        // The request's extras, including the audio item, are copied so receivers can tell which
        // track the result belongs to.
        result.putExtras(intent);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /* Copies the asset, or downloads the file, into the public folder of the sound type. */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the item's uri, so two items ending in the
        // same segment overwrite each other's file.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                Uri.parse(item.uri).getLastPathSegment());
        if (!item.isAsset()) {
            HttpDownloader.download(item.uri, file, null, null, new HttpDownloader.ProgressCallback() {
                @Override
                public int chunkSize() {
                    return 64 * 1024;
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            });
            return file;
        }
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // Assets are looked up under folder/uri when a folder is given; for example folder
        // "sounds" and uri "bell.ogg" open "sounds/bell.ogg".
        InputStream in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // The finally block still closes the asset stream if opening or writing the output file
        // fails.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return file;
    }
}
