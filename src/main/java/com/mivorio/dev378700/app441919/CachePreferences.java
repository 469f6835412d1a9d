/*
 * Two process-wide switches that both start on. They are volatile, so a change made on one thread
 * is seen by the others that read them.
 */
package com.mivorio.dev378700.app441919;

/**
 * The cache switches. No caller has a Context to hand, so they are static state: both on unless
 * turned off.
 */
public final class CachePreferences {
    /**
     * Package-private, so only code in this package can turn the switches off.
     */
    static volatile boolean cacheEnabled = true;
    static volatile boolean autoDownloadEnabled = true;

    private CachePreferences() {
    }

    /** Downloads and deletes run only while this is on; the screens drop keep flags while it is off. */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** The screens queue again the items left QUEUED only while this is on. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
