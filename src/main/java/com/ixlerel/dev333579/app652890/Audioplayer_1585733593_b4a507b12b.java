package com.ixlerel.dev333579.app652890;

/**
 * A player screen of two tones. Its track info goes through its $16 to $19.
 */
public class Audioplayer_1585733593_b4a507b12b extends PlayerScreen {
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackDate;
    /**
     * A live stream's status lines.
     */
    String trackPlaylist;
    String trackQuality;
    boolean infoLoaded;
    volatile String streamErrorMessage;

    @Override
    int getTitleRes() {
        return R.string.Audioplayer_1585733593_b4a507b12b_activity_title;
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1585733593_b4a507b12b_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1585733593_b4a507b12b_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1585733593_b4a507b12b_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1585733593_b4a507b12b_track_files, R.array.Audioplayer_1585733593_b4a507b12b_track_titles,
                R.array.Audioplayer_1585733593_b4a507b12b_track_descriptions, R.array.Audioplayer_1585733593_b4a507b12b_track_types};
    }

    @Override
    String getBadSource() {
        return streamErrorMessage;
    }

    @Override
    ItemInfoTask.TaskListener newStatusListener(AudioItem item) {
        return new Audioplayer_1585733593_b4a507b12b$16(this, item);
    }

    @Override
    InfoCallback newTagsCallback(AudioItem item) {
        return new Audioplayer_1585733593_b4a507b12b$17(this, item);
    }

    @Override
    Runnable newItemInfo(AudioItem item) {
        return new Audioplayer_1585733593_b4a507b12b$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1585733593_b4a507b12b$19(this);
    }

    @Override
    void setInfoShowing(boolean showing) {
        infoLoaded = showing;
    }

    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        showStatus(item, metadata);
    }

    /**
     * Ends the fetch; there is no artwork to show in its place.
     */
    void loadDefaultArtwork() {
        endInfoFetch();
    }

    void updateMetaLabels() {
        setInfoTexts(trackName, trackArtist, trackAlbum, trackDate, trackPlaylist, trackQuality);
    }

    /**
     * Opens the info at its top.
     */
    void loadArtwork() {
        scrollInfoToTop();
    }
}
