/*
 * Exercises AudioService and SoundboardService by binding each one, sending action intents to
 * onStartCommand and stepping Robolectric's main looper in simulated time. ShadowMediaPlayer gives
 * every track a one-second duration, so idling 1100 ms carries a track past its end. Local
 * broadcasts about state, now-playing text, track and position are recorded and then read back
 * through events(), which turns them into one string so that a whole sequence can be compared at
 * once. Host owns the services and receivers, and close ends them after each test.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.ixlerel.dev333579.app652890.";
    private final Host host = new Host();
    private List<Intent> events;

    /** Every track plays for one second. */
    static void registerMedia() {
        // The second MediaInfo argument is the preparation delay; at 0, Preparing and Playing
        // follow within the same looper pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The three tones of 1595's player. */
    static Playlist tones(Context context) {
        // Builds the list from four parallel resource arrays, then sets folder and id before
        // build. The tests rely on indexes 0, 1 and 2 being Low, Middle and High tone.
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context,
                R.array.Audioplayer_1585733595_40f1d25c67_track_files, R.array.Audioplayer_1585733595_40f1d25c67_track_titles,
                R.array.Audioplayer_1585733595_40f1d25c67_track_descriptions, R.array.Audioplayer_1585733595_40f1d25c67_track_types);
        builder.folder = "Audioplayer_1585733595_40f1d25c67/playlist_1";
        builder.id = "tones";
        return builder.build();
    }

    @Before
    public void record() {
        registerMedia();
        events = host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.TRACK_CHANGED", P + "broadcast.POSITION_CHANGED");
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * The instance is read back through the binder that onBind returns, as a bound client would
     * get it.
     */
    private <T extends AudioService> T bind(Class<T> type) {
        T service = host.service(type);
        @SuppressWarnings("unchecked")
        ServiceBinder<T> binder = (ServiceBinder<T>) service.onBind(new Intent(P + "audio.action.START"));
        return binder.service.get();
    }

    /**
     * An index of -1 is passed where the action takes none. A zero-length idle then runs the
     * posted work, so broadcasts arrive before the caller checks.
     */
    private void start(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    /**
     * Advances the paused main looper's clock, which also carries the shadow media player toward
     * completion.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The events since the last call, each with its extra. */
    private String events() {
        List<String> list = new ArrayList<>();
        for (Intent intent : events) {
            // The name is the part after the last dot. STATE or NOW_PLAYING_TEXT becomes the
            // extra, and SEEK_POSITION, when present, overrides both, so a seek to 400 reads
            // "POSITION_CHANGED 400".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String extra = intent.getStringExtra(P + "extra.STATE");
            if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            if (intent.hasExtra(P + "extra.SEEK_POSITION")) extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            list.add(extra == null ? name : name + " " + extra);
        }
        // Clearing makes each call report only what arrived since the previous call.
        events.clear();
        return list.toString();
    }

    @Test
    public void playsPausesMovesThroughTheListAndStops() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(tones(host.app));
        start(service, service.getPlayAction(), 1);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Middle tone, STATE_CHANGED Playing]", events());
        assertEquals(1000, service.getDuration());
        // The position of 400 must survive the pause and play that follow.
        service.seekTo(400);
        idle(0);
        assertEquals("[POSITION_CHANGED 400]", events());
        assertEquals(400, service.getCurrentPosition());

        start(service, service.getPauseAction(), -1);
        assertEquals("[STATE_CHANGED Paused]", events());
        start(service, service.getPlayAction(), -1);
        assertEquals("[STATE_CHANGED Playing]", events());
        assertEquals(400, service.getCurrentPosition());

        start(service, service.getSkipAction(), -1);
        assertEquals("High tone", service.getCurrentTitle());
        // Previous after skip goes back to Middle tone; the events since the seek begin with the
        // change to High tone.
        start(service, service.getActionPrevious(), -1);
        assertEquals("Middle tone", service.getCurrentItem().title);
        assertTrue(events().startsWith("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED High tone"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playback shows one notification, and stopping removes it.
        assertEquals(1, shadowOf(notifications).size());

        start(service, service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped]", events());
        assertTrue(service.isStopped());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aTracksEndRepeatsOneWrapsUnderRepeatAllAndElseStops() {
        AudioService service = bind(AudioService.class);
        Playlist tones = tones(host.app);
        service.setPlaylist(tones);
        // Under ONE_TRACK, index 0 is still current and playing after its one-second end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service, service.getPlayAction(), 0);
        idle(1100);
        assertEquals(0, tones.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the last index, 2, wraps to 0, which is Low tone, and then moves on to
        // Middle tone.
        start(service, service.getPlayAction(), 2);
        idle(1100);
        assertEquals("Low tone", service.getCurrentTitle());
        idle(1100);
        assertEquals("Middle tone", service.getCurrentTitle());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of the last track stops playback and clears the current item.
        start(service, service.getPlayAction(), 2);
        idle(1100);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldLoadsItFirst() throws Exception {
        Playlist tones = tones(host.app);
        tones.id = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f";
        // The playlist is saved to a file, and a PendingIntent that loads it travels with the play
        // intent; the service holds no list with that id yet.
        new Playlist.PlaylistStore(tones).save(host.app, "waiting.json");
        PendingIntent load = PendingIntent.getService(host.app, 0,
                Audioplayer_1585733597_6d911b8c2f_PlaylistManager.createLoadIntent(host.app, "waiting.json"), PendingIntent.FLAG_IMMUTABLE);
        AudioService service = bind(AudioService.class);
        service.onStartCommand(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", tones.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        assertNull(service.getPlaylist());
        // await delivers the started intents until the loaded list is playing at index 2.
        host.await(service::isPlaying);
        assertEquals(tones.id, service.getPlaylist().id);
        assertEquals("High tone", service.getCurrentTitle());
    }

    @Test
    public void soundboardTakesItsOwnActions() {
        SoundboardService service = bind(SoundboardService.class);
        String sb = P + "soundboard.action.";
        service.setPlaylist(tones(host.app));
        start(service, sb + "PLAY", 0);
        assertTrue(service.isPlaying());
        idle(600);
        // A second PLAY of the current track 600 ms in restarts it, adding only POSITION_CHANGED 0
        // rather than another track change.
        start(service, sb + "PLAY", 0);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Low tone, STATE_CHANGED Playing, POSITION_CHANGED 0]", events());
        start(service, sb + "SKIP", -1);
        assertEquals("Middle tone", service.getCurrentTitle());
        idle(500);
        start(service, sb + "REWIND", -1);
        assertEquals(0, service.getCurrentPosition());
        start(service, sb + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        start(service, sb + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        start(service, sb + "PAUSE", -1);
        assertTrue(service.isPaused());
        start(service, sb + "PLAY", -1);
        // The becoming-noisy broadcast must pause playback.
        service.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
        // The URL action plays its data URI as a stream and uses the URL itself as the title.
        service.onStartCommand(new Intent(sb + "URL", Uri.parse("http://127.0.0.1/one.ogg")), 0, 1);
        idle(0);
        assertEquals("http://127.0.0.1/one.ogg", service.getCurrentTitle());
        assertTrue(service.isStreaming());
        start(service, sb + "STOP", -1);
        assertTrue(service.isStopped());
    }
}
