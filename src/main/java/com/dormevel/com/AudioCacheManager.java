/*
 * Declares the cache calls a bound client makes. Each call names its entry by the source URI
 * string, the same key AudioCacheMap uses. StatusListener is the type of AudioCacheMap's
 * statusListener, which setStatus calls every time a status is set.
 */
package com.dormevel.com;

/**
 * The audio cache calls that AudioCacheService offers to a bound client.
 */
public interface AudioCacheManager {
    /**
     * Hears every status set on a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    CacheItem getCacheItem(String fromUri);

    boolean containsCacheItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    String getCacheDirectory();

    void setItemFlag(String fromUri, boolean flag);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    boolean download(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
