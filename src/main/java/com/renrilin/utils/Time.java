/*
 * Millisecond constants plus date and duration text. MONTH and YEAR are fixed spans of 30 and 365
 * days, not calendar lengths, and the duration formatters build on these constants.
 */
package com.renrilin.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class Time {

    public static final long SECOND = 1000L;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long MONTH = 30 * DAY;
    public static final long YEAR = 365 * DAY;

    public static long getNowInMillis() {
        return System.currentTimeMillis();
    }

    /** @return midnight at the start of today, local time */
    public static Date getToday() {
        // Uses the default time zone, so the midnight returned depends on where the JVM runs.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static String getCurrentTimeString(String pattern) {
        // Creates a new formatter on each call because SimpleDateFormat is not thread-safe. An
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** @return a short duration for logs, such as "1h2m3.004s" or "250ms" */
    public static String getLoggingElapsedTimeShortString(long millis) {
        if (millis < SECOND) {
            return millis + "ms";
        }
        StringBuilder sb = new StringBuilder();
        if (millis >= HOUR) {
            sb.append(millis / HOUR).append('h');
        }
        // Minutes appear whenever an hour does, so 3605000 gives "1h0m5.000s", while 61500 gives
        // "1m1.500s".
        if (millis >= MINUTE) {
            sb.append(millis % HOUR / MINUTE).append('m');
        }
        sb.append(millis % MINUTE / SECOND).append('.').append(String.format("%03d", millis % SECOND)).append('s');
        return sb.toString();
    }

    /**
     * @param labels unit labels keyed "&lt;1min", "min"/"mins", "hr"/"hrs", "day"/"days", "mon"/"mons", "yr"/"yrs"
     * @param round when true only the largest unit is given, rounded; else the largest two, truncated
     */
    public static String getElapsedTimeString(long millis, boolean round, Properties labels) {
        // Anything under a minute, including negative values, maps to the "<1min" label.
        if (millis < MINUTE) {
            return labels.getProperty("<1min");
        }
        long[] sizes = { YEAR, MONTH, DAY, HOUR, MINUTE };
        String[] units = { "yr", "mon", "day", "hr", "min" };
        for (int i = 0; i < sizes.length; i++) {
            if (millis >= sizes[i]) {
                // Truncated: 5400000 ms reaches the hour step with a count of 1, and the rest is
                // 1800000 / 60000 = 30. With the labels "hr" and "mins" this gives "1 hr 30 mins".
                // Rounded, 1.5 becomes 2, giving "2 hrs".
                long count = round ? Math.round((double) millis / sizes[i]) : millis / sizes[i];
                String text = count + " " + label(labels, units[i], count);
                // At the minute step there is no smaller unit, so the divisor is 1 and the rest is
                // never shown.
                long rest = (millis % sizes[i]) / (i + 1 < sizes.length ? sizes[i + 1] : 1);
                // A zero rest is left out, so 3600000 gives just "1 hr".
                if (!round && i + 1 < sizes.length && rest > 0) {
                    text += " " + rest + " " + label(labels, units[i + 1], rest);
                }
                return text;
            }
        }
        return labels.getProperty("<1min");
    }

    private static String label(Properties labels, String unit, long count) {
        // Uses the singular key only for a count of 1, and the key with "s" added for every other
        // count.
        return labels.getProperty(count == 1 ? unit : unit + "s");
    }
}
