/*
 * Describes one playable track by its URI, titles, tag fields and TrackType, and can be passed
 * between components as a Parcelable. Two items count as the same track when their uri and type
 * are equal. The type checks decide how the player opens a track and whether the track may be
 * shared or downloaded.
 */
package com.cymelin.moksaib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kind of track, named in each screen's track_types array. */
    public enum TrackType {
        /** A live stream URL. */
        STREAM,
        /** An http(s) URL of one audio file. */
        FILE,
        /** A file name under assets/folder/. */
        ASSET,
        /** An RSS feed URL; expanded into one FILE track per item enclosure. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** The type a track_types entry names: "stream", "file", "asset" or "podcast". */
        public static TrackType parse(String type) {
            // Case and surrounding spaces are ignored, so " Podcast " gives PODCAST; an unknown
            // word makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them (uri, title, description,
            // type name, artist, album, year), so the two methods must change together.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Stream URL, file URL, or asset file name relative to the playlist's folder. */
    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no track" item; it matches no track, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A web address that may be shared. */
    public boolean isShareableUrl() {
        // Streams and podcasts with an http(s) URL can be shared; assets never can.
        return type != TrackType.ASSET && isHttp(uri);
    }

    /** An audio file on the web, which the cache may download. */
    public boolean isDownloadable() {
        // Only FILE tracks with a web URL qualify; streams and podcast feeds are not downloaded,
        // whatever their URL.
        return type == TrackType.FILE && isHttp(uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The same track: equal uri and type. */
    public boolean matches(AudioItem other) {
        // Only the shared EMPTY instance is excluded by reference; a separately built item with
        // the same blank fields still matches another one.
        return other != null && other != EMPTY && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false; matches handles a null second item.
        return a != null && a.matches(b);
    }

    private static boolean isHttp(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name, which createFromParcel turns back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
