/*
 * Reads a bundled audio file's metadata through MediaMetadataRetriever in doInBackground and hands
 * the resulting TrackInfo, or null, to the callback in onPostExecute.
 */
package com.mivorio.dev378700.app441919;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled file and closes its descriptor; null when it cannot be read. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or TrackInfo.read becomes a null result, so
            // the callback is still called.
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed once per task.
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
