/*
 * Value type for three metadata tags, plus helpers that RemoteTrackInfoTask uses to read them from
 * a MediaMetadataRetriever and then release it.
 */
package com.mivorio.dev378700.app441919;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Artist, album and year tags of a file; a missing tag is "". */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Swallows failures from release, so calling it in a finally block cannot replace the read's
     * result or exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag; mapping it to "" keeps all three fields
        // non-null.
        return value == null ? "" : value;
    }
}
