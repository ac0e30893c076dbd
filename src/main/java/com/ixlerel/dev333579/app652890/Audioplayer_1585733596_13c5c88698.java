/*
 * Binds a second player screen to its own resources and shared playlist, with the same flow as the
 * other player. Nested listener and runnable objects, each holding this screen and an AudioItem,
 * fill six info fields, push them through refreshInfoFields and show dialog 2. The nested classes
 * reach PlayerScreen's methods through static helpers that take the screen as a parameter:
 * showTrackInfo calls showStatus, clearTrackInfo calls endInfoFetch and prepareInfoDialog calls
 * scrollInfoToTop. StatusListener stores error sources in lastBadHtml, which getBadSource returns.
 */
package com.ixlerel.dev333579.app652890;

import android.widget.Toast;

/**
 * A player screen of two tones. Its track info goes through its nested classes.
 */
public class Audioplayer_1585733596_13c5c88698 extends PlayerScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    /**
     * This screen's callbacks always set it to ""; it is the fifth argument of setInfoTexts, where
     * the other player passes its stream status line.
     */
    String infoShoutcast;
    String infoDescription;
    /**
     * Set by setInfoShowing, and set to true by TagsCallback and ShowItemInfo once the fields are
     * shown.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so that getBadSource sees the latest source stored by StatusListener; it is null
     * until an unreachable or non-status page is reported.
     */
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
        // Reads the playlist through the manager class's static accessor, which pairs with
        // setSharedPlaylist below.
        return Audioplayer_1585733596_13c5c88698_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1585733596_13c5c88698_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        // Same order as the other player: files, titles, descriptions, types.
        return new int[]{R.array.Audioplayer_1585733596_13c5c88698_track_files, R.array.Audioplayer_1585733596_13c5c88698_track_titles,
                R.array.Audioplayer_1585733596_13c5c88698_track_descriptions, R.array.Audioplayer_1585733596_13c5c88698_track_types};
    }

    @Override
    String getBadSource() {
        return lastBadHtml;
    }

    @Override
    ItemInfoTask.TaskListener newStatusListener(AudioItem item) {
        return new StatusListener(this, item);
    }

    @Override
    InfoCallback newTagsCallback(AudioItem item) {
        return new TagsCallback(this, item);
    }

    @Override
    Runnable newItemInfo(AudioItem item) {
        return new ShowItemInfo(this, item);
    }

    @Override
    Runnable newFailure() {
        return new ShowFailure(this);
    }

    @Override
    void setInfoShowing(boolean showing) {
        showingTrackInfo = showing;
    }

    /**
     * Receives every result of the status fetch, null included, and hands it to showStatus.
     */
    static void showTrackInfo(Audioplayer_1585733596_13c5c88698 player, AudioItem item, StreamMetadata data) {
        player.showStatus(item, data);
    }

    static void clearTrackInfo(Audioplayer_1585733596_13c5c88698 player) {
        player.endInfoFetch();
    }

    /**
     * Passes the six fields in the argument order of setInfoTexts: title, artist, album, year,
     * shoutcast, description.
     */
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

    static final class StatusListener implements ItemInfoTask.TaskListener {

        private final Audioplayer_1585733596_13c5c88698 player;
        private final AudioItem item;

        StatusListener(final Audioplayer_1585733596_13c5c88698 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public void onMetadata(StreamMetadata data) {
            // Runs for every fetch result; after a failure it follows onStatus and receives null.
            Audioplayer_1585733596_13c5c88698.showTrackInfo(player, item, data);
        }

        @Override
        public void onStatus(String metadataSrc, int errorCode) {
            // Only error codes -1 and -3 record the source in lastBadHtml. Any other code is ignored.
            if (errorCode == -3 || errorCode == -1) {
                // metadataSrc is the stream's URL, as ItemInfoTask passes it; both of
                // ItemInfoTask's failure codes pass this check.
                player.lastBadHtml = metadataSrc;
            }
        }
    }

    static final class TagsCallback implements InfoCallback {

        private final Audioplayer_1585733596_13c5c88698 player;
        private final AudioItem item;

        TagsCallback(final Audioplayer_1585733596_13c5c88698 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Replaces dialog 3 with dialog 2. The title and description always come from the item. A null
         * info sets artist, album and year to empty strings, so nothing carries over from an earlier
         * track.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            player.removeDialog(3);
            // Ends the info fetch first, at the same point where the other player calls
            // loadDefaultArtwork.
            Audioplayer_1585733596_13c5c88698.clearTrackInfo(player);

            player.infoTitle = item.title;
            if (info != null) {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoYear = info.year;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoYear = "";
            }
            player.infoShoutcast = "";
            player.infoDescription = item.description;

            Audioplayer_1585733596_13c5c88698.refreshInfoFields(player);
            // Set after the fields are refreshed and before the dialog is prepared, so the dialog
            // opens with the flag already true.
            player.showingTrackInfo = true;
            Audioplayer_1585733596_13c5c88698.prepareInfoDialog(player);
            player.showDialog(2);
        }
    }

    static final class ShowItemInfo implements Runnable {

        private final Audioplayer_1585733596_13c5c88698 player;
        private final AudioItem item;

        ShowItemInfo(final Audioplayer_1585733596_13c5c88698 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public void run() {
            // Shows dialog 2 with only the item's title and description. The artist, album, year and
            // shoutcast fields are set to empty strings before refreshInfoFields.
            player.removeDialog(3);
            Audioplayer_1585733596_13c5c88698.clearTrackInfo(player);
            // Here the dialog is scrolled to the top before the fields are set, whereas
            // TagsCallback scrolls after refreshInfoFields.
            Audioplayer_1585733596_13c5c88698.prepareInfoDialog(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
            player.infoShoutcast = "";
            player.infoDescription = item.description;
            Audioplayer_1585733596_13c5c88698.refreshInfoFields(player);
            player.showingTrackInfo = true;
            player.showDialog(2);
        }
    }

    static final class ShowFailure implements Runnable {

        private final Audioplayer_1585733596_13c5c88698 player;
        ShowFailure(final Audioplayer_1585733596_13c5c88698 player) {
            this.player = player;
        }

        /**
         * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
         */
        @Override
        public void run() {
            // The info fields and showingTrackInfo are left as they were, so a failure keeps the
            // previous track's info.
            player.removeDialog(3);
            Toast.makeText(
                player,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
            ).show();
        }
    }
}
