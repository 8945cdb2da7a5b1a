/*
 * Builds a diagnostic report for the recorder plugin. It reads the packet-capture diagnostics, the
 * configured output root, the last recovery report and the recorder manager's state, and it adds
 * up the compatibility counters of every active recording into totals. The results go into a
 * DoctorSnapshot, which is returned as display lines. The output root is checked by really
 * creating the directory and a temporary file inside it, so running the checks changes the disk.
 */
package dev.marc.flashbackrecorder.doctor;

import dev.marc.flashbackrecorder.FlashbackRecorderPlugin;
import dev.marc.flashbackrecorder.capture.PacketCaptureDiagnostics;
import dev.marc.flashbackrecorder.recording.RecordingCompatibilitySnapshot;
import dev.marc.flashbackrecorder.recording.RecordingDegradationState;
import dev.marc.flashbackrecorder.recording.RecordingStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class DoctorService {

    private final FlashbackRecorderPlugin plugin;

    public DoctorService(FlashbackRecorderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each long counter is summed over all active statuses. With no active recordings, every total
     * stays 0 and the degraded flag stays false. Unsupported packet types are merged into a
     * TreeSet, so a type reported by several recordings appears once and the final list comes out
     * in sorted order.
     */
    public List<String> runChecks() {
        Path outputRoot = this.plugin.configService().config().outputRoot().toAbsolutePath();
        PacketCaptureDiagnostics packetCaptureDiagnostics = this.plugin.packetCaptureDiagnostics();
        List<RecordingStatus> activeStatuses = this.plugin.recorderManager().statuses();
        long compatibilityPacketsWritten = 0L;
        long compatibilityPacketsSkipped = 0L;
        long compatibilityBundlesUnwrapped = 0L;
        long compatibilityPacketsTranslated = 0L;
        long compatibilityFailures = 0L;
        boolean activeRecordingDegraded = false;
        TreeSet<String> unsupportedPacketTypes = new TreeSet<>();
        for (RecordingStatus status : activeStatuses) {
            RecordingCompatibilitySnapshot compatibility = status.compatibility();
            compatibilityPacketsWritten += compatibility.packetsWritten();
            compatibilityPacketsSkipped += compatibility.packetsSkipped();
            compatibilityBundlesUnwrapped += compatibility.bundlesUnwrapped();
            compatibilityPacketsTranslated += compatibility.packetsTranslated();
            compatibilityFailures += compatibility.compatibilityFailures();
            unsupportedPacketTypes.addAll(compatibility.unsupportedPacketTypes());
            // A recording counts as degraded when its own state is anything other than HEALTHY or
            // when its compatibility snapshot reports degradation. One such recording is enough to
            // mark the whole report degraded.
            if (status.degradationState() != RecordingDegradationState.HEALTHY
                    || compatibility.isCompatibilityDegraded()) {
                activeRecordingDegraded = true;
            }
        }
        // ProtocolLib is reported as detected unless the diagnostics report the version as
        // "missing", in any letter case. The version string itself is passed through unchanged.
        return new DoctorSnapshot(
                !"missing".equalsIgnoreCase(packetCaptureDiagnostics.protocolLibVersion()),
                packetCaptureDiagnostics.protocolLibVersion(),
                packetCaptureDiagnostics.initialized(),
                packetCaptureDiagnostics.registeredPlayPacketTypes(),
                packetCaptureDiagnostics.registeredConfigurationPacketTypes(),
                outputRoot,
                this.isWritable(outputRoot),
                this.plugin.lastRecoveryReport().summary(),
                this.plugin.recorderManager().isAllPlayersModeArmed(),
                this.plugin.recorderManager().allPlayersModeAutoRecordNewJoinsEnabled(),
                this.plugin.recorderManager().allPlayersModeRejoinAutoResumeActive(),
                this.plugin.recorderManager().activePlayerRecordingCount(),
                activeStatuses.size(),
                activeRecordingDegraded,
                compatibilityPacketsWritten,
                compatibilityPacketsSkipped,
                compatibilityBundlesUnwrapped,
                compatibilityPacketsTranslated,
                compatibilityFailures,
                new ArrayList<>(unsupportedPacketTypes),
                packetCaptureDiagnostics.unavailableCategories()
        ).toLines();
    }

    /**
     * Checks writability by creating the directory tree, creating a temp file in it and deleting
     * that file again. An IOException from any of these steps gives false, so a path that exists
     * but cannot be written is reported as not writable.
     */
    private boolean isWritable(Path outputRoot) {
        try {
            Files.createDirectories(outputRoot);
            Path probe = Files.createTempFile(outputRoot, "paperflashback", ".tmp");
            Files.deleteIfExists(probe);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
