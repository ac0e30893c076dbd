/*
 * Carries four tags read from an audio file as strings, the year included.
 */
package com.ixlerel.dev333579.app652890;

/**
 * The tags of an audio file; each null when the file has none.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
