package com.ixlerel.dev333579.app652890;

import android.widget.Toast;

/**
 * Gives up on track info: closes dialog 3 and shows a toast, leaving the track fields unchanged.
 */
final class Audioplayer_1585733597_6d911b8c2f$19 implements Runnable {
    final Audioplayer_1585733597_6d911b8c2f outer$0;

    Audioplayer_1585733597_6d911b8c2f$19(Audioplayer_1585733597_6d911b8c2f activity) {
        this.outer$0 = activity;
    }

    @Override
    public final void run() {
        outer$0.removeDialog(3);

        Toast.makeText(outer$0,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
