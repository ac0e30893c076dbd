/*
 * Single-method callback; TagsCallback in each player screen implements it.
 */
package com.ixlerel.dev333579.app652890;

/**
 * Receives a file's tags from AssetInfoTask or StreamInfoTask on the main thread; null when they
 * could not be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
