/*
 * Records a finished audio download in a cache map file on the IntentService worker thread: it
 * loads the map, marks the key's path as cached and DOWNLOADED, saves it, and reports SAVED,
 * CANCELLED or ERROR by local broadcast with the request's extras. onStartCommand runs on the main
 * thread before each intent is queued, and on O and later it makes the service foreground with a
 * quiet notification on the channel built in onCreate. A CANCEL intent sets the flag held in the
 * shared cacheTask so that a load or save in progress can stop, and then stops the service.
 */
package com.ixlerel.dev333579.app652890;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Set only when startForeground has been called, which happens on O and later, so that
     * onHandleIntent and onDestroy know whether stopForeground is needed.
     */
    private boolean foreground;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Cancellable cacheTask;

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The request's extras are copied so that receivers can tell which item the broadcast is
     * about.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned here because onCreate runs before any intent is handled, and every broadcast
        // helper uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from O, and the notification in onStartCommand is likewise built
        // only on O and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = android.app.NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Lets a load or save still running on the worker thread see the flag when the service is
        // destroyed, for example after the stopSelf that a CANCEL triggers.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Early exits break out of this block so the foreground state below is always cleared
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev333579.app652890.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.AUDIO_CACHE_FILENAME");
                final String key = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.KEY");
                final String path = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.PATH");
                // If any of the three extras is missing or empty, the code skips to the error
                // broadcast below.
                if (filename != null && filename.length() > 0 &&
                        key != null && key.length() > 0 &&
                        path != null && path.length() > 0) {

                    AudioCacheMap cacheMap = new AudioCacheMap();
                    // onDestroy may clear cacheTask from another thread, so the worker checks its
                    // own reference to the task.
                    Cancellable task = cacheTask = new CancellationFlag();
                    try {
                        // Given the task so that a CANCEL arriving on the main thread can
                        // interrupt the load.
                        cacheMap.load(this, filename, task);
                        if (task.isCancelled()) { // cancelled while loading
                            sendCancelledBroadcast(intent);
                            cacheTask = null;
                            break handling;
                        }
                        cacheTask = null;
                    } catch (FileNotFoundException e) {
                        // Cache file not found
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendErrorBroadcast(intent);
                        cacheTask = null;
                        break handling;
                    }

                    // A FileNotFoundException from load ends up here too, so a missing cache file
                    // is not an error and the entry is set on the map as newly constructed.
                    cacheMap.setPath(key, path);
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if (filename != null && filename.length() > 0) {
                        // The save gets its own new flag, which is the one a CANCEL during saving
                        // will set.
                        task = cacheTask = new CancellationFlag();
                        try {
                            cacheMap.save(this, filename, task);
                            if (task.isCancelled()) { // cancelled while saving
                                sendCancelledBroadcast(intent);
                                break handling;
                            }
                            cacheTask = null;

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.SAVED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                broadcast.putExtras(intent.getExtras());
                            }
                            broadcastManager.sendBroadcast(broadcast);
                            // Success leaves the block here, so falling out of this branch, for
                            // example after an IOException from save, reaches the error broadcast.
                            break handling;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached when the extras are incomplete or saving failed.
                sendErrorBroadcast(intent);
            } else if ("com.ixlerel.dev333579.app652890.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }

        // Runs however the block above was left, so a started foreground state is always ended.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Built for every intent, CANCEL included, so the service is foreground while it
                // is running.
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent handles intents one
            // at a time and would see it only after the current item finishes; the queued copy
            // does nothing there.
            if ("com.ixlerel.dev333579.app652890.AudioCacheUpdater.action.CANCEL".equals(action)) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                // Stopping leads to onDestroy, which cancels the task again and clears it.
                stopSelf();
            }
        }
        // Hands the intent to the IntentService queue, which passes it to onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
