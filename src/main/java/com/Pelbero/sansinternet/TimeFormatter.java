package com.Pelbero.sansinternet;

import java.util.Locale;

/**
 * Formats playback times for the control bar: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Truncates, so 1999 ms shows "0:01" and 3661000 ms shows "1:01:01". Locale.US keeps the
        // digits ASCII.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
