/*
 * Keeps the cache index in an insertion-ordered LinkedHashMap, so iteration starts at the oldest
 * entry. The setters create entries on demand through obtain, which trims the map first to make
 * room. Status changes go to the status listener, and evictions of cached entries go to the delete
 * listener. writeTo and readFrom turn the index into a JSON object and back, and mergeFrom folds
 * another map's entries into this one.
 */
package com.cymelin.moksaib;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per key (a track's URI), oldest first. Every method is
 * synchronized, because the map is shared between AudioCacheService and the saver, loader and
 * updater services. Beyond its capacity the oldest entry that is not cached is dropped; if every
 * entry is cached, the oldest one's file is deleted and reported to the delete listener.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set from one thread is seen by calls running on another.
     */
    volatile CacheStatusListener statusListener;
    volatile MapDeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order, not access order: reading or updating an entry never moves it, so the
     * oldest entry is the one created first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries into this one; on a key in both, a cached entry wins. */
    void mergeFrom(AudioCacheMap other) {
        // The other map is copied first, so no thread ever holds both locks.
        Map<String, CacheItem> entries = other.snapshot();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());

                // For example, if mine is cached and theirs is not, mine is kept; if mine is
                // uncached and theirs is cached, theirs replaces it; if both are cached, theirs
                // replaces mine. Keys new to this map are appended, so they count as newest.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }

            // A merge can take the map past its capacity; trimming drops uncached entries first,
            // oldest first.
            trim(capacity);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Entries are copied so the caller can read them after this lock is released, while
            // this map keeps changing.
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }

        return copy;
    }

    synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        // The listener hears only real changes; setting the same state again stays silent.
        boolean changed = item.state != status;

        item.state = status;

        CacheStatusListener listener = statusListener;

        // The listener runs while this map's lock is held.
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    synchronized void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        // Both calls re-enter the same monitor, which Java allows; the size is set first, so a
        // status listener that reads the entry sees the new size.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);

        return item != null && item.cached;
    }

    synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the key's record, or CacheItem.empty() when there is none. */
    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);

        // Returns a copy, so callers cannot change the index through the returned item.
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A new file name for the key's download: a digest of the key plus the URL's extension. */
    synchronized String generateTempPath(String key) {
        // MimeTypeMap looks only at the URL text; with no recognisable extension the name is just
        // the digest. For example, a key ending in "/a.mp3" gives 40 hex characters plus ".mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        StringBuilder name = new StringBuilder();

        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8))) {
                // %02x keeps leading zeros, so each of SHA-1's 20 bytes gives exactly two
                // characters.
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this throw is not expected in
            // practice.
            throw new IllegalStateException(e);
        }

        if (extension != null && extension.length() > 0) name.append('.').append(extension);

        return name.toString();
    }

    synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * For a key, the absolute path of its entry's file ("" when it has none). Any other name is
     * returned as is when absolute, or resolved against the cache directory.
     */
    synchronized String getItemPath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0) return "";

        CacheItem item = items.get(keyOrFileName);

        if (item != null) {
            // An entry with an empty fileName gives "" and is not resolved to the cache directory
            // itself.
            return item.fileName.length() > 0 ? resolve(item.fileName) : "";
        }

        return resolve(keyOrFileName);
    }

    synchronized String getItemTempPath(String key) {
        return getItemPath(key) + ".part";
    }

    /** The app's external files directory "audio_cache" (the map has no Context). */
    String getDirectory() {
        // Not synchronized, since it reads no map state.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cymelin.moksaib/files/audio_cache").getAbsolutePath();
    }

    /** Writes the entries as JSON: {key: {fileName, cached, state, size}}. */
    synchronized void writeTo(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();

        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();

                value.put("fileName", item.fileName);
                value.put("cached", item.cached);
                // The state is stored by its enum name, so readFrom must find the same constant; a
                // renamed constant makes valueOf throw and fails the whole load.
                value.put("state", item.state.name());
                value.put("size", item.size);
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        out.write(json.toString().getBytes(UTF_8));
        out.flush();
    }

    static AudioCacheMap readFrom(InputStream in, MapDeleteListener deleteListener) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;

        // The whole stream is read into memory first, because JSONObject parses only a complete
        // string.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }

        // A loaded map always gets the default capacity, and its entries are put in directly
        // without trimming, so it can start above capacity until the next obtain or merge.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();

                item.fileName = value.getString("fileName");
                item.cached = value.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.size = value.getInt("size");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }

        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            // Trimming to capacity - 1 before the put leaves room for the new key: with capacity 3
            // and three entries, the map drops to 2 and then holds 3 again.
            trim(capacity - 1);
            items.put(key, item);
        }

        return item;
    }

    private void trim(int limit) {
        // Each pass removes one entry, scanning from the oldest for the first one that is not
        // cached.
        while (!items.isEmpty() && items.size() > limit) {
            String oldest = null;

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getValue().cached) {
                    oldest = entry.getKey();
                    break;
                }
            }

            if (oldest != null) {
                items.remove(oldest);
            } else {
                // The oldest entry loses its file only when every entry is cached.
                evictCached(items.keySet().iterator().next());
            }
        }
    }

    private void evictCached(String key) {
        String path = getItemPath(key);
        File file = new File(path);
        // The result is true when the path is non-empty and the file no longer exists, whether it
        // was deleted now or was already missing; an entry with no file reports false.
        boolean result = path.length() > 0 && (file.delete() || !file.exists());

        items.remove(key);

        MapDeleteListener listener = deleteListener;

        // By the time the listener runs, the entry has been removed, and the lock is still held.
        if (listener != null) listener.onDeleted(key, path, result);
    }

    private String resolve(String name) {
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();

        copy.fileName = item.fileName;
        copy.cached = item.cached;
        copy.state = item.state;
        copy.size = item.size;

        return copy;
    }
}
