package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733593_b4a507b12b$18 implements Runnable {
    final Audioplayer_1585733593_b4a507b12b audioplayer ;
    final AudioItem item ;

    Audioplayer_1585733593_b4a507b12b$18(Audioplayer_1585733593_b4a507b12b player, AudioItem audioItem) {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.loadDefaultArtwork();
        audioplayer.loadArtwork();
        audioplayer.trackName = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackDate = "";
        audioplayer.trackPlaylist = "";
        audioplayer.trackQuality = item.description;
        audioplayer.updateMetaLabels();
        audioplayer.infoLoaded = true;
        audioplayer.showDialog(2);
    }
}
