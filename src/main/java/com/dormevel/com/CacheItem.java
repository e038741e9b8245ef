/*
 * A plain mutable holder for one cache entry, with public fields that AudioCacheMap writes
 * directly; a new item starts uncached, READY and at zero progress.
 */
package com.dormevel.com;

/**
 * One audio cache entry: where the file is kept, whether it is fully cached, its status and its
 * download progress.
 */
public class CacheItem {
    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * A new entry with no path, not cached and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
