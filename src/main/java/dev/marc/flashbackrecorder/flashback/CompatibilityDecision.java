/*
 * Records the outcome for one captured packet: write it as is, unwrap a bundle into its parts,
 * skip it, translate it into replacement packets, or fail the recording. Each factory method fixes
 * the disposition and the packet list, and write also fixes the reason text.
 */
package dev.marc.flashbackrecorder.flashback;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public record CompatibilityDecision(
        PacketDisposition disposition,
        String packetKey,
        String reason,
        List<Packet<?>> packets
) {

    /**
     * The packet list is copied immutably, so later changes to the caller's list have no effect.
     * The skip and fail outcomes carry an empty list.
     */
    public CompatibilityDecision {
        packets = List.copyOf(packets);
    }

    public static CompatibilityDecision write(Packet<?> packet, String packetKey) {
        return new CompatibilityDecision(PacketDisposition.WRITE, packetKey, "write", List.of(packet));
    }

    public static CompatibilityDecision unwrap(String packetKey, List<Packet<?>> packets) {
        return new CompatibilityDecision(PacketDisposition.UNWRAP, packetKey, "unwrap bundle", packets);
    }

    public static CompatibilityDecision skip(String packetKey, String reason) {
        return new CompatibilityDecision(PacketDisposition.SKIP, packetKey, reason, List.of());
    }

    public static CompatibilityDecision translate(String packetKey, String reason, List<Packet<?>> packets) {
        return new CompatibilityDecision(PacketDisposition.TRANSLATE, packetKey, reason, packets);
    }

    public static CompatibilityDecision fail(String packetKey, String reason) {
        return new CompatibilityDecision(PacketDisposition.FAIL_RECORDING, packetKey, reason, List.of());
    }
}
