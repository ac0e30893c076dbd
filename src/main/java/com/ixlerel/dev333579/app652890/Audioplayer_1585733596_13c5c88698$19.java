package com.ixlerel.dev333579.app652890;

import android.widget.Toast;

final class Audioplayer_1585733596_13c5c88698$19 implements Runnable {

	private final Audioplayer_1585733596_13c5c88698 player;
	Audioplayer_1585733596_13c5c88698$19(final Audioplayer_1585733596_13c5c88698 player) {
		this.player = player;
	}

	/**
	 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
	 */
	@Override
	public void run() {
		player.removeDialog(3);
		Toast.makeText(
			player,
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
}
