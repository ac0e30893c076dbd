/*
 * Single callback that takes a file name and the status just set for it.
 */
package com.ixlerel.dev333579.app652890;

/**
 * Told of every status set on an AudioCacheMap entry.
 */
public interface CacheStatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
