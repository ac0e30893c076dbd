/*
 * Holds one status snapshot of a live stream as plain mutable fields; the numbers default to 0 and
 * the title to "".
 */
package com.ixlerel.dev333579.app652890;

/**
 * A live stream's status as its server's status page gives it.
 */
public class StreamMetadata {
    /**
     * Shared by every caller of empty(), so a change to its fields shows for all of them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /**
     * Not 0 while the stream is on the air.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it.
     */
    String title = "";

    /**
     * The shared instance that stands for no status.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The title the stream is playing; "" when unknown.
     */
    public String getTitle() {
        return title;
    }
}
