/*
 * Runs each request on the IntentService's worker thread. load opens the app-private file through
 * AtomicFile and fills a fresh AudioCacheMap with readFrom. onHandleIntent registers that map with
 * AudioCacheService and always ends with one local broadcast whose action names the outcome.
 * AudioCacheUpdater also calls load directly, as a fallback when no map is registered.
 */
package com.mivorio.dev378700.app441919;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file EXTRA_FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR when load throws, e.g. on an unknown version number or an unknown state name
        // in the file.
        String result = "ERROR";
        try {
            AudioCacheMap map = load(this, fileName);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The action is BROADCAST plus the outcome, e.g. ending in broadcast.LOADED; the merge
        // flag is passed back unchanged, and is false when the request lacked it.
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** The map saved under fileName, or null when there is no such file. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(new AtomicFile(context.getFileStreamPath(fileName)).openRead()));
        } catch (FileNotFoundException e) {
            // Only a missing file maps to null; any other IOException, including one from
            // readFrom, reaches the caller.
            return null;
        }
        try {
            // The map has no delete listener, and readFrom applies the size limit, so a file with
            // more entries than defaultCacheSize evicts the earliest ones and deletes their audio
            // files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFrom(in);
            return map;
        } finally {
            in.close();
        }
    }
}
