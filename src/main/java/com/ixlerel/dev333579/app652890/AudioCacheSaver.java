/*
 * A foreground service that writes one registered cache map per intent to its app-private file on
 * a worker thread. It then broadcasts the outcome locally, under an action that ends in SAVED,
 * CANCELLED or ERROR. The map is looked up by the intent's file name through
 * AudioCacheService.getMap; a missing map and an I/O failure both end as ERROR. onDestroy cancels
 * a running save through the shared saveTask field.
 */
package com.ixlerel.dev333579.app652890;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under a cache file's name to that file, in the
 * foreground, and reports SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev333579.app652890.AudioCacheSaver.broadcast.";
    /**
     * Volatile, because the worker thread sets and clears it while onDestroy reads it on the main
     * thread.
     */
    private volatile Cancellable saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification goes on AudioCacheService's "audio_cache" channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later, the service enters the foreground with this notification before
        // any intent is handled; earlier versions show none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        Cancellable task = saveTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        Cancellable task = new CancellationFlag();
        saveTask = task;
        // ERROR is the default, and it stays when no map is registered or when save throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename, task);
                // save returns normally when cancelled, so the flag is checked to tell CANCELLED
                // from SAVED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        saveTask = null;
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
