/*
 * Runs a metadata lookup of a remote URL on the AsyncTask background thread and hands the
 * TrackInfo, or null on failure, to its callback on the main thread.
 */
package com.mivorio.dev378700.app441919;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file by its URL; null when it cannot be read. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; a failure here or in TrackInfo.read arrives as a
            // RuntimeException and yields null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is always released.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
