package com.dranelix.LaguThomasAryaOffline;

import java.util.Locale;

/**
 * Formats track times for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time as "m:ss", or as "h:mm:ss" from an hour on.
     *
     * @param millis The time in milliseconds.
     * @return The formatted time.
     */
    public static String format(int millis) {
        // Integer division truncates: 5999 ms shows as "0:05", and 3725000 ms shows as "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because whole hours are printed separately.
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
