/*
 * A mutable record of one track's cache entry, read and written through public fields.
 */
package com.cymelin.moksaib;

/**
 * One track's record in an AudioCacheMap: its file in the cache directory, whether that file is
 * downloaded and kept, the state the playlist row shows, and a stored int.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared by every empty() call; its fields are public, so writing to it
     * changes every later empty() result.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Name of the file in AudioCacheMap.getDirectory(), or an absolute path; "" means none. */
    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int size;

    /** The shared "no record" item. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
