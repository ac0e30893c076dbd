/*
 * Runs the shared PlayerJobs tests against Audioplayer_1585733597_6d911b8c2f, whose playlist is
 * offered as a saved JSON file rather than through the service. It adds a check for pressing next
 * before any list has been loaded.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer97Test extends PlayerJobs<Audioplayer_1585733597_6d911b8c2f> {
    Class<Audioplayer_1585733597_6d911b8c2f> screenClass() {
        return Audioplayer_1585733597_6d911b8c2f.class;
    }

    String folder() {
        return "Audioplayer_1585733597_6d911b8c2f/playlist_3";
    }

    String taggedShareText() {
        return "Listening to Low tone (A, B, Rock)";
    }

    boolean expandable() {
        return true;
    }

    /** Its saved playlist file. */
    void offer(Playlist playlist) throws java.io.IOException {
        new Playlist.PlaylistStore(playlist).save(host.app, "Audioplayer_1585733597_6d911b8c2f_playlist.json");
    }

    @Test
    public void nextBeforeTheListIsLoadedSaysThereIsNone() {
        // Nothing has been offered, so the screen holds no list when next is clicked and answers
        // with the "No playlist" toast.
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }
}
