package com.obvavik.mohamedtablawi;

import java.util.Locale;

/**
 * Playback times as text.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; the part of a second is dropped.
     * Example: 65000 gives "1:05", 3725000 gives "1:02:05".
     */
    public static String format(int ms)
    {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
