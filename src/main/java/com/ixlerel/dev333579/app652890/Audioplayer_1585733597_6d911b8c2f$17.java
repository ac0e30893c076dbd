package com.ixlerel.dev333579.app652890;

// Show track info
final class Audioplayer_1585733597_6d911b8c2f$17 implements InfoCallback {
    final Audioplayer_1585733597_6d911b8c2f outer$0;

    final AudioItem item;

    Audioplayer_1585733597_6d911b8c2f$17(Audioplayer_1585733597_6d911b8c2f activity,
                                         AudioItem aitem) {
        this.outer$0 = activity;
        this.item = aitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // removeDialog discards dialog 3 entirely, so it is built again if shown later.
        outer$0.removeDialog(3);

        Audioplayer_1585733597_6d911b8c2f.access$5300(outer$0);

        outer$0.mTitle = item.title;
        if (info != null) {
            outer$0.mArtist = info.artist;
            outer$0.mAlbum = info.album;
            outer$0.mYear = info.year;
        } else {
            outer$0.mArtist = "";
            outer$0.mAlbum = "";
            outer$0.mYear = "";
        }
        outer$0.mSummary = "";
        outer$0.mLink = item.link;
        Audioplayer_1585733597_6d911b8c2f.access$5100(outer$0);

        // Set before dialog 2 is shown, after all the track fields are filled.
        outer$0.mShowTrackInfo = true;

        Audioplayer_1585733597_6d911b8c2f.access$5500(outer$0);

        outer$0.showDialog(2);
    }
}
