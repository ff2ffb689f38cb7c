/*
 * Static formatting helper for playback positions; the class cannot be instantiated.
 */
package com.evretec.morsecode.sounds;

import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Formats a position in milliseconds as minutes and seconds, for example 65000 as "1:05".
     * Negative positions count as 0.
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 59999 gives "0:59". Minutes are
        // never wrapped into hours, so 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
