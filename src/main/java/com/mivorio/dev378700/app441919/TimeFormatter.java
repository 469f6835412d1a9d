/*
 * Turns a position in milliseconds into a clock-style string.
 */
package com.mivorio.dev378700.app441919;

import java.util.Locale;

/** Formats a playback position. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00". */
    public static String format(int millis) {
        // Integer division drops the remainder: 3725999 ms gives 3725 s, which splits into 1 h, 2
        // min and 5 s and prints as "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.ROOT keeps ASCII digits whatever the device locale.
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }
}
