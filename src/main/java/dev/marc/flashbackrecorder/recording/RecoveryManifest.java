/*
 * Describes one recording's name, type, world, temporary directory, final output path and start
 * time in epoch milliseconds.
 */
package dev.marc.flashbackrecorder.recording;

import java.nio.file.Path;

public record RecoveryManifest(
        String id,
        String name,
        RecordingType type,
        String world,
        Path tempDirectory,
        Path finalOutputPath,
        long startedAtEpochMilli
) {
}
