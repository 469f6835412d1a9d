/*
 * Records one finished download in a saved cache file. onHandleIntent takes the live registered
 * map, else the saved file through AudioCacheLoader.load, else a new empty map, updates the entry
 * and writes the map back with AudioCacheSaver.save. Taking the registered map first means the
 * change also goes through that map's statusListener, if one is set.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded, with PATH's file, in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (the registered map, else the file, else a new map), saves that file
 * and broadcasts SAVED or ERROR with all the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev378700.app441919.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A map read from the file here is not registered with AudioCacheService, and
                // neither is a new one.
                map = AudioCacheLoader.load(this, fileName);
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the last path component is stored, e.g. a PATH ending in
            // "audio_cache/5f3a09c1_song.mp3" gives "5f3a09c1_song.mp3"; getFilePath rebuilds the
            // full path from getDirectory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            // A load or save failure leaves the result ERROR, and the broadcast still goes out.
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the cache file name back.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
