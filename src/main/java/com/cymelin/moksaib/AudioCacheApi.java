/*
 * Lists the cache operations that a client bound to AudioCacheService can call: recording an
 * entry's status, size and cached flag, starting and cancelling downloads, deleting entries, and
 * looking up entries, their file paths and the cache directory.
 */
package com.cymelin.moksaib;

import android.app.PendingIntent;

/** What AudioCacheService offers its bound clients. */
public interface AudioCacheApi {
    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

    void setItemCached(String key, boolean cached);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromURI);

    void cancelDownload(String fromURI);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCachedFile(String key);

    String getItemPath(String keyOrFileName);

    String getItemTempPath(String key);

    String getCacheDirectory();
}
