/*
 * Downloads a URL into a file on the calling thread. It rejects a non-200 answer or an unwanted
 * content type before opening the file. It then copies the body through a buffer sized by the
 * Callback and reports the running byte count after each read; the file is deleted unless the body
 * was read to its end.
 */
package com.ixlerel.dev333579.app652890;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * A blocking HTTP download into a file.
 */
public class Downloader {
    public interface Callback {
        /**
         * Bytes read between two onProgress calls at most.
         */
        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long currentBytes);

        /**
         * The announced length, or -1 when the server gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * GETs uri with the given Accept header into file. A stopped or failed download leaves no
     * file behind.
     *
     * @throws IOException when the server answers other than 200, with a content type that starts
     *                     with one of unacceptableMimeTypes, or the transfer fails
     */
    public static void start(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // The type is lower-cased before matching but the entries are not, so entries must be
            // lower-case prefixes: "Text/HTML; charset=UTF-8" becomes "text/html; charset=utf-8"
            // and matches "text/html".
            if (type != null && unacceptableMimeTypes != null) {
                for (String mimeType : unacceptableMimeTypes) {
                    if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type + " for " + uri);
                    }
                }
            }
            // Reported once, before the first onProgress call.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Returning here leaves complete false, so the finally block deletes the
                    // partial file. The method returns normally, so only the callback's own answer
                    // tells the caller that the download stopped.
                    if (callback.onProgress(total)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // Runs on every path, including the exceptions thrown above before the file is opened.
            connection.disconnect();
        }
    }
}
