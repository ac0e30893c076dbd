/*
 * Points a MediaMetadataRetriever at a URL on AsyncTask's background thread and reads the tags.
 * The result, null on failure, goes to the callback on the main thread.
 */
package com.ixlerel.dev333579.app652890;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read. When setDataSource fails, the retriever is released here,
            // because readTags, which releases it otherwise, is never reached.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
