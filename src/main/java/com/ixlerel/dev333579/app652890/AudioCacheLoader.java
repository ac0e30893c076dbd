/*
 * A background service that loads one saved cache file per intent on its worker thread. It
 * registers the loaded map only when the load was not cancelled, then broadcasts the outcome
 * locally under an action made of the prefix and the result name. The loadTask field connects the
 * worker thread to onDestroy, which cancels a running load so it stops early.
 */
package com.ixlerel.dev333579.app652890;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file's name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.";
    /**
     * Volatile, because onDestroy reads it on the main thread while the worker thread sets and
     * clears it.
     */
    private volatile Cancellable loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        Cancellable task = loadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        Cancellable task = new CancellationFlag();
        loadTask = task;
        String result;
        try {
            map.load(this, filename, task);
            // A cancelled load may hold only part of the file, so it is never registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        loadTask = null;
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries all of the request's extras, including the file name, so a receiver
        // can match it to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
