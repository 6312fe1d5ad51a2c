/*
 * Checks how DurationUtils turns unit strings into milliseconds and back into words, and that bad
 * input yields zero or less instead of an exception.
 */
package com.belrirex.neoforge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DurationUtilsTest {

    @Test
    void parsesUnitsAndCombinations() {
        assertEquals(600_000L, DurationUtils.parseDuration("10m"));
        assertEquals(3_600_000L, DurationUtils.parseDuration(" 1H "));
        assertEquals(30L * 86_400_000L, DurationUtils.parseDuration("30d"));
        // 1d12h is 86,400,000 plus 12 × 3,600,000, that is 129,600,000 ms, or 36 hours.
        assertEquals(36L * 3_600_000L, DurationUtils.parseDuration("1d12h"));
        assertEquals(0L, DurationUtils.parseDuration("0"));
    }

    @Test
    void badInputGivesNonPositiveWithoutThrowing() {
        for (String bad : new String[] {null, "", "abc", "5", "-5m", "1x", "1.5h", "1d x", "m10",
                "99999999999999999999d", "999999999999999d"}) {
            assertTrue(DurationUtils.parseDuration(bad) <= 0, "accepted: " + bad);
        }
    }

    @Test
    void formatsReadableText() {
        assertEquals("7 days", DurationUtils.formatDuration(DurationUtils.parseDuration("7d")));
        assertEquals("1 day 6 hours", DurationUtils.formatDuration(DurationUtils.parseDuration("1d6h")));
        assertEquals("1 minute 30 seconds", DurationUtils.formatDuration(90_000L));
        assertEquals("0 seconds", DurationUtils.formatDuration(-1L));
    }
}
