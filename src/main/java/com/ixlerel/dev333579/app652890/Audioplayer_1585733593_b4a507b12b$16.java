package com.ixlerel.dev333579.app652890;

final class Audioplayer_1585733593_b4a507b12b$16 implements ItemInfoTask.TaskListener {
    final Audioplayer_1585733593_b4a507b12b audioplayer;
    final AudioItem item;

    Audioplayer_1585733593_b4a507b12b$16(Audioplayer_1585733593_b4a507b12b player, AudioItem audioItem) {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audioplayer.setTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message as the stream error. Other statuses are ignored.
        if (code == -3 || code == -1) {
            audioplayer.streamErrorMessage = message;
        }
    }
}
