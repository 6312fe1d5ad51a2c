package com.belrirex.neoforge.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts duration strings such as 10m, 1h, 7d or 1d12h to milliseconds and back to readable
 * text. Parsing never throws, because it runs inside config getters and chat moderation.
 */
public final class DurationUtils {

    /**
     * One number followed by one unit: s (seconds), m (minutes), h (hours), d (days), w (weeks).
     */
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");

    private DurationUtils() {
    }

    /**
     * Returns the duration in milliseconds. "0" gives 0, which callers read as "never expires".
     * Null, empty, unit-less, unknown-unit or overflowing input gives -1, so every caller that
     * checks for a value of zero or less rejects it.
     */
    public static long parseDuration(String input) {
        if (input == null) return -1;
        String s = input.trim().toLowerCase();
        if (s.isEmpty()) return -1;
        if (s.equals("0")) return 0;

        Matcher m = PART.matcher(s);
        long total = 0;
        int end = 0;
        try {
            // Parts must follow each other with nothing in between, so "1d12h" is accepted and
            // "1d x" is not.
            while (m.find()) {
                if (m.start() != end) return -1;
                long amount = Long.parseLong(m.group(1));
                total = Math.addExact(total, Math.multiplyExact(amount, unitMillis(m.group(2).charAt(0))));
                end = m.end();
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return -1;
        }
        return end == s.length() && end > 0 ? total : -1;
    }

    private static long unitMillis(char unit) {
        switch (unit) {
            case 's': return TimeUnit.SECONDS.toMillis(1);
            case 'm': return TimeUnit.MINUTES.toMillis(1);
            case 'h': return TimeUnit.HOURS.toMillis(1);
            case 'd': return TimeUnit.DAYS.toMillis(1);
            default: return TimeUnit.DAYS.toMillis(7);
        }
    }

    /**
     * Formats milliseconds as text such as "7 days" or "1 day 6 hours". Units that are zero are
     * left out, and anything below one second reads as "0 seconds".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long[] amounts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] names = {"day", "hour", "minute", "second"};

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] == 0) continue;
            if (text.length() > 0) text.append(' ');
            text.append(amounts[i]).append(' ').append(names[i]).append(amounts[i] == 1 ? "" : "s");
        }
        return text.length() > 0 ? text.toString() : "0 seconds";
    }
}
