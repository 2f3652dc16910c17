// Stand-in for VLC's Strings: time formatting.
package org.videolan.vlc.util;

import java.util.Locale;

public class Strings {

    /** 75000 gives "1:15", 3675000 gives "1:01:15", -5000 gives "-0:05". */
    public static String millisToString(long millis) {
        boolean negative = millis < 0;
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        String text = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
        return negative ? "-" + text : text;
    }
}
