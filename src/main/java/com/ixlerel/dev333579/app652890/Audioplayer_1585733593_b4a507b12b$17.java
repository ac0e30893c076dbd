package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733593_b4a507b12b$17 implements InfoCallback {
    final Audioplayer_1585733593_b4a507b12b audioplayer ;
    final AudioItem item ;

    Audioplayer_1585733593_b4a507b12b$17(Audioplayer_1585733593_b4a507b12b player, AudioItem audioItem) {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, on both the success and the fallback
        // paths.
        audioplayer.removeDialog(3);
        audioplayer.loadDefaultArtwork();
        audioplayer.trackName = item.title;
        // With no info, artist, album and year are cleared rather than left from the previous
        // track.
        if (info != null) {
            audioplayer.trackArtist = info.artist;
            audioplayer.trackAlbum = info.album;
            audioplayer.trackDate = info.year;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackDate = "";
        }
        audioplayer.trackPlaylist = "";
        audioplayer.trackQuality = item.description;
        audioplayer.updateMetaLabels();
        // Set before loadArtwork and showDialog(2), so both see the info as loaded.
        audioplayer.infoLoaded = true;
        audioplayer.loadArtwork();
        audioplayer.showDialog(2);
    }
}
