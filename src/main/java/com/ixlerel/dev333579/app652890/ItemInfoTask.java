/*
 * Fetches the status page of the stream given as the first argument in doInBackground, strips its
 * HTML and parses the comma-separated fields into a StreamMetadata. On failure it returns null and
 * records in status which failure occurred. onPostExecute then reports that code and the URL
 * through onStatus before passing the result to onMetadata.
 */
package com.ixlerel.dev333579.app652890;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's status page, /7.html on the stream's
 * host: "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,
 * song title".
 */
public class ItemInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * The status page could not be fetched.
     */
    public static final int STATUS_UNREACHABLE = -1;
    /**
     * The page holds no stream status.
     */
    public static final int STATUS_NOT_A_STATUS_PAGE = -3;

    public interface TaskListener {
        /**
         * The status, or null when there is none (after onStatus told why).
         */
        void onMetadata(StreamMetadata metadata);

        /**
         * Why the status is missing: code STATUS_UNREACHABLE or STATUS_NOT_A_STATUS_PAGE, with the
         * stream's URL as the message.
         */
        default void onStatus(String message, int code) {
        }
    }

    private final TaskListener listener;
    private String url;
    /**
     * Read only when the result is null, and every null return sets it first, so its default 0
     * never reaches the listener.
     */
    private int status;

    public ItemInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server answers a player with the stream, and only a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Reached for a malformed URL, a refused connection or an HTTP error status, since
            // getInputStream throws for codes of 400 and up.
            status = STATUS_UNREACHABLE;
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "12,1,40,100,30,128,Artist - A, B"
        // gives fields[6] = "Artist - A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // Six fields are enough, and the title is then "". Fewer than six fields, or any of
            // the first six that is not an int, ends in the catch below.
            metadata.title = fields.length > 6 ? fields[6].trim() : "";
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            status = STATUS_NOT_A_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // onStatus runs first, then onMetadata with the same null, so a listener learns the cause
        // before it gets the empty result.
        if (metadata == null) {
            listener.onStatus(url, status);
        }
        listener.onMetadata(metadata);
    }
}
