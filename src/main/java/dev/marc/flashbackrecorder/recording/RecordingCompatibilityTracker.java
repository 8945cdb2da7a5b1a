/*
 * Counts how packets were handled for a recording, using LongAdder counters and concurrent
 * skip-list sets so several threads can update it without locks. Each record method returns true
 * only the first time its key is seen, so the caller can warn once per type. Skipped and failed
 * types share the unsupported list but have separate warned sets, so one type can warn once as a
 * skip and once as a failure. snapshot sums each counter separately, so the values are not one
 * atomic reading.
 */
package dev.marc.flashbackrecorder.recording;

import java.util.ArrayList;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.LongAdder;

public final class RecordingCompatibilityTracker {
    private final LongAdder packetsWritten = new LongAdder();
    private final LongAdder packetsSkipped = new LongAdder();
    private final LongAdder bundlesUnwrapped = new LongAdder();
    private final LongAdder packetsTranslated = new LongAdder();
    private final LongAdder compatibilityFailures = new LongAdder();
    /**
     * Skip-list sets keep their elements sorted, so snapshots list the types alphabetically.
     */
    private final NavigableSet<String> unsupportedPacketTypes = new ConcurrentSkipListSet<>();
    private final NavigableSet<String> warnedUnsupportedPacketTypes = new ConcurrentSkipListSet<>();
    private final NavigableSet<String> warnedTranslatedPacketReasons = new ConcurrentSkipListSet<>();
    private final NavigableSet<String> warnedFailurePacketTypes = new ConcurrentSkipListSet<>();

    public void recordWritten() {
        packetsWritten.increment();
    }

    public void recordBundleUnwrapped() {
        bundlesUnwrapped.increment();
    }

    public boolean recordTranslated(String packetKey, String reason) {
        packetsTranslated.increment();
        // The key and reason are combined, for example "A :: B", so the same packet warns again
        // for a different reason.
        return warnedTranslatedPacketReasons.add(packetKey + " :: " + reason);
    }

    public boolean recordSkipped(String packetKey) {
        packetsSkipped.increment();
        unsupportedPacketTypes.add(packetKey);
        return warnedUnsupportedPacketTypes.add(packetKey);
    }

    public boolean recordFailure(String packetKey) {
        compatibilityFailures.increment();
        unsupportedPacketTypes.add(packetKey);
        return warnedFailurePacketTypes.add(packetKey);
    }

    public RecordingCompatibilitySnapshot snapshot() {
        return new RecordingCompatibilitySnapshot(
                packetsWritten.sum(),
                packetsSkipped.sum(),
                bundlesUnwrapped.sum(),
                packetsTranslated.sum(),
                compatibilityFailures.sum(),
                new ArrayList<>(unsupportedPacketTypes)
        );
    }
}
