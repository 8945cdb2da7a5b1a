package dev.marc.flashbackrecorder.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between byte counts and size strings such as "4GB". Units are 1024-based.
 */
public final class ByteSize {
    private static final Pattern SIZE = Pattern.compile("(\\d+) ?(B|KB|MB|GB|TB)?", Pattern.CASE_INSENSITIVE);
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private ByteSize() {
    }

    /**
     * A whole number with an optional unit, any case and with an optional space between: "512",
     * "64 kb" and "4GB" are all accepted. A bare number counts bytes.
     */
    public static long parse(String value) {
        Matcher matcher = SIZE.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid byte size: " + value);
        }
        String unit = matcher.group(2) == null ? "B" : matcher.group(2).toUpperCase(Locale.ROOT);
        return Long.parseLong(matcher.group(1)) << (10 * Arrays.asList(UNITS).indexOf(unit));
    }

    /**
     * Below 1024 the count is shown as is ("512 B"); above that in the largest fitting unit with
     * one decimal ("1.5 KB").
     */
    public static String format(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024.0D && unit < UNITS.length - 1) {
            value /= 1024.0D;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
