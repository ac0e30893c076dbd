/*
 * A Cancellable on one volatile flag: once cancel() sets it, nothing clears it, and polling it
 * needs no lock.
 */
package com.ixlerel.dev333579.app652890;

public class CancellationFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
