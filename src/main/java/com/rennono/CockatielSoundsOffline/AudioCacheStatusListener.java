package com.rennono.CockatielSoundsOffline;

/**
 * Told by an AudioCacheMap when an entry changes, with the entry's key and its status.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
