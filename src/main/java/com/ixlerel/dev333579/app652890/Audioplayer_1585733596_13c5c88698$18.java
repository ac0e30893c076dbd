package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733596_13c5c88698$18 implements Runnable {

	private final Audioplayer_1585733596_13c5c88698 player;
	private final AudioItem item;

	Audioplayer_1585733596_13c5c88698$18(final Audioplayer_1585733596_13c5c88698 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void run() {
		// Shows dialog 2 with only the item's title and description. The artist, album, year and
		// shoutcast fields are set to empty strings before refreshInfoFields.
		player.removeDialog(3);					
		Audioplayer_1585733596_13c5c88698.clearTrackInfo(player);
		Audioplayer_1585733596_13c5c88698.prepareInfoDialog(player);	
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoShoutcast = "";
		player.infoDescription = item.description;
		Audioplayer_1585733596_13c5c88698.refreshInfoFields(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
