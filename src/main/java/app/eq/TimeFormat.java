/*
 * Formatting helpers for display: ISO offset timestamps to local time, second counts to a
 * day/hour/minute/second text, and UUIDs to lowercase dashed form. Each helper returns a
 * placeholder or an empty string instead of throwing on malformed text.
 */
package app.eq;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class TimeFormat {
    /**
     * Accepts either 32 bare hex digits or the dashed 8-4-4-4-12 form, in any letter case.
     */
    public static final Pattern UUID_PATTERN = Pattern.compile("(?i)[0-9a-f]{32}|[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}");
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA);
    public static String formatIsoTime(final String value) {
        try {
            // Converts to the device's default zone before formatting; unparseable text gives a
            // dash.
            return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(TIME_FORMAT);
        } catch (final DateTimeParseException ignored) {
            return "—";
        }
    }
    public static String formatDuration(final long seconds) {
        // A negative count gives a dash, and zero gets its own text because every unit below would
        // be skipped.
        if (seconds < 0) return "—";
        if (seconds == 0) return "0 秒";
        final StringBuilder duration = new StringBuilder();
        // Zero units are left out, so 90061 gives 1 day, 1 hour, 1 minute and 1 second, while 3600
        // gives hours only.
        final long days=seconds / 86400;
        if(seconds >= 86400){
            duration.append(days).append(" 天 ");
        }
        final long hours=(seconds / 3600) % 24;
        if (hours!=0) duration.append(hours).append(" 小时 ");
        final long minutes=(seconds / 60) % 60;
        if (minutes!=0) duration.append(minutes).append(" 分 ");
        final long secs=seconds % 60;
        if (secs!=0) duration.append(secs).append(" 秒");
        return duration.toString().trim();
    }
    public static String normalizeUuid(final String value) {
        final String trimmed = value == null ? "" : value.trim();
        // Null, blank or malformed input gives an empty string.
        if (!UUID_PATTERN.matcher(trimmed).matches()) return "";
        final String compact = trimmed.replace("-", "").toLowerCase(Locale.ROOT);
        // After dashes are stripped, both accepted forms have 32 digits, so these slices always
        // rebuild 8-4-4-4-12.
        return compact.substring(0, 8) + "-"
                + compact.substring(8, 12) + "-"
                + compact.substring(12, 16) + "-"
                + compact.substring(16, 20) + "-"
                + compact.substring(20);
    }


}
