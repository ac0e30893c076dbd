/*
 * Holds the tracks, the current index and the shuffle order shared between AudioService and the
 * player screens, and moves through them with next and previous. Builder turns a player's string
 * arrays into tracks and expands M3U assets in place. PlaylistExpander runs the same build with
 * flags a worker thread can be cancelled through. PlaylistStore writes the playlist to an
 * app-private JSON file and reads it back. Under SHUFFLE, positions map through order, which is
 * redrawn whenever its length no longer matches the track count.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, a play order (shuffled or not) and a repeat
 * mode. Its id is the class name of the player screen that owns it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC: at a track's end the next one starts.
     */
    public enum PlayMode { AUTOMATIC }

    /**
     * Why the current track moves on: a user's request, or the end of the track (which repeats a
     * track under ONE_TRACK).
     */
    public enum ChangeReason { MANUAL, TRACK_END }

    /**
     * Every caller of empty() gets this same instance, so it must not be changed.
     */
    private static final Playlist EMPTY = new Playlist();

    /**
     * Compared by hasSameId; a null id never matches anything, not even another null.
     */
    public String id;
    public String title;
    /**
     * The assets folder that the asset tracks' uris are relative to; null or "" for the assets
     * root.
     */
    public String folder;
    public String description;
    public String artwork;
    public PlayMode playMode = PlayMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order: item indexes, the current one first when shuffled.
     */
    private int[] order = new int[0];
    /**
     * -1 means no track; setCurrentIndex keeps it at either -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * The shared list with no tracks.
     */
    public static Playlist empty() {
        return EMPTY;
    }

    /**
     * True when one of the tracks named by the arrays is of type "playlist", an M3U list that is
     * expanded into its tracks by a PlaylistManager.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        // Only indexes present in both arrays are checked, so a shorter files array ends the scan
        // early.
        int count = Math.min(types.length, res.getStringArray(trackFilesRes).length);
        for (int i = 0; i < count; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.TrackType parseType(String type) {
        // Type names are matched after trimming and upper-casing, so " Playlist " becomes
        // PLAYLIST; an unknown name throws IllegalArgumentException from valueOf.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, an index of 5 or -2 gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int position) {
        // -1 is never current, so no row matches while nothing is current.
        return position != -1 && position == currentIndex;
    }

    public String getUri(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    /**
     * The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        // This goes through List.indexOf, so it depends on AudioItem's equals; indexOfUri matches
        // by uri instead.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When a uri occurs twice, the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same id and the same tracks in the same order.
     */
    public boolean hasSameContent(Object other) {
        // Tracks are compared with isSameAs, index by index; the shuffle order and the current
        // index are not compared.
        if (!(other instanceof Playlist) || !hasSameId((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Only the shuffle orders are compared, so two lists that were never shuffled match.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order for SHUFFLE, with the current track first.
     */
    public void shuffle() {
        // Example: 4 tracks with current index 2 may shuffle to [3,0,2,1] and then become
        // [2,3,0,1], so play continues from the current track at position 0.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (currentIndex != -1) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * The play order under SHUFFLE, drawn when the tracks changed; null when sequential.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size mismatch, as with the empty starting order or tracks added since, draws a fresh
        // order; an order of the right length is kept.
        if (order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        int[] order = playOrder();
        if (order != null) {
            // A linear search for the index within order. It gives -1 when the index is absent, so
            // next then moves to position 0.
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
            return -1;
        }
        // In sequential mode, position and index are the same.
        return index;
    }

    private void moveTo(int position) {
        int[] order = playOrder();
        // The position must lie in 0 to size-1; next and previous keep it there.
        currentIndex = order != null ? order[position] : position;
    }

    /**
     * Moves to the next track in play order; past the last one only under ALL_TRACKS. At a
     * track's end under ONE_TRACK the track stays current.
     *
     * @return false when there is no next track
     */
    public boolean next(ChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Example: under ONE_TRACK, a track's end keeps the index, so the same track plays again,
        // while a MANUAL request still moves on.
        if (reason == ChangeReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track (-1), this gives position 0, the first track in play order.
        int position = positionOf(currentIndex) + 1;
        // Example: 3 tracks in sequence with current index 2 give position 3, which ends the list
        // unless ALL_TRACKS wraps it to 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        moveTo(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one only under ALL_TRACKS.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, position -1 goes to the last track under ALL_TRACKS and fails
        // otherwise.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        moveTo(position);
        return true;
    }

    /**
     * Builds a playlist from the four track arrays of a player (files, titles, descriptions,
     * types). A "playlist" entry is an M3U asset whose tracks are added in its place.
     */
    public static class Builder {
        private final Context context;
        final List<AudioItem> items = new ArrayList<>();
        public String id;
        public String title;
        public String folder;
        public String description;
        public String artwork;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public Builder(Context context) {
            // Only the application context is kept, so a Builder held by a worker does not keep an
            // Activity alive.
            this.context = context.getApplicationContext();
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // All four arrays are indexed by the files array, so the others must be at least as
            // long; the loop stops early once isCancelled turns true.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = parseType(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // A playlist entry is replaced by its listed tracks, so its own title is
                    // dropped, while its description goes to each of them.
                    addListedTracks(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of an M3U asset, titled by its #EXTINF lines. Relative entries are
         * assets beside the list; an unreadable list adds nothing.
         */
        private void addListedTracks(String file, String description) {
            // Example: folder "audio" and file "lists/a.m3u" open "audio/lists/a.m3u" with dir
            // "lists/", and a file with no slash gives dir "".
            String path = folder != null && folder.length() > 0 ? folder + "/" + file : file;
            String dir = file.substring(0, file.lastIndexOf('/') + 1);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(path), "UTF-8"));
                try {
                    String line;
                    String name = null;
                    while ((line = in.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // The text after the first comma becomes the title, so
                            // "#EXTINF:123,Song" gives "Song"; it applies to the next entry only.
                            name = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Entries containing "://" become streams kept as written; all others
                            // become assets prefixed with the list's dir, and folder is applied
                            // when the asset is opened.
                            boolean remote = line.contains("://");
                            items.add(new AudioItem(remote ? line : dir + line, name != null ? name : line, description,
                                    remote ? AudioItem.TrackType.STREAM : AudioItem.TrackType.ASSET));
                            name = null;
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A missing or unreadable list leaves only the tracks added before the error.
                e.printStackTrace();
            }
        }

        public boolean isCancelled() {
            // The base builder never cancels; PlaylistExpander overrides this.
            return false;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.playMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied into a new list, so later additions to the builder leave the
            // built playlist alone; the result has no current track and an empty order.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * The Builder that a PlaylistManager runs on its worker thread, cancellable from the main
     * thread.
     */
    public static class PlaylistExpander extends Builder {
        /**
         * These flags are volatile because the worker thread sets started and running while the
         * main thread reads them and sets cancelled.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(AudioApplication.getContext());
            this.id = id;
            this.title = title;
        }

        @Override
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true after the build ends, so isPending turns false for good, and the
            // finally block clears running even when addTracks throws.
            started = true;
            running = true;
            try {
                return super.addTracks(files, titles, descriptions, types);
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file with the time of the save, or loads one. A
     * PlaylistManager cancels it from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set on the main thread is seen by the worker's loop and kept by
         * end.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the loaded file was saved, in epoch milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        private void begin() {
            // Only a fresh store becomes RUNNING; a store cancelled before it began stays
            // CANCELLED.
            if (state == StoreState.PENDING) {
                state = StoreState.RUNNING;
            }
        }

        private void end(StoreState result) {
            // A cancel made during the work is never overwritten by DONE or FAILED.
            if (state != StoreState.CANCELLED) {
                state = result;
            }
        }

        /**
         * A file that holds no playlist fails without throwing.
         *
         * @throws FileNotFoundException when the file does not exist
         */
        public void load(Context context, String filename) throws IOException {
            begin();
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    // The whole file is read into memory before it is parsed.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = text(json, "id");
                loaded.title = text(json, "title");
                loaded.folder = text(json, "folder");
                loaded.description = text(json, "description");
                loaded.artwork = text(json, "artwork");
                loaded.playMode = PlayMode.valueOf(json.getString("playMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                // A cancel stops reading tracks, but the partial playlist is still kept and the
                // state stays CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.genre = text(track, "genre");
                    item.year = text(track, "year");
                    loaded.items.add(item);
                }
                // setCurrentIndex turns a stored index that no longer fits the tracks into -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                end(StoreState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                end(StoreState.FAILED);
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("genre", item.genre).put("year", item.year)
                            .put("type", item.type.name()));
                }
                // The same time is written to the file and kept in timestamp, so a later load of
                // this file reads it back.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("playMode", playlist.playMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                end(StoreState.DONE);
            } catch (JSONException e) {
                end(StoreState.FAILED);
                // JSON errors reach the caller wrapped in IOException, so save throws only that
                // one type.
                throw new IOException(e);
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            }
        }

        /**
         * The loaded playlist, or null before a load succeeds.
         */
        public Playlist read(Context context) {
            // A store created with a playlist returns that playlist even without a load.
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            // An absent key or a JSON null gives null, so a field saved as null loads back as null
            // rather than as the text "null".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
