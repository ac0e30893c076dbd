package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733596_13c5c88698$17 implements InfoCallback {

	private final Audioplayer_1585733596_13c5c88698 player;
	private final AudioItem item;

	Audioplayer_1585733596_13c5c88698$17(final Audioplayer_1585733596_13c5c88698 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2. The title and description always come from the item. A null
	 * info sets artist, album and year to empty strings, so nothing carries over from an earlier
	 * track.
	 */
	@Override
	public void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		Audioplayer_1585733596_13c5c88698.clearTrackInfo(player);

		player.infoTitle = item.title;
		if (info != null) {
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoYear = info.year;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoShoutcast = "";
		player.infoDescription = item.description;

		Audioplayer_1585733596_13c5c88698.refreshInfoFields(player);
		player.showingTrackInfo = true;
		Audioplayer_1585733596_13c5c88698.prepareInfoDialog(player);
		player.showDialog(2);
	}
}
