/*
 * Wraps AudioManager's focus calls for an AudioService. The AudioFocusRequest overloads serve
 * Android O and later; the stream-type overloads serve older versions, with this object registered
 * as the listener. Each call returns true only when the result equals AUDIOFOCUS_REQUEST_GRANTED,
 * and every focus change is passed straight to the service.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and hands focus changes to it. Each call
 * answers whether the system granted it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestFocus(int streamType) {
        // Asks for full AUDIOFOCUS_GAIN on the given stream, with this object receiving the
        // changes.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        // Gives up the focus that was requested with this object as the listener.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
