/*
 * Deletes the given paths in the background and passes one combined result to the callback in
 * onPostExecute.
 */
package com.ixlerel.dev333579.app652890;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean isSuccess);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure. One failed
            // delete makes the result false, and an empty list of paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
