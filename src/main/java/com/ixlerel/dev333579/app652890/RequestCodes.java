/*
 * Hands out increasing ints atomically, so concurrent callers never get the same one.
 */
package com.ixlerel.dev333579.app652890;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within the process.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // The counter starts at 0, so the first code is 1.
        return last.incrementAndGet();
    }
}
