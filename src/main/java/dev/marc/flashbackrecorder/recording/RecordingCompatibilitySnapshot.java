/*
 * Immutable packet counters for one recording, built by RecordingCompatibilityTracker.snapshot and
 * carried in RecordingStatus.
 */
package dev.marc.flashbackrecorder.recording;

import java.util.List;

public record RecordingCompatibilitySnapshot(
        long packetsWritten,
        long packetsSkipped,
        long bundlesUnwrapped,
        long packetsTranslated,
        long compatibilityFailures,
        List<String> unsupportedPacketTypes
) {
    public RecordingCompatibilitySnapshot {
        // List.copyOf gives an unmodifiable copy, so later tracker updates do not show up here. It
        // throws on a null list or null elements.
        unsupportedPacketTypes = List.copyOf(unsupportedPacketTypes);
    }

    public boolean hasUnsupportedPacketTypes() {
        return !unsupportedPacketTypes.isEmpty();
    }

    /**
     * Only failures count; skipped packets alone never mark the recording as degraded.
     */
    public boolean isCompatibilityDegraded() {
        return compatibilityFailures > 0L;
    }

    /**
     * Example: 10 written, 2 skipped, no types listed gives "written=10, skipped=2, unwrapped=0,
     * translated=0, failures=0, unsupported=none".
     */
    public String summary() {
        String unsupported = unsupportedPacketTypes.isEmpty() ? "none" : String.join(", ", unsupportedPacketTypes);
        return "written=" + packetsWritten
                + ", skipped=" + packetsSkipped
                + ", unwrapped=" + bundlesUnwrapped
                + ", translated=" + packetsTranslated
                + ", failures=" + compatibilityFailures
                + ", unsupported=" + unsupported;
    }
}
