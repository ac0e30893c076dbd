/*
 * Binds one player screen to its own resources and playlist manager, and hands PlayerScreen the
 * listener and runnable objects that fill its track info. Each nested class holds this screen and,
 * except ShowFailure, one AudioItem. They write the track fields directly and push them out
 * through updateMetaLabels, then set infoLoaded and show dialog 2 after removing dialog 3.
 * StatusListener forwards stream status to showStatus and keeps error messages in
 * streamErrorMessage, which getBadSource returns. TagsCallback fills artist, album and year from
 * the tags, while ShowItemInfo fills only the title and description.
 */
package com.ixlerel.dev333579.app652890;

import android.widget.Toast;

/**
 * A player screen of two tones. Its track info goes through its nested classes.
 */
public class Audioplayer_1585733593_b4a507b12b extends PlayerScreen {
    /**
     * The six track fields are read only by updateMetaLabels, in the order name, artist, album,
     * date, playlist, quality, which is the argument order of setInfoTexts.
     */
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackDate;
    /**
     * A live stream's status lines.
     */
    String trackPlaylist;
    String trackQuality;
    /**
     * Written by setInfoShowing, and set to true by TagsCallback and ShowItemInfo after the labels
     * are filled.
     */
    boolean infoLoaded;
    /**
     * Volatile so that a read through getBadSource sees the latest message written by
     * StatusListener.onStatus, even from another thread; it is null until the first error status.
     */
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
        // Four array resource ids, in the order files, titles, descriptions, types; the other
        // player screen returns its own arrays in the same order.
        return new int[]{R.array.Audioplayer_1585733593_b4a507b12b_track_files, R.array.Audioplayer_1585733593_b4a507b12b_track_titles,
                R.array.Audioplayer_1585733593_b4a507b12b_track_descriptions, R.array.Audioplayer_1585733593_b4a507b12b_track_types};
    }

    @Override
    String getBadSource() {
        return streamErrorMessage;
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
        infoLoaded = showing;
    }

    /**
     * Forwards a stream's status to showStatus. StatusListener calls it with every fetch result,
     * which is null after a failed fetch.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        showStatus(item, metadata);
    }

    /**
     * Ends the fetch; there is no artwork to show in its place.
     */
    void loadDefaultArtwork() {
        endInfoFetch();
    }

    /**
     * Pushes all six fields in one call; a field not yet set is passed as null.
     */
    void updateMetaLabels() {
        setInfoTexts(trackName, trackArtist, trackAlbum, trackDate, trackPlaylist, trackQuality);
    }

    /**
     * Opens the info at its top.
     */
    void loadArtwork() {
        scrollInfoToTop();
    }

    static final class StatusListener implements ItemInfoTask.TaskListener {
        final Audioplayer_1585733593_b4a507b12b audioplayer;
        final AudioItem item;

        StatusListener(Audioplayer_1585733593_b4a507b12b player, AudioItem audioItem) {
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
                // The message is the stream's URL, as ItemInfoTask passes it. ItemInfoTask calls
                // onStatus only with these two codes, so its calls always pass the check.
                audioplayer.streamErrorMessage = message;
            }
        }
    }

    static final class TagsCallback implements InfoCallback {
        final Audioplayer_1585733593_b4a507b12b audioplayer;
        final AudioItem item;

        TagsCallback(Audioplayer_1585733593_b4a507b12b player, AudioItem audioItem) {
            audioplayer = player;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown, on both the success and the fallback
            // paths.
            audioplayer.removeDialog(3);
            audioplayer.loadDefaultArtwork();
            // The title always comes from the item, whatever the tags hold.
            audioplayer.trackName = item.title;
            // With no info, artist, album and year are cleared rather than left from the previous
            // track.
            if (info != null) {
                audioplayer.trackArtist = info.artist;
                audioplayer.trackAlbum = info.album;
                audioplayer.trackDate = info.year;
            } else {
                audioplayer.trackArtist = "";
                audioplayer.trackAlbum = "";
                audioplayer.trackDate = "";
            }
            // Tags hold no stream status, so the status line is cleared rather than left over from
            // an earlier stream.
            audioplayer.trackPlaylist = "";
            audioplayer.trackQuality = item.description;
            audioplayer.updateMetaLabels();
            // Set before loadArtwork and showDialog(2), so both see the info as loaded.
            audioplayer.infoLoaded = true;
            audioplayer.loadArtwork();
            audioplayer.showDialog(2);
        }
    }

    static final class ShowItemInfo implements Runnable {
        final Audioplayer_1585733593_b4a507b12b audioplayer;
        final AudioItem item;

        ShowItemInfo(Audioplayer_1585733593_b4a507b12b player, AudioItem audioItem) {
            audioplayer = player;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Same sequence as TagsCallback with no tags, except that loadArtwork runs before the
            // fields are set and before infoLoaded becomes true.
            audioplayer.removeDialog(3);
            audioplayer.loadDefaultArtwork();
            audioplayer.loadArtwork();
            audioplayer.trackName = item.title;
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackDate = "";
            audioplayer.trackPlaylist = "";
            audioplayer.trackQuality = item.description;
            audioplayer.updateMetaLabels();
            audioplayer.infoLoaded = true;
            audioplayer.showDialog(2);
        }
    }

    static final class ShowFailure implements Runnable {
        final Audioplayer_1585733593_b4a507b12b audioplayer;

        ShowFailure(Audioplayer_1585733593_b4a507b12b player) {
            audioplayer = player;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed; the track fields and infoLoaded keep their earlier values.
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
