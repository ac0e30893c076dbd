package com.ixlerel.dev333579.app652890;

// In case we can't get track info
final class Audioplayer_1585733597_6d911b8c2f$18 implements Runnable {
    final Audioplayer_1585733597_6d911b8c2f outer$0;

    final AudioItem item;

    Audioplayer_1585733597_6d911b8c2f$18(Audioplayer_1585733597_6d911b8c2f activity,
                                         AudioItem aitem) {
        this.outer$0 = activity;
        this.item = aitem;
    }

    /**
     * Shows dialog 2 with only the item's title and link. The other fields are blanked so no
     * earlier track's values remain.
     */
    @Override
    public final void run() {

        outer$0.removeDialog(3);

        Audioplayer_1585733597_6d911b8c2f.access$5300(outer$0);
        Audioplayer_1585733597_6d911b8c2f.access$5500(outer$0);

        outer$0.mTitle = item.title;
        outer$0.mArtist = "";
        outer$0.mAlbum = "";
        outer$0.mYear = "";
        outer$0.mSummary = "";
        outer$0.mLink = item.link;
        Audioplayer_1585733597_6d911b8c2f.access$5100(outer$0);

        outer$0.mShowTrackInfo = true;

        outer$0.showDialog(2);
    }
}
