/*
 * Holds the immutable result of one diagnostic run: ProtocolLib and packet-tap state, output
 * directory status, the recovery summary, the all-players mode flags, recording counts and the
 * summed compatibility counters. toLines turns each field into one "Label: value" line in a fixed
 * order. Booleans print as yes/no and empty lists print as "none".
 */
package dev.marc.flashbackrecorder.doctor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public record DoctorSnapshot(
        boolean protocolLibDetected,
        String protocolLibVersion,
        boolean packetTapInitialized,
        int registeredPlayPacketTypes,
        int registeredConfigurationPacketTypes,
        Path outputRoot,
        boolean outputRootWritable,
        String recoveryStatus,
        boolean allPlayersModeArmed,
        boolean allPlayersModeAutoRecordNewJoins,
        boolean allPlayersModeRejoinAutoResumeActive,
        int activePlayerRecordings,
        int activeRecordings,
        boolean activeRecordingDegraded,
        long compatibilityPacketsWritten,
        long compatibilityPacketsSkipped,
        long compatibilityBundlesUnwrapped,
        long compatibilityPacketsTranslated,
        long compatibilityFailures,
        List<String> unsupportedPacketTypes,
        List<String> degradedFeatureCategories
) {

    /**
     * Both lists are copied with List.copyOf, so later changes to the caller's lists do not reach
     * the record. List.copyOf throws NullPointerException for a null list or a null element.
     */
    public DoctorSnapshot {
        unsupportedPacketTypes = List.copyOf(unsupportedPacketTypes);
        degradedFeatureCategories = List.copyOf(degradedFeatureCategories);
    }

    /**
     * Always returns 21 lines in the same order, whatever the values are. The result is a new
     * mutable ArrayList, so callers can append their own lines without affecting the record.
     */
    public List<String> toLines() {
        List<String> lines = new ArrayList<>();
        lines.add("ProtocolLib detected: " + yesNo(this.protocolLibDetected));
        lines.add("ProtocolLib version: " + this.protocolLibVersion);
        lines.add("Packet tap initialized: " + yesNo(this.packetTapInitialized));
        lines.add("Registered PLAY packet types: " + this.registeredPlayPacketTypes);
        lines.add("Registered CONFIGURATION packet types: " + this.registeredConfigurationPacketTypes);
        lines.add("Output root: " + this.outputRoot);
        lines.add("Output root writable: " + yesNo(this.outputRootWritable));
        lines.add("Recovery status: " + this.recoveryStatus);
        lines.add("All-players mode armed: " + yesNo(this.allPlayersModeArmed));
        lines.add("All-players auto-record new joins while armed: " + yesNo(this.allPlayersModeAutoRecordNewJoins));
        lines.add("All-players auto-resume on rejoin active: " + yesNo(this.allPlayersModeRejoinAutoResumeActive));
        lines.add("Active player recordings: " + this.activePlayerRecordings);
        lines.add("Active recordings: " + this.activeRecordings);
        lines.add("Active recording degraded: " + yesNo(this.activeRecordingDegraded));
        lines.add("Compatibility packets written: " + this.compatibilityPacketsWritten);
        lines.add("Compatibility packets skipped: " + this.compatibilityPacketsSkipped);
        lines.add("Compatibility bundles unwrapped: " + this.compatibilityBundlesUnwrapped);
        lines.add("Compatibility packets translated: " + this.compatibilityPacketsTranslated);
        lines.add("Compatibility failures: " + this.compatibilityFailures);
        // Entries are joined with ", ", so ["a", "b"] prints as "a, b". An empty list prints
        // "none" rather than leaving the value blank.
        lines.add("Unsupported packet types encountered: "
                + (this.unsupportedPacketTypes.isEmpty() ? "none" : String.join(", ", this.unsupportedPacketTypes)));
        lines.add("Degraded feature categories: "
                + (this.degradedFeatureCategories.isEmpty() ? "none" : String.join(", ", this.degradedFeatureCategories)));
        return lines;
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
