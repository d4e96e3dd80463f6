/*
 * Formats millisecond values for reports. Durations are shown as hours:minutes:seconds through
 * commons-lang, or as NEVER when negative or Long.MAX_VALUE. Epoch times are shown as an ISO local
 * date-time in the system zone, or as NEVER for -1.
 */
package com.lorbetec.wde;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class ReportUtility {
    public static String formatDuration(long millis) {
        return millis < 0 || millis == Long.MAX_VALUE ? "NEVER" : DurationFormatUtils.formatDurationHMS(millis);
    }

    public static String formatDate(long millis) {
        return millis != -1 ? ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) : "NEVER";
    }
}
