/*
 * A mutable cache record for one track: its download state, keep flag, file name and saved
 * position. empty() stands in for absent keys, and copy() hands out an independent snapshot.
 */
package com.mivorio.dev378700.app441919;

/** One track's record in an AudioCacheMap, keyed by the track's uri. */
public class CacheItem {
    /** Stored and broadcast by name(). */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    /**
     * Every caller of empty() gets this one instance, so a write to its public fields would change
     * what every absent key reports.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept. */
    public boolean cached;
    /** The file's name inside the cache directory; empty until a download is set up. */
    public String fileName = "";
    /** The saved playback position. */
    public int progress;

    /** The shared item that stands for an absent key. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies field by field into a new object. The file name String is shared, not duplicated.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
