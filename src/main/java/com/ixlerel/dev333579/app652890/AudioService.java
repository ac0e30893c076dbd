/*
 * Plays tracks through a single PlaybackControl player from one current Playlist. onStartCommand
 * maps each action to startPlayback, pause, stopPlayback, a skip or a rewind. startPlayback may
 * first send the playlist's load PendingIntent and park the intent until the static
 * onPlaylistLoaded callback finds the running instance and resumes it on the main thread. A track
 * goes from Stopped to Preparing in playCurrent, then to Playing through onPrepared, and can move
 * between Playing and Paused. Completion, errors and STOP return it to Stopped. Each state change
 * is copied into the playlist, broadcast locally, and shown in a foreground notification.
 */
package com.ixlerel.dev333579.app652890;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist through MediaPlayer. Screens bind it for its state and start it with the
 * intents whose actions its get*Action methods return; it reports through local broadcasts and
 * keeps a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Preparing lasts from playCurrent until onPrepared. Playing and Paused count as the prepared
     * states, in which seeking and position reads are allowed.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Tracked here so focus is requested only when it is not held and abandoned only when it is.
     */
    public enum FocusState { NoFocus, Focused }

    /**
     * Prefix for every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.ixlerel.dev333579.app652890.";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    /**
     * The channel is created in onCreate on Android O and later, and updateNotification posts on
     * it.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The running service, for the PlaylistManagers' static calls.
     */
    private static AudioService instance;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState audioFocus = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * Null before the first playCurrent and after releasePlayer.
     */
    PlaybackControl player;
    /**
     * Where the next prepared track starts, in milliseconds. A seek during preparation lands here.
     */
    public int pendingSeekPosition;
    /**
     * Whether a PLAY of the paused current track resumes it rather than starting it again. Turned
     * off for the next PLAY only.
     */
    private boolean resumeEnabled = true;
    /**
     * Set by pause: true when a focus loss caused the pause, false when the user did, so regaining
     * focus undoes only the first kind.
     */
    private boolean resumeOnFocusGain;
    private Playlist playlist;
    /**
     * Compared with the playlist's selected item to decide whether a PLAY continues the same track
     * or starts a new one.
     */
    private AudioItem currentItem;
    /**
     * A PLAY waiting for its playlist to be loaded.
     */
    private Intent pendingPlayIntent;
    /**
     * Built once and kept, so the same request object is used both to request and to abandon focus
     * on Android O and later.
     */
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a PlaylistManager's worker after a fresh load: a PLAY waiting for this playlist
     * plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper, so the service's state changes on the same thread as its
        // lifecycle and start callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a waiting PLAY for the same playlist id is served; otherwise the loaded
                // list is ignored.
                if (service != null && service.isWaitingFor(loaded)) {
                    Intent intent = service.pendingPlayIntent;
                    service.pendingPlayIntent = null;
                    // The playlist is set before startPlayback, so the intent's playlist id now
                    // matches and startPlayback does not request the load again.
                    service.setPlaylist(loaded);
                    service.startPlayback(intent);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager's worker with the playlist an expansion replaces: a PLAY waiting
     * for it asks again for the load, which the manager runs after saving the expanded list.
     */
    static void onPlaylistExpanded(final Playlist oldPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(oldPlaylist)) {
                    // Sends the load intent again and parks the same intent once more.
                    service.requestPlaylist(service.pendingPlayIntent);
                }
            }
        });
    }

    private boolean isWaitingFor(Playlist list) {
        // Matches by playlist id only, and a null id never matches.
        return pendingPlayIntent != null && list != null && list.id != null
                && list.id.equals(pendingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID));
    }

    /**
     * Returns false when there is no load intent or sending it fails, and in that case
     * pendingPlayIntent is left as it was. On success, the PLAY waits until the load finishes.
     */
    private boolean requestPlaylist(Intent intent) {
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (load == null) {
            return false;
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
        pendingPlayIntent = intent;
        return true;
    }

    /**
     * Sent as PLAYER_TYPE with every state broadcast; it is 0 in this class.
     */
    int getServiceType() {
        return 0;
    }

    int getSessionType() {
        return 0;
    }

    // Hooks for subclasses, called on the events their names give.
    protected void onMessage(String message) {
    }

    protected void onStatusUpdate(String message, long progress) {
    }

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    /**
     * Skips to the next track.
     */
    public String getSkipAction() {
        return P + "audio.action.SKIP";
    }

    /**
     * Starts the current track again.
     */
    public String getRewindAction() {
        return P + "audio.action.REWIND";
    }

    public String getActionPrevious() {
        return P + "audio.action.PREVIOUS";
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Skipped when focus is already held. Only a grant sets Focused; a refused request leaves
        // NoFocus, and the callers carry on playing regardless.
        if (audioFocus != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        if (audioFocus == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = FocusState.NoFocus;
        }
    }

    /**
     * A loss pauses playback; regaining focus resumes what the loss paused.
     */
    void onAudioFocusChange(int focusChange) {
        // Regaining focus resumes only a pause that a focus loss caused, and only while the track
        // is still Paused.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = FocusState.Focused;
            if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (focusChange < 0) {
            audioFocus = FocusState.NoFocus;
            pause(false);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list given up no longer shows a player state.
     */
    public void setPlaylist(Playlist playlist) {
        // The list being replaced is reset to Stopped so that screens showing it stop showing it
        // as playing. Setting the same list again keeps its state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes on the service's current state at once.
            playlist.playerState = playbackState;
        }
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /**
     * Also marks the state on the playlist, where its screens' lists read it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Every change is broadcast as STATE_CHANGED, carrying the state's enum name.
        send(broadcast("STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", getServiceType()));
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Playing a track from the network.
     */
    public boolean isStreaming() {
        // Counts only while Playing. Every non-asset type, including live and playlist, is remote.
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its address when it has none; "" without a track.
     */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty title, like a null one, falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    private boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * In milliseconds; -1 before the track is prepared and for a live stream.
     */
    public int getDuration() {
        // SEEK_TO support is also required, so a player without it reports -1 even when prepared.
        return isPrepared() && player.supportsCommand(PlaybackControl.MediaCommand.SEEK_TO) ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 before the track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (player != null && player.supportsCommand(PlaybackControl.MediaCommand.SEEK_TO)) {
            // During preparation, the position is stored and later applied by startMediaPlayer.
            // When Stopped, the call does nothing.
            if (playbackState == PlaybackState.Preparing) {
                pendingSeekPosition = position;
            } else if (isPrepared()) {
                player.seekTo(position);
            }
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the TRACK_INDEX track (else the current one) of the playlist. A PLAY for a playlist
     * the service does not hold first loads it through its PLAYLIST_LOAD_INTENT. The current track
     * goes on while it plays, and resumes when paused unless resuming was turned off.
     */
    void startPlayback(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for a different playlist id is deferred whole when its load intent is sent. If
        // the load cannot be requested, the service goes on with whatever playlist it already
        // holds.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && requestPlaylist(intent)) {
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // When isValidIndex rejects the extra, whose default is -1, the playlist's current index
        // is used instead, raised to 0 if it is negative.
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // resumeEnabled is used up here: it is read once and reset to true, so
        // setResumeEnabled(false) affects only this PLAY.
        boolean resume = resumeEnabled;
        resumeEnabled = true;
        playlist.setCurrentIndex(index);
        // The same track means the same uri and title. While it is playing or preparing, it is
        // left alone. When it is paused, it resumes if resuming is allowed. Otherwise, such as
        // when stopped or with resuming off, playCurrent starts it from the beginning.
        if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                return;
            }
            if (playbackState == PlaybackState.Paused && resume) {
                resume();
                return;
            }
        }
        playCurrent();
    }

    private void playCurrent() {
        // The previous player is released before the new one is built, so at most one player
        // exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // The player is told whether the track is live; getDuration and seekTo check its SEEK_TO
        // support.
        player = new PlaybackControl(currentItem.type.isLiveStream());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        player.setOnBufferingUpdateListener(this);
        // TRACK_CHANGED is sent before the source is opened, so it goes out even when opening then
        // fails.
        send(broadcast("TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An asset path is joined to the playlist's folder when it has one. Example:
                // folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failure to open the source takes the same onError path as a player error: playback
            // stops and ERROR is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // The state, title and notification are published before preparing, and onPrepared later
        // calls resume.
        setPlaybackState(PlaybackState.Preparing);
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getCurrentTitle()));
        updateNotification(getCurrentTitle());
        requestAudioFocus();
        // Preparation is asynchronous, so the main thread is not blocked while a stream buffers.
        player.prepareAsync();
    }

    /**
     * Shared by onPrepared, regaining focus and a PLAY of the paused track. It takes focus, marks
     * Playing, refreshes the notification, then starts the player.
     */
    private void resume() {
        requestAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startMediaPlayer();
    }

    void startMediaPlayer() {
        // A pending seek is applied only if it is positive and supported. It is cleared either
        // way, so the next track starts at 0.
        if (pendingSeekPosition > 0 && player.supportsCommand(PlaybackControl.MediaCommand.SEEK_TO)) {
            player.seekTo(pendingSeekPosition);
        }
        pendingSeekPosition = 0;
        player.start();
    }

    /**
     * @param userRequest a pause the user asked for is not undone when audio focus comes back
     */
    void pause(boolean userRequest) {
        // Only a playing track pauses; in the Preparing, Paused and Stopped states the call does
        // nothing.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            resumeOnFocusGain = !userRequest;
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getCurrentTitle());
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only in Paused does this reach startPlayback, which then resumes or restarts depending
        // on resumeEnabled and the requested track.
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    void skipToNext() {
        // playCurrent runs only when the playlist reports that it moved to another track; the new
        // track always starts fresh.
        if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
            playCurrent();
        }
    }

    void skipToPrevious() {
        if (playlist != null && playlist.previous()) {
            playCurrent();
        }
    }

    void rewind() {
        if (isPrepared()) {
            // seekTo(0) does nothing before preparation, so a rewind acts only on a prepared
            // track.
            seekTo(0);
        }
    }

    /**
     * Plays the intent's data URL as a playlist of its own, titled by the TITLE extra.
     */
    void playFromUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The URL becomes a one-track list of type "stream", so it is played as a remote
            // track. A missing title falls back to the URL itself.
            setPlaylist(new Playlist.Builder(this).addTracks(new String[]{url}, new String[]{title != null ? title : url},
                    new String[]{""}, new String[]{"stream"}).build());
            playlist.setCurrentIndex(0);
            playCurrent();
        }
    }

    void stopPlayback() {
        // The order is: release the player, clear the track and any waiting PLAY, publish Stopped,
        // give up focus, remove the foreground notification, then stop the service.
        releasePlayer();
        currentItem = null;
        pendingPlayIntent = null;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        // stopSelf ends the started service, but a bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void updateNotification(String text) {
        // Calling startForeground on every update replaces the notification under the same id and
        // keeps the service in the foreground.
        startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    private Intent broadcast(String name) {
        // Receivers match on the prefixed action name together with the default category.
        return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback begins as soon as preparation completes, and a seek made during preparation is
        // applied in startMediaPlayer.
        resume();
    }

    /**
     * At a track's end the next one plays, or the same one under ONE_TRACK; after the last one
     * playback stops unless ALL_TRACKS starts the list again.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When next returns false, no track follows, and stopPlayback ends the service.
        if (playlist != null && playlist.next(Playlist.ChangeReason.TRACK_END)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The message is built before stopPlayback clears the track, so it still names that track.
        String message = getString(R.string.unable_to_play_track, getCurrentTitle());
        stopPlayback();
        onMessage(message);
        send(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        send(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnd();
        }
        // Returning false reports the info event as not handled.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // The buffering percentage is passed as the progress, along with the current title.
        onStatusUpdate(getCurrentTitle(), percent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, which screens use to read its
        // state.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist callbacks; onDestroy clears it only while it still
        // points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        // Cleared only when the field still holds this service, so another instance stored later
        // is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the branches, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getSkipAction().equals(action)) {
            skipToNext();
        } else if (getActionPrevious().equals(action)) {
            skipToPrevious();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }
}
