/*
 * Holds one lookup result, either stream statistics from StreamMetadataTask or file tags, built
 * only through the factory methods. forStream sets the stream flag and leaves the tag strings
 * empty. forTags clears the statistics and turns null tags into empty strings. A single EMPTY
 * instance stands for "no information".
 */
package com.cymelin.moksaib;

/**
 * The result of a track-info lookup: SHOUTcast statistics for a stream, or the tags of a file or
 * asset. Strings are never null and numbers are 0 where the lookup gives none.
 */
public final class TrackInfo2 {
    /**
     * Built once, so empty() always returns the same object and an identity check with == detects
     * it.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(false, "", 0, 0, 0, 0, 0, 0, "", "", "");

    private final boolean stream;
    private final String songTitle;
    /**
     * The stream-status value from the status page; 0 for tag results.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo2(boolean stream, String songTitle, int online, int currentListeners, int uniqueListeners,
                       int peakListeners, int maxListeners, int bitrate, String artist, String album, String year) {
        this.stream = stream;
        this.songTitle = songTitle;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The shared "no information" instance; callers compare it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * Its arguments are used as given, so the stream parser must pass them in exactly this order.
     */
    static TrackInfo2 forStream(String songTitle, int online, int current, int unique, int peak, int max, int bitrate) {
        return new TrackInfo2(true, songTitle, online, current, unique, peak, max, bitrate, "", "", "");
    }

    static TrackInfo2 forTags(String title, String artist, String album, String year) {
        // Every tag goes through orEmpty, so callers never have to null-check a tag.
        return new TrackInfo2(false, orEmpty(title), 0, 0, 0, 0, 0, 0, orEmpty(artist), orEmpty(album), orEmpty(year));
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /** The stream's current song, or a file's title tag. */
    public String getSongTitle() {
        return songTitle;
    }

    /** True only for the result of a StreamMetadataTask. */
    public boolean isStream() {
        return stream;
    }
}
