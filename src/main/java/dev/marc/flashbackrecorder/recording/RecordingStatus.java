/*
 * A point-in-time view of one recording; RecorderManager reads its duration to enforce the maximum
 * duration.
 */
package dev.marc.flashbackrecorder.recording;

import java.nio.file.Path;
import java.time.Duration;

public record RecordingStatus(
        String name,
        RecordingType type,
        Duration duration,
        long bufferedBytes,
        RecordingDegradationState degradationState,
        Path targetPath,
        RecordingCompatibilitySnapshot compatibility
) {
}
