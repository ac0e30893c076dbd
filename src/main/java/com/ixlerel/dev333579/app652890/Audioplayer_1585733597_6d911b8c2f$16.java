package com.ixlerel.dev333579.app652890;

/**
 * Bound to one AudioItem, so metadata is forwarded with that item and not with whatever plays
 * later.
 */
final class Audioplayer_1585733597_6d911b8c2f$16 implements ItemInfoTask.TaskListener {
    final Audioplayer_1585733597_6d911b8c2f outer$0;

    final AudioItem item;

    Audioplayer_1585733597_6d911b8c2f$16(Audioplayer_1585733597_6d911b8c2f activity,
                                         AudioItem aitem) {
        this.outer$0 = activity;
        this.item = aitem;
    }

    @Override
    public final void onMetadata(StreamMetadata meta) {
        Audioplayer_1585733597_6d911b8c2f.access$3300(outer$0, item, meta);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Other codes leave statusMessage unchanged.
        if (code == -3 || code == -1) {
            outer$0.statusMessage = message;
        }
    }
}
