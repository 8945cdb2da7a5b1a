/*
 * Describes one recording in the index; the worker's save path builds it with partial false.
 */
package dev.marc.flashbackrecorder.recording;

import java.nio.file.Path;

public record IndexedRecording(
        String name,
        RecordingType type,
        String world,
        Path path,
        long startedAtEpochMilli,
        long finishedAtEpochMilli,
        boolean partial
) {
}
