package com.ixlerel.dev333579.app652890;

import android.widget.Toast;

final class Audioplayer_1585733595_40f1d25c67$19 implements Runnable {
    final Audioplayer_1585733595_40f1d25c67 owner;

    Audioplayer_1585733595_40f1d25c67$19(Audioplayer_1585733595_40f1d25c67 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
