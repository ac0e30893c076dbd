/*
 * Base for the info tasks, with helpers that read four tags from a prepared MediaMetadataRetriever
 * and then release it. A subclass sets the retriever's source in doInBackground and hands the
 * retriever to readTags, which releases it on every path.
 */
package com.ixlerel.dev333579.app652890;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of what a track's info dialog shows. Its listener hears on the main thread,
 * and not at all once the task is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The tags of the retriever's source, which it then releases; null when the source cannot be
     * read.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Missing keys leave fields null. A RuntimeException from the retriever makes the result
        // null, and the finally block releases the retriever in both cases.
        try {
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() is declared to throw IOException; it is printed here so that callers need
            // not handle it.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
