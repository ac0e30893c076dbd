/*
 * Runs the shared PlayerJobs tests against Audioplayer_1585733595_40f1d25c67, supplying its asset
 * folder, its expected tagged share text and that its list is not expandable; offer gives a
 * playlist straight to the player service.
 */
package com.ixlerel.dev333579.app652890;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer95Test extends PlayerJobs<Audioplayer_1585733595_40f1d25c67> {
    Class<Audioplayer_1585733595_40f1d25c67> screenClass() {
        return Audioplayer_1585733595_40f1d25c67.class;
    }

    String folder() {
        return "Audioplayer_1585733595_40f1d25c67/playlist_1";
    }

    String taggedShareText() {
        return "Listening to Low tone (A, B, 2001)";
    }

    boolean expandable() {
        return false;
    }

    /** The list the player service holds, which the screen takes on connecting. */
    void offer(Playlist playlist) {
        service.setPlaylist(playlist);
    }
}
