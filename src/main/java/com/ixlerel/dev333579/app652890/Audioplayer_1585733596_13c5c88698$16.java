package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733596_13c5c88698$16 implements ItemInfoTask.TaskListener {

	private final Audioplayer_1585733596_13c5c88698 player;
	private final AudioItem item;

	Audioplayer_1585733596_13c5c88698$16(final Audioplayer_1585733596_13c5c88698 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata data) {
		Audioplayer_1585733596_13c5c88698.showTrackInfo(player, item, data);
	}

	@Override
	public void onStatus(String metadataSrc, int errorCode) {
		// Only error codes -1 and -3 record the source in lastBadHtml. Any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			player.lastBadHtml = metadataSrc;
		}
	}
}
