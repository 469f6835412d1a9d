/*
 * Receives the result of a RemoteTrackInfoTask, delivered from its onPostExecute.
 */
package com.mivorio.dev378700.app441919;

/** Receives the tags of a file on the main thread; null when the file could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
