package com.belrirex.neoforge.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date formatting for command output.
 */
public final class DateUtils {

    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateUtils() {
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the server's local time zone.
     */
    public static String formatForDisplay(long epochMs) {
        return DISPLAY_FORMAT.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMs));
    }
}
