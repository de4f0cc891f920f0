/*
 * Formats a millisecond count as a clock-style duration, with digits fixed to the US locale.
 */
package com.rennono.RatSounds;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int millis) {
        // Truncates to whole seconds. For example, 3,725,000 ms is 3725 s, which gives 1 h, 2 min
        // and 5 s, or "1:02:05"; 65,999 ms gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
