/*
 * Soundboard flavour of AudioService. It supplies the action strings, focus handling and lifecycle
 * hooks the base class calls, and leaves most playback callbacks empty. Commands arrive as intents
 * in onStartCommand, which maps each action to a base-class operation. The noisy-audio receiver
 * reuses that path by building a PAUSE intent and calling onStartCommand directly. Audio focus is
 * tracked in the inherited audioFocus field and changes only when audioFocusHelper grants or
 * releases it, using a cached AudioFocusRequest on Android O and later and the music stream type
 * before that.
 */
package com.ixlerel.dev333579.app652890;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;
    /**
     * Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY, e.g. when headphones are unplugged,
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                final Intent pauseIntent = new Intent("com.ixlerel.dev333579.app652890.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.ixlerel.dev333579.app652890.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand in-process instead of going through startService, so the
                // pause runs right away on the thread delivering the broadcast.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getSessionType() {
        return 2;
    }

    @Override
    protected final void onMessage(String message) {

    }

    @Override
    protected final void onStatusUpdate(String message, long progress) {

    }

    @Override
    public final String getPlayAction() {
        return "com.ixlerel.dev333579.app652890.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ixlerel.dev333579.app652890.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ixlerel.dev333579.app652890.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ixlerel.dev333579.app652890.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ixlerel.dev333579.app652890.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped when focus is already Focused or no helper exists. A denied request leaves
            // audioFocus unchanged, so a later call tries again.
            if (audioFocus != SoundboardService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocus = SoundboardService.FocusState.Focused;
            }
        } else if (audioFocus != SoundboardService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = SoundboardService.FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passes the same cached request that was used when focus was gained, which the O+
            // abandon call needs in order to match.
            if (audioFocus == SoundboardService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocus = SoundboardService.FocusState.NoFocus;
            }
        } else if (audioFocus == SoundboardService.FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = SoundboardService.FocusState.NoFocus;
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // If a sound is already playing and the player can seek, it is moved back to position 0
        // before the base startPlayback runs.
        if (playbackState == SoundboardService.PlaybackState.Playing && player != null &&
                player.supportsCommand(PlaybackControl.MediaCommand.SEEK_TO)) {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built lazily once and then reused; it is only called from the O+ branches above, since
        // AudioFocusRequest.Builder needs API 26. Delayed gain is accepted, and the service is
        // marked to pause rather than be ducked.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    protected final void onBufferingStart() {

    }

    @Override
    protected final void onBufferingEnd() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy unregisters from that same
            // context.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs when the MediaPlayer finishes preparing. The state and the notification text, e.g.
        // "Title (playing text)", are updated before startMediaPlayer is called.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, as is any action not listed below.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev333579.app652890.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.ixlerel.dev333579.app652890.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.ixlerel.dev333579.app652890.soundboard.action.SKIP".equals(action)) {
                skipToNext();
            } else if ("com.ixlerel.dev333579.app652890.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.ixlerel.dev333579.app652890.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.ixlerel.dev333579.app652890.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.ixlerel.dev333579.app652890.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ixlerel.dev333579.app652890.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new command is sent.
        return Service.START_NOT_STICKY;
    }
}
