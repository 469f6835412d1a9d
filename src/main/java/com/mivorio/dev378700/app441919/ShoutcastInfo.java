/*
 * Immutable holder for the seven fields parsed from a SHOUTcast status page; StreamInfoTask fills
 * it, and hands out the shared empty instance when fetching or parsing fails.
 */
package com.mivorio.dev378700.app441919;

/**
 * Status of a SHOUTcast stream from its 7.html page. {@link #empty()} is one shared instance that
 * screens compare by identity to mean "no station data".
 */
public class ShoutcastInfo {
    /**
     * All-zero fields with an empty title; callers test identity against this instance, so an
     * equal-looking new instance does not count as "no station data".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the source is connected. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is what keeps getSongTitle from ever returning null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song (the page's seventh field); never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
