/*
 * A MediaPlayer that learns at construction whether its track is a live stream and answers which
 * commands apply to it: only seeking is refused, and only for live streams.
 */
package com.ixlerel.dev333579.app652890;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of one track, telling which commands that track takes.
 */
public class PlaybackControl extends MediaPlayer {
    public enum MediaCommand { SEEK_TO }

    private final boolean liveStream;

    public PlaybackControl(boolean liveStream) {
        this.liveStream = liveStream;
    }

    /**
     * A live stream has no position to seek to.
     */
    public boolean supportsCommand(MediaCommand command) {
        return command != MediaCommand.SEEK_TO || !liveStream;
    }
}
