package dev.marc.flashbackrecorder.util;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses config durations such as "30m" or "2h".
 */
public final class DurationParser {
    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhd])");

    private DurationParser() {
    }

    /**
     * "disabled" (any case) gives Duration.ZERO, which callers treat as "limit off". Otherwise a
     * whole number followed by s, m, h or d, e.g. "10s" or "1d".
     */
    public static Duration parseOrDisabled(String value) {
        if (value.equalsIgnoreCase("disabled")) {
            return Duration.ZERO;
        }
        Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration: " + value);
        }
        long amount = Long.parseLong(matcher.group(1));
        return switch (matcher.group(2)) {
            case "s" -> Duration.ofSeconds(amount);
            case "m" -> Duration.ofMinutes(amount);
            case "h" -> Duration.ofHours(amount);
            default -> Duration.ofDays(amount);
        };
    }
}
