package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733595_40f1d25c67$18 implements Runnable {
    final Audioplayer_1585733595_40f1d25c67 owner;
    final AudioItem item;

    Audioplayer_1585733595_40f1d25c67$18(Audioplayer_1585733595_40f1d25c67 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audioplayer_1585733595_40f1d25c67.access$5300(this.owner);
        Audioplayer_1585733595_40f1d25c67.access$5500(this.owner);

        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum  = "";
        this.owner.infoYear   = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1585733595_40f1d25c67.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
