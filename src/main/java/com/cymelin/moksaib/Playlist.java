package com.cymelin.moksaib;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a shuffle mode and a repeat mode. Indices are positions
 * in the list as shown; the play order is the list order, or a shuffled order in SHUFFLE mode.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the current track moves on: MANUAL by the user, COMPLETED when a track ends. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** Stable identity, sent as PLAYLIST_ID. */
    public String id;
    public String name;
    /** The asset folder: the name up to its first '/'. */
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The activity that owns the playlist. */
    String className;

    private final List<AudioItem> items;
    /** order[k] is the index of the k-th track played in SHUFFLE mode. */
    private final int[] order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(name);
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    private static String folderOf(String name) {
        int slash = name != null ? name.indexOf('/') : -1;
        return slash >= 0 ? name.substring(0, slash) : "";
    }

    /** True when an entry of the two arrays (types first) names an expandable track type. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The item at i, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: equal ids. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks, by uri, in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < order.length; k++) {
            if (!items.get(trackAt(k)).uri.equals(other.items.get(other.trackAt(k)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order; the current track stays current and is played first. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++) {
            order[k] = shuffled.get(k);
        }
    }

    /**
     * Moves the current index to the track played before it. At the start of the play order it
     * wraps to the end only in ALL_TRACKS mode. False when there is no track to move to.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int k = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (k < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            k = items.size() - 1;
        }
        currentIndex = trackAt(k);
        return true;
    }

    /**
     * Moves the current index to the track played after it. ONE_TRACK keeps the track when it
     * COMPLETED; at the end of the play order it wraps only in ALL_TRACKS mode. False when there
     * is no track to move to.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) {
            return true;
        }
        int k = positionOf(currentIndex) + 1;
        if (k >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            k = 0;
        }
        currentIndex = trackAt(k);
        return true;
    }

    /** The index of the k-th track in play order. */
    private int trackAt(int k) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
    }

    /** The position of track i in play order. */
    private int positionOf(int i) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return i;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == i) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * The screens build with it directly; the playlist managers expand with it on their worker
     * thread, where podcast entries are fetched and replaced by their items, and cancel() may
     * come from the main thread.
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The activity that owns the playlist. */
        public String className;
        public String description;
        public String artwork;
        public String author;
        public String category;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** A builder for a screen; the playlist's id is its name. */
        public PlaylistBuilder(Context context) {
            this.id = null;
        }

        /** A builder that keeps the id and name of the playlist it expands. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four array resources. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry. A podcast entry is fetched (blocking) and replaced by one FILE
         * track per item enclosure, with the item's title and description. A feed that cannot be
         * fetched or read fails the build. A cancel stops between entries, and a feed fetched
         * meanwhile is dropped.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            setState(PlaylistLoader.LoadState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                List<AudioItem> feedItems;
                try {
                    feedItems = readFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    setState(PlaylistLoader.LoadState.FAILED);
                    return this;
                }
                if (!isCancelled()) {
                    items.addAll(feedItems);
                }
            }
            setState(PlaylistLoader.LoadState.FINISHED);
            return this;
        }

        private static List<AudioItem> readFeed(String uri) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    return readRss(parser, uri);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private static List<AudioItem> readRss(XmlPullParser parser, String uri)
                throws IOException, XmlPullParserException {
            parser.nextTag();
            if (!"rss".equals(parser.getName())) {
                throw new XmlPullParserException("Not an RSS feed: " + uri);
            }
            List<AudioItem> feedItems = new ArrayList<>();
            String title = null;
            String description = null;
            String enclosure = null;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = "";
                        description = "";
                        enclosure = null;
                    } else if (inItem && "title".equals(tag)) {
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        description = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (enclosure != null) {
                        feedItems.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE));
                    }
                }
            }
            return feedItems;
        }

        /** The playlist, or null when a feed failed. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private synchronized void setState(PlaylistLoader.LoadState newState) {
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files directory. A load or
     * save is aborted by setting state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;

        /** A loader that reads a playlist. */
        public PlaylistLoader() {
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist toSave) {
            this.playlist = toSave;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it is absent; a file that does not hold
         * a playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            String text;
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.className = json.optString("className", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                lastModified = json.getLong("savedAt");
                playlist = loaded;
                setState(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoadState.FAILED);
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            long savedAt = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                text = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("className", playlist.className)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("savedAt", savedAt)
                        .put("tracks", tracks)
                        .toString();
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            lastModified = savedAt;
            setState(LoadState.FINISHED);
        }

        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
