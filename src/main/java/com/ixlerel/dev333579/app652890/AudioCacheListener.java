/*
 * Callback contract for cache changes, each naming the track by its URL key. AudioCacheMap has
 * setters with the same shapes.
 */
package com.ixlerel.dev333579.app652890;

/**
 * Takes status, progress and keep changes for the cache entry of a track, keyed by its URL.
 */
public interface AudioCacheListener {
    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setKeep(String key, boolean keep);
}
