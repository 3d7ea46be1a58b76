package com.rennono.CockatielSoundsOffline;

import android.app.PendingIntent;

/**
 * What the screen asks of AudioCacheService. Items are keyed by the track's URL.
 */
public interface AudioCacheApi {
    boolean hasItem(String url);

    /** Never null: an empty item when the URL has no entry. */
    CacheItem getItem(String url);

    void setItemStatus(String url, CacheItem.CacheItemStatus status);

    /** Sets the downloaded (pinned) flag. */
    void setItemFlag(String url, boolean flag);

    /** Downloads the URL unless a copy is already cached. */
    boolean downloadItem(String url);

    /** Deletes the URL's downloaded copy. */
    boolean deleteItem(String url);

    /** Downloads the URL; when it is done, sends autoplayIntent if autoplay is set. */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** The full path of a cache file name (CacheItem.fileName) in the cache directory. */
    String getFilePath(String fileName);

    /** Stores the track's playback position in milliseconds. */
    void setPosition(String url, int position);
}
