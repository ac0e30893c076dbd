/*
 * Drives a repeating tick through one Handler on the main looper. start schedules the first run
 * 500 ms later, each run calls the tick and schedules the next, and stop removes the pending run.
 */
package com.ixlerel.dev333579.app652890;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class TitleBlinker implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing first keeps a repeated start() from running two cycles at double the rate.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        // The next run is posted after tick returns, so a stop() called inside tick is followed by
        // this post and the ticks go on.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
