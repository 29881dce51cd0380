/*
 * Reads an asset's audio tags in the background with a MediaMetadataRetriever limited to the
 * asset's part of its file, using FileMetadataTask's helpers to read the tags and release the
 * retriever; any runtime failure yields null.
 */
package com.cymelin.moksaib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title, artist, album and year tags of an asset, then closes its descriptor. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The release and the close run on every path, including the null return.
            FileMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }
}
