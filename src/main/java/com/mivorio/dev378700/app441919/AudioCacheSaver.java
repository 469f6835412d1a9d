/*
 * Saves a registered AudioCacheMap on a worker thread. onCreate puts the service in the
 * foreground, onHandleIntent looks the map up by file name, save writes it through AtomicFile, and
 * a local broadcast reports the outcome. AudioCacheUpdater reuses save and startInForeground.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to that app-private
 * file and broadcasts SAVED or ERROR with the file name. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev378700.app441919.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 1; AudioCacheUpdater uses 2 and AudioService 3, so their foreground
        // notifications do not replace one another.
        startInForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // Without a registered map nothing is written and the result stays ERROR.
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Replaces the file only once the whole map is written. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            map.writeTo(data);
            // The buffered bytes must be flushed before finishWrite, which syncs and closes the
            // underlying stream; otherwise the tail of the data would be lost.
            data.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            // failWrite discards the partial file and keeps the previous one; the exception is
            // rethrown so the caller reports ERROR.
            file.failWrite(out);
            throw e;
        }
    }

    /** Services started with startForegroundService: a silent notification on AudioCacheService's channel. */
    static void startInForeground(Service service, int id) {
        // The notification has no title or text, only the sync icon, and setOnlyAlertOnce keeps
        // later updates from alerting again.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
    }
}
