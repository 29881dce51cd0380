/*
 * A callback that receives an entry's key and its new CacheState.
 */
package com.cymelin.moksaib;

/** Told when an AudioCacheMap entry's state changes. */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
