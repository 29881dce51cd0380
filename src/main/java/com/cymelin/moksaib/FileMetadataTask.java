/*
 * Reads a track's tags in the background: doInBackground opens a MediaMetadataRetriever on the
 * first parameter, readTags maps its tags with fallbacks into a TrackInfo2, and release frees the
 * retriever on every path.
 */
package com.cymelin.moksaib;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the title, artist, album and year tags of a URL or file path. */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        String source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only sources starting with http or https take the overload with a header map, passed
            // empty here; everything else is opened as a path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The tags of the retriever's source; artist falls back to the album artist, year to the date. */
    static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Example: a date "2019-03-14" gives year "2019"; a date shorter than four characters
            // leaves year null.
            if (date != null && date.length() >= 4) {
                year = date.substring(0, 4);
            }
        }
        return TrackInfo2.forTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() is declared to throw IOException, which is why the catch is here.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
