package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733595_40f1d25c67$16 implements MetadataFetcher.Callback {
    final Audioplayer_1585733595_40f1d25c67 owner;
    final AudioItem item;

    Audioplayer_1585733595_40f1d25c67$16(Audioplayer_1585733595_40f1d25c67 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(TrackMetadata metadata) {
        Audioplayer_1585733595_40f1d25c67.access$3300(this.owner, this.item, metadata);
    }

    @Override
    public void onStatus(String html, int status) {
        // Only statuses -3 and -1 keep the HTML on the owner. Any other status leaves the previous
        // lastBadHtml in place.
        if ( (status == -3) || (status == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
