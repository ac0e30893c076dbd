/*
 * Lists the job states: in progress, done and error for loading, expanding and saving, with a
 * cancelled state for the first two.
 */
package com.ixlerel.dev333579.app652890;

/**
 * The state of a PlaylistManager's last job, kept by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
