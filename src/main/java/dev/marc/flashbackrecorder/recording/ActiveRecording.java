/*
 * Contract for a running recording. The server tick drives tick and checkpointIfDue, packet hooks
 * feed onPacket, and stop followed by awaitTermination ends the recording. The other methods
 * report identity, health and size.
 */
package dev.marc.flashbackrecorder.recording;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface ActiveRecording {
    String name();

    RecordingType type();

    void tick();

    void checkpointIfDue();

    void stop(boolean save);

    boolean awaitTermination(Duration timeout) throws InterruptedException;

    boolean isStopping();

    void onPacket(Player recipient, Object packetHandle, PacketPhase phase);

    RecordingStatus status();

    Path outputPath();

    RecordingDegradationState degradationState();

    long estimatedTotalBytes();

    Optional<UUID> playerId();
}
