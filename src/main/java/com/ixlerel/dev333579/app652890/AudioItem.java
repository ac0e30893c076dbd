/*
 * A Parcelable description of one track: its location, title, description, optional tags that
 * default to empty strings, and a TrackType. For playback, a track's identity is its uri and
 * title, compared in a null-safe way. writeToParcel writes the fields in a fixed order, and
 * CREATOR reads them back in that same order.
 */
package com.ixlerel.dev333579.app652890;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is relative to its playlist's folder; the other types
 * have a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types named by the players' track_types arrays ("asset", "stream", "live",
     * "playlist"). PLAYLIST marks an M3U asset whose tracks take its place when the list is built.
     */
    public enum TrackType {
        ASSET, STREAM, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * A single ASSET item with empty strings. Its fields are public, so any change is seen by
     * every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and a non-null item do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Same address and title.
     */
    public boolean isSameAs(AudioItem other) {
        // Tags, description and type are not compared, so two items with equal uri and title match
        // even when their types differ.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Every type other than ASSET counts as remote, PLAYLIST included.
        return type != TrackType.ASSET;
    }

    /**
     * A remote track's URL can be shared; an asset's path means nothing outside the app.
     */
    public boolean isShareableLink() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        // The enum is written by name, so a parcel holding a name that no constant has fails to
        // read back.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type starts as null and is set after the tags, which keeps the read order the
            // same as writeToParcel's write order. Changing one order without the other would mix
            // up the fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
