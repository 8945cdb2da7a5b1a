package dev.marc.flashbackrecorder.util;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a recording path pattern such as "players/{uuid}/{timestamp}" into a zip path under the
 * output root.
 */
public final class PathPatternResolver {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");
    /**
     * Last millisecond handed out as a timestamp.
     */
    private static final AtomicLong LAST_TIMESTAMP_MILLIS = new AtomicLong();

    private PathPatternResolver() {
    }

    /**
     * {timestamp} is filled here and every other {key} from values, in one pass, so text coming
     * from a value is never replaced again. Placeholders without a value stay as written. ".zip"
     * is appended unless the result already ends with it.
     */
    public static Path resolve(Path root, String pattern, Map<String, String> values) {
        String timestamp = nextTimestamp();
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        String resolved = matcher.replaceAll(match -> {
            String key = match.group(1);
            String replacement = key.equals("timestamp") ? timestamp : values.getOrDefault(key, match.group());
            return Matcher.quoteReplacement(replacement);
        });
        if (!resolved.endsWith(".zip")) {
            resolved += ".zip";
        }
        return root.resolve(resolved);
    }

    /**
     * A recording stopped at its limit and its restart resolve in the same tick, so each call
     * takes max(now, last + 1) and no two calls share a millisecond.
     */
    private static String nextTimestamp() {
        long millis = LAST_TIMESTAMP_MILLIS.accumulateAndGet(System.currentTimeMillis(), (last, now) -> Math.max(now, last + 1L));
        return TIMESTAMP_FORMAT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }
}
