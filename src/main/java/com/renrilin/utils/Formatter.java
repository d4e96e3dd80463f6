/*
 * Turns byte counts and millisecond durations into short text. Sizes step up through 1024-based
 * units, and durations split into hours, minutes and seconds using the Time constants.
 */
package com.renrilin.utils;

import java.util.Locale;

/**
 * Human-readable sizes and durations for logs and progress text.
 */
public class Formatter {

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

    /** @return the size in binary units with one decimal, e.g. 1536 gives "1.5 KB" and 100 gives "100 B" */
    public static String getFileSizeString(long bytes) {
        // Values under 1024 in either direction stay as exact whole bytes, so 100 gives "100 B"
        // with no decimal.
        if (bytes < 1024 && bytes > -1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit reaches EB. For example,
        // 5242880 gives 5120, then 5.0 MB. Math.abs lets negative sizes step up too, so -2048
        // gives "-2.0 KB".
        while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    /** @return the duration as hours, minutes and seconds, e.g. 3723000 gives "1h 2m 3s"; below a second "250ms" */
    public static String getDurationString(long millis) {
        if (millis < Time.SECOND) {
            return millis + "ms";
        }
        long hours = millis / Time.HOUR;
        long minutes = millis % Time.HOUR / Time.MINUTE;
        long seconds = millis % Time.MINUTE / Time.SECOND;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        // Minutes show whenever hours do, so 3600000 gives "1h 0m 0s", while 61000 gives "1m 1s".
        // Leftover milliseconds are dropped, so 1999 gives "1s".
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        return sb.append(seconds).append('s').toString();
    }
}
