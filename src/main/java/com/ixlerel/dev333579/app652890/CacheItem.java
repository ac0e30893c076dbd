/*
 * Plain mutable record whose public fields start as an empty name, status NONE, progress 0 and
 * both flags false.
 */
package com.ixlerel.dev333579.app652890;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its download and play status.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every call to empty() returns this one object, so a field written on it is seen by all later
     * callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Name of the cached file inside the map's cache directory; "" when there is none.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;
    public boolean keep;
    public boolean cached;

    /**
     * The shared entry that stands for a key the map does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
