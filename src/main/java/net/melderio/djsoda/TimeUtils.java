/*
 * Formats play times as m:ss. Negative input gives 0:00 and minutes do not wrap into hours, so
 * 3723000 ms gives 62:03.
 */
package net.melderio.djsoda;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Milliseconds as m:ss, for example 75000 as "1:15".
     */
    public static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
