/*
 * Formats a millisecond position as a clock string for the player.
 */
package com.cymelin.moksaib;

import java.util.Locale;

/** Playback times as "m:ss", or "h:mm:ss" from one hour up. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input shows as "0:00". Milliseconds are truncated, so 65999 gives "1:05" and
        // 3725000 gives "1:02:05".
        int seconds = millis < 0 ? 0 : millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
