package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733593_b4a507b12b$19 implements Runnable {
    final Audioplayer_1585733593_b4a507b12b audioplayer ;

    Audioplayer_1585733593_b4a507b12b$19(Audioplayer_1585733593_b4a507b12b player) {
        audioplayer = player;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
