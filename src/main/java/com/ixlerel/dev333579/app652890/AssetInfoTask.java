/*
 * Reads a bundled track's metadata off the main thread. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and lets the inherited readTags build the
 * TrackInfo. onPostExecute hands the result to the callback, and that result is null when the
 * source could not be set.
 */
package com.ixlerel.dev333579.app652890;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select the asset's slice of the packed file that the
            // descriptor opens, so the retriever reads only this track.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            files[0].close();
        } catch (IOException | RuntimeException e) {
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
