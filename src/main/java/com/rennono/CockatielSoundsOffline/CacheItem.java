package com.rennono.CockatielSoundsOffline;

/**
 * One entry of an AudioCacheMap: what is known about a track's offline copy. Change an entry
 * only through its map, which tells the map's listeners.
 */
public class CacheItem {

    /**
     * The last thing done with the track: its download and, while it plays, its playback.
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheItemStatus status = CacheItemStatus.NONE;
    /** True while the downloaded copy is kept (the downloaded flag). */
    boolean pinned;
    /** Name of the copy in the cache directory; empty until a download is started. */
    String fileName = "";
    int size;
    /** Stored playback position in milliseconds. */
    int position;

    /**
     * A new entry that belongs to no map: status NONE, not pinned, no file.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
