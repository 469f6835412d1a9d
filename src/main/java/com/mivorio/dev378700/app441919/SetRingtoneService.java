/*
 * Handles one intent at a time on the IntentService worker thread. setRingtone maps the type to a
 * public folder and a MediaStore flag, copies the asset there, replaces any MediaStore row for
 * that path, inserts a new row and sets it as the system default. onHandleIntent turns any
 * IOException or RuntimeException from that chain into an ERROR broadcast, so each intent yields
 * exactly one broadcast.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a bundled sound the default ringtone, notification sound or alarm sound: copies the asset
 * to the public Ringtones, Notifications or Alarms folder, adds it to MediaStore and sets it as the
 * default for the type. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev378700.app441919.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after setRingtone returns, so any exception leaves the
        // error action in place.
        String result = BROADCAST_ERROR;
        try {
            setRingtone(intent.<AudioItem>getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
        }
        // The broadcast action is the result itself; no extra carries the path or the reason.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each type picks both the target folder and the MediaStore column set to true on the
        // inserted row.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
        // A null or empty folder reads the asset from the assets root; otherwise, for example,
        // folder "sounds" and uri "beep.wav" open "sounds/beep.wav".
        String assetPath = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Only the last path segment of item.uri names the copy, so assets with the same file name
        // in different folders land on the same target file.
        File file = new File(dir, new File(item.uri).getName());
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // The asset is opened before any folder is created or row deleted, so a missing asset
        // throws before storage is touched.
        try (InputStream in = getAssets().open(assetPath)) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The same sound set again replaces its earlier row (MediaStore keeps one row per file).
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies until read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }

        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri uri = resolver.insert(table, values);
        // insert returns null when the provider refuses the row; this becomes an IOException and
        // an ERROR broadcast, with the copied file left in place.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        // Called last, so the default changes only once the file and its row exist.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
