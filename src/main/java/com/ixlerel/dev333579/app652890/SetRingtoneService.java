/*
 * Handles each request on the IntentService worker thread. It reads its extras and opens the track
 * from the app's assets, or from a file downloaded into the cache directory. It then builds a
 * media-store row flagged for the chosen type, writes the bytes into the new file and sets that
 * file as the default. How the file is written depends on the API level. Whatever happens, a
 * single local broadcast with the result ends the request.
 */
package com.ixlerel.dev333579.app652890;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared folder for its RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM), registers it with the media store and makes it the default
 * sound of that type. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and broadcast action; a caller must use the full names, such as P
     * + "AUDIO_ITEM".
     */
    private static final String P = "com.ixlerel.dev333579.app652890.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra, the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Becomes RINGTONE_SET only after the default is set, so any exception on the way leaves
        // the ERROR broadcast.
        String result = "ERROR";
        try {
            // A notification goes to the Notifications folder, an alarm to Alarms, and any other
            // type to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            InputStream source;
            String name;
            // For an asset, the file name is the last path segment of item.uri, and a non-empty
            // folder is put in front: folder "sounds" with uri "bell.mp3" opens "sounds/bell.mp3".
            if (item.isAsset()) {
                name = new File(item.uri).getName();
                source = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                // guessFileName takes the name from the URL, so ".../tone.mp3" becomes "tone.mp3"
                // in the cache directory. The callback asks for an 8192-byte buffer and does
                // nothing with the byte counts it gets.
                name = URLUtil.guessFileName(item.uri, null, null);
                File download = new File(getCacheDir(), name);
                Downloader.start(item.uri, download, "audio/*", null, new Downloader.Callback() {
                    @Override
                    public int getBufferSize() {
                        return 8192;
                    }

                    @Override
                    public boolean onProgress(long currentBytes) {
                        return false;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }
                });
                // The downloaded file is opened as soon as Downloader.start returns.
                source = new FileInputStream(download);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension, for example "tone.mp3" gives
            // "audio/mpeg"; when the extension is unknown, the column is left out.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // For each of the three known types, exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream target;
            // From Android 10 on, the media store places the file; before, the app writes it there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The display name and relative path, such as "Ringtones", let the media store
                // create the file; the returned uri is then opened for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                target = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10, the file goes straight into the public folder, created first
                // if missing. The DATA column records its absolute path, and getContentUriForPath
                // picks the content uri that matches that path.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                target = new FileOutputStream(file);
            }
            // copy closes both streams. The default for the type then points at the new
            // media-store row.
            copy(source, target);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category to match the action, which is P + "RINGTONE_SET" or P + "ERROR".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Moves 8192 bytes at a time until read returns -1. The finally block closes out, then in,
     * whether or not the copy finished.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
