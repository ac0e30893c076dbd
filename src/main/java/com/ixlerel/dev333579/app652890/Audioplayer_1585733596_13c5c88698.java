package com.ixlerel.dev333579.app652890;

/**
 * A player screen of two tones. Its track info goes through its $16 to $19.
 */
public class Audioplayer_1585733596_13c5c88698 extends PlayerScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    @Override
    int getTitleRes() {
        return R.string.Audioplayer_1585733596_13c5c88698_activity_title;
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1585733596_13c5c88698_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1585733596_13c5c88698_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1585733596_13c5c88698_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1585733596_13c5c88698_track_files, R.array.Audioplayer_1585733596_13c5c88698_track_titles,
                R.array.Audioplayer_1585733596_13c5c88698_track_descriptions, R.array.Audioplayer_1585733596_13c5c88698_track_types};
    }

    @Override
    String getBadSource() {
        return lastBadHtml;
    }

    @Override
    ItemInfoTask.TaskListener newStatusListener(AudioItem item) {
        return new Audioplayer_1585733596_13c5c88698$16(this, item);
    }

    @Override
    InfoCallback newTagsCallback(AudioItem item) {
        return new Audioplayer_1585733596_13c5c88698$17(this, item);
    }

    @Override
    Runnable newItemInfo(AudioItem item) {
        return new Audioplayer_1585733596_13c5c88698$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1585733596_13c5c88698$19(this);
    }

    @Override
    void setInfoShowing(boolean showing) {
        showingTrackInfo = showing;
    }

    static void showTrackInfo(Audioplayer_1585733596_13c5c88698 player, AudioItem item, StreamMetadata data) {
        player.showStatus(item, data);
    }

    static void clearTrackInfo(Audioplayer_1585733596_13c5c88698 player) {
        player.endInfoFetch();
    }

    static void refreshInfoFields(Audioplayer_1585733596_13c5c88698 player) {
        player.setInfoTexts(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoYear, player.infoShoutcast,
                player.infoDescription);
    }

    /**
     * Opens the info at its top.
     */
    static void prepareInfoDialog(Audioplayer_1585733596_13c5c88698 player) {
        player.scrollInfoToTop();
    }
}
