/*
 * Starts each of four playlist manager services with LOAD, SAVE, EXPAND and CANCEL intents, and
 * checks the broadcast each one sends back, the playlist in its shared slot and the status it
 * reports. Manager bundles one service class with method references to its own, differently named
 * getter, setter and status reader, plus its four resource array ids, so every test loops over
 * MANAGERS with the same code. run registers a recorder for the answer before starting the service
 * and then waits for the first broadcast. Tests fill the shared slot first where the manager saves
 * from it, and empty it where a result must come from a file.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each job runs through all four PlaylistManagers, as their screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String P = "com.ixlerel.dev333579.app652890.";
    private final Host host = new Host();

    private static final class Manager {
        final Class<? extends Service> type;
        final String screen;
        /**
         * Reads the manager's shared playlist slot.
         */
        final Supplier<Playlist> shared;
        /**
         * Writes the shared slot; accepting null empties it.
         */
        final Consumer<Playlist> share;
        /**
         * Reads the status the manager last recorded, given the application context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Resource ids of the track files, titles, descriptions and types, in that order, read as
         * arrays[0] to arrays[3].
         */
        final int[] arrays;

        Manager(Class<? extends Service> type, Supplier<Playlist> shared, Consumer<Playlist> share,
                Function<ContextWrapper, PlaylistStatus> status, int... arrays) {
            this.type = type;
            // The screen name is the simple class name without _PlaylistManager, e.g.
            // Audioplayer_1585733595_40f1d25c67_PlaylistManager gives
            // Audioplayer_1585733595_40f1d25c67; it prefixes every action and broadcast.
            this.screen = type.getSimpleName().replace("_PlaylistManager", "");
            this.shared = shared;
            this.share = share;
            this.status = status;
            this.arrays = arrays;
        }
    }

    /**
     * Order matters: expandsTheTemplateFromTheResourceArraysAndSavesIt pairs its track counts with
     * these positions and checks the fourth entry's list at the end.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audioplayer_1585733593_b4a507b12b_PlaylistManager.class,
                    Audioplayer_1585733593_b4a507b12b_PlaylistManager::getLastPlaylist,
                    Audioplayer_1585733593_b4a507b12b_PlaylistManager::setLastPlaylist,
                    Audioplayer_1585733593_b4a507b12b_PlaylistManager::readStatus,
                    R.array.Audioplayer_1585733593_b4a507b12b_track_files, R.array.Audioplayer_1585733593_b4a507b12b_track_titles,
                    R.array.Audioplayer_1585733593_b4a507b12b_track_descriptions, R.array.Audioplayer_1585733593_b4a507b12b_track_types),
            new Manager(Audioplayer_1585733595_40f1d25c67_PlaylistManager.class,
                    Audioplayer_1585733595_40f1d25c67_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1585733595_40f1d25c67_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1585733595_40f1d25c67_PlaylistManager::readStatus,
                    R.array.Audioplayer_1585733595_40f1d25c67_track_files, R.array.Audioplayer_1585733595_40f1d25c67_track_titles,
                    R.array.Audioplayer_1585733595_40f1d25c67_track_descriptions, R.array.Audioplayer_1585733595_40f1d25c67_track_types),
            new Manager(Audioplayer_1585733596_13c5c88698_PlaylistManager.class,
                    Audioplayer_1585733596_13c5c88698_PlaylistManager::getSharedPlaylist,
                    Audioplayer_1585733596_13c5c88698_PlaylistManager::setSharedPlaylist,
                    Audioplayer_1585733596_13c5c88698_PlaylistManager::getStatus,
                    R.array.Audioplayer_1585733596_13c5c88698_track_files, R.array.Audioplayer_1585733596_13c5c88698_track_titles,
                    R.array.Audioplayer_1585733596_13c5c88698_track_descriptions, R.array.Audioplayer_1585733596_13c5c88698_track_types),
            new Manager(Audioplayer_1585733597_6d911b8c2f_PlaylistManager.class,
                    Audioplayer_1585733597_6d911b8c2f_PlaylistManager::getSharedPlaylist,
                    Audioplayer_1585733597_6d911b8c2f_PlaylistManager::setSharedPlaylist,
                    Audioplayer_1585733597_6d911b8c2f_PlaylistManager::readStatus,
                    R.array.Audioplayer_1585733597_6d911b8c2f_track_files, R.array.Audioplayer_1585733597_6d911b8c2f_track_titles,
                    R.array.Audioplayer_1585733597_6d911b8c2f_track_descriptions, R.array.Audioplayer_1585733597_6d911b8c2f_track_types),
    };

    @After
    public void close() {
        host.close();
    }

    private Intent intent(Manager manager, String action, String filename) {
        // An explicit intent to the manager class, with the action built from P, the screen name,
        // .PlaylistManager.action. and the verb, e.g. ending in
        // Audioplayer_1585733593_b4a507b12b.PlaylistManager.action.LOAD.
        return new Intent(P + manager.screen + ".PlaylistManager.action." + action, null, host.app, manager.type)
                .putExtra(P + "PlaylistManager.extra.FILENAME", filename);
    }

    /** Starts the intent and waits for the manager's broadcast of that name. */
    private Intent run(Manager manager, Intent intent, String broadcast) {
        // Recording starts before the service does, so a broadcast sent at once is not missed;
        // only the first answer is returned.
        List<Intent> answers = host.record(P + manager.screen + ".PlaylistManager.broadcast." + broadcast);
        host.app.startService(intent);
        host.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private static String status(Intent answer) {
        return answer.getStringExtra(P + "PlaylistManager.extra.STATUS");
    }

    private Playlist tones(Manager manager) {
        Playlist tones = AudioServiceTest.tones(host.app);
        // Given the screen's full name as its id, the id that a LOAD answer reports back.
        tones.id = P + manager.screen;
        tones.title = "Tones";
        return tones;
    }

    @Test
    public void loadingAnAbsentFileIsNotFound() {
        for (Manager manager : MANAGERS) {
            Intent answer = run(manager, intent(manager, "LOAD", "absent.json"), "PLAYLIST_NOT_LOADED");
            // The NOT_LOADED broadcast carries the reason, and the manager's own status agrees
            // with it.
            assertEquals(manager.screen, "NOT_FOUND", status(answer));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(host.app));
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackAndGoesStalePastTheMaxAge() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist tones = tones(manager);
            // Saving writes whatever the shared slot holds, so the tones are put there first.
            manager.share.accept(tones);
            run(manager, intent(manager, "SAVE", "saved.json"), "PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));
            // Emptied, so the LOAD below can only fill the slot from saved.json.
            manager.share.accept(null);

            Intent loaded = run(manager, intent(manager, "LOAD", "saved.json"), "PLAYLIST_LOADED");
            assertEquals(tones.id, loaded.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
            assertTrue(manager.screen, manager.shared.get().hasSameContent(tones));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));

            // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE given next, so the load
            // is refused as STALE.
            Thread.sleep(20);
            Intent stale = run(manager, intent(manager, "LOAD", "saved.json").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 10L),
                    "PLAYLIST_NOT_LOADED");
            assertEquals("STALE", status(stale));
        }
    }

    @Test
    public void expandsTheTemplateFromTheResourceArraysAndSavesIt() {
        // Expected sizes after expanding, in MANAGERS order: 2 tracks for the first and third, 3
        // for the second and fourth.
        int[] tracks = {2, 3, 2, 3};
        for (int i = 0; i < MANAGERS.length; i++) {
            Manager manager = MANAGERS[i];
            // An empty template whose id and repeat mode must come through expansion unchanged.
            Playlist template = new Playlist.Builder(host.app).build();
            template.id = P + manager.screen;
            template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            manager.share.accept(template);
            // Recorded before the run, because the save after expanding is answered by a separate
            // broadcast that may arrive after PLAYLIST_EXPANDED.
            List<Intent> saved = host.record(P + manager.screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            Intent expanded = run(manager, intent(manager, "EXPAND", manager.screen + ".json")
                    .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", manager.arrays[0])
                    .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", manager.arrays[1])
                    .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", manager.arrays[2])
                    .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", manager.arrays[3])
                    .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED");
            Playlist playlist = manager.shared.get();
            assertEquals(template.id, expanded.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
            assertEquals(manager.screen, tracks[i], playlist.size());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            host.await(() -> !saved.isEmpty());
            assertTrue(host.app.getFileStreamPath(manager.screen + ".json").exists());
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));
        }
        // The fourth manager's second track is middle.ogg from its playlist_3 folder.
        assertEquals("Audioplayer_1585733597_6d911b8c2f/playlist_3/middle.ogg", MANAGERS[3].shared.get().getUri(1));
        assertEquals("Middle tone", MANAGERS[3].shared.get().getItem(1).title);
    }

    @Test
    public void afterACancelTheManagerStopsAndLoadsNothing() {
        for (Manager manager : MANAGERS) {
            // Emptied, so the null check at the end shows that the LOAD after the cancel put
            // nothing there.
            manager.share.accept(null);
            host.app.startService(intent(manager, "CANCEL", null));
            // Lets the service handle CANCEL before the test checks whether it stopped itself.
            host.deliver();
            assertTrue(shadowOf(host.service(manager.type)).isStoppedBySelf());
            // A LOAD after the cancel is answered with ERROR and the status CANCELLED_LOADING.
            Intent answer = run(manager, intent(manager, "LOAD", "absent.json"), "ERROR");
            assertEquals("CANCELLED_LOADING", status(answer));
            assertNull(manager.shared.get());
        }
    }
}
