/*
 * Pins TimeFormat's output for durations, UUID strings and timestamps, including the dash or empty
 * string it returns for input it cannot use.
 */
package app.eq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void durationLeavesOutZeroUnits() {
        // 90061 seconds is 86400 + 3600 + 60 + 1, one of each unit; 3600 shows that units at zero
        // are dropped.
        assertEquals("1 天 1 小时 1 分 1 秒", TimeFormat.formatDuration(90061));
        assertEquals("1 小时", TimeFormat.formatDuration(3600));
        assertEquals("0 秒", TimeFormat.formatDuration(0));
        assertEquals("—", TimeFormat.formatDuration(-1));
    }

    @Test
    public void uuidIsNormalisedToLowercaseDashedFormOrEmpty() {
        assertEquals("0123abcd-0123-4567-89ab-cdef01234567", TimeFormat.normalizeUuid(" 0123ABCD0123456789ABCDEF01234567 "));
        assertEquals("", TimeFormat.normalizeUuid("0123abcd-0123"));
        assertEquals("", TimeFormat.normalizeUuid(null));
    }

    @Test
    public void malformedTimestampGivesADash() {
        assertEquals("—", TimeFormat.formatIsoTime("yesterday"));
    }
}
