/*
 * Builds the data needed to create the local player when a snapshot is replayed. It checks that
 * the bundle's local player state is complete, finds the first login packet among the game
 * packets, and keeps that packet's index. It also keeps a summary holding the login dimension and
 * the player's UUID, position and game mode. A bundle with no login packet is rejected.
 */
package dev.marc.flashbackrecorder.recording;

import dev.marc.flashbackrecorder.flashback.LocalPlayerState;
import dev.marc.flashbackrecorder.service.SnapshotBundle;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;

/**
 * loginPacketIndex is the zero-based position of the login packet in the bundle's game packet
 * list.
 */
public record SnapshotBootstrapPlan(
    LocalPlayerState localPlayerState,
    int loginPacketIndex,
    LocalPlayerBootstrapSummary bootstrapSummary
) {
    /**
     * Null checks run before the packet scan, so any missing UUID, velocity or profile fails with
     * a NullPointerException naming the field.
     */
    public static SnapshotBootstrapPlan from(SnapshotBundle bundle) {
        Objects.requireNonNull(bundle, "Snapshot bundle cannot be null");
        LocalPlayerState localPlayerState = Objects.requireNonNull(
            bundle.localPlayerState(),
            "Snapshot local player state cannot be null"
        );
        Objects.requireNonNull(localPlayerState.uuid(), "Snapshot local player UUID cannot be null");
        Objects.requireNonNull(localPlayerState.velocity(), "Snapshot local player velocity cannot be null");
        Objects.requireNonNull(localPlayerState.profile(), "Snapshot local player profile cannot be null");

        // List.copyOf also rejects null elements; the summary's packet counts are still read from
        // the bundle's own lists.
        List<Packet<? super ClientGamePacketListener>> gamePackets = List.copyOf(bundle.gamePackets());
        for (int i = 0; i < gamePackets.size(); i++) {
            Packet<? super ClientGamePacketListener> packet = gamePackets.get(i);
            // Only the first login packet is used; for example, a login packet at position 3 gives
            // index 3 and takes its dimension from that packet.
            if (packet instanceof ClientboundLoginPacket loginPacket) {
                return new SnapshotBootstrapPlan(
                    localPlayerState,
                    i,
                    new LocalPlayerBootstrapSummary(
                        localPlayerState.uuid(),
                        loginPacket.commonPlayerSpawnInfo().dimension().identifier().toString(),
                        localPlayerState.x(),
                        localPlayerState.y(),
                        localPlayerState.z(),
                        localPlayerState.gameModeId(),
                        true,
                        "configuration snapshot -> clientbound/minecraft:login",
                        bundle.configurationPackets().size(),
                        bundle.gamePackets().size()
                    )
                );
            }
        }
        throw new IllegalStateException("Snapshot bootstrap missing ClientboundLoginPacket required before create-local-player");
    }
}
