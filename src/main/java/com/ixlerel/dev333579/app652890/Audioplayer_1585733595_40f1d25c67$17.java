package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733595_40f1d25c67$17 implements TrackInfoListener {
    final Audioplayer_1585733595_40f1d25c67 owner;
    final AudioItem item;

    Audioplayer_1585733595_40f1d25c67$17(Audioplayer_1585733595_40f1d25c67 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audioplayer_1585733595_40f1d25c67.access$5300(this.owner);

        this.owner.infoTitle = this.item.title;
        // When no info came back, the fields are set to empty strings so the previous track's
        // artist, album and year are not shown.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum  = trackInfo.album;
            this.owner.infoYear   = trackInfo.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum  = "";
            this.owner.infoYear   = "";
        }

        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1585733595_40f1d25c67.access$5100(this.owner);
        // Set before showDialog(2).
        this.owner.showingTrackInfo = true;
        Audioplayer_1585733595_40f1d25c67.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
