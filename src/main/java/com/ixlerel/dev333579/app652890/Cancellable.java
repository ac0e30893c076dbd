/*
 * Two-method contract: cancel() sets what isCancelled() then reports.
 */
package com.ixlerel.dev333579.app652890;

/**
 * A token that one thread cancels and the thread doing the work polls.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
