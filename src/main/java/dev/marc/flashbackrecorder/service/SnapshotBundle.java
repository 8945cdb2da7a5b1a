/*
 * Holds a captured start state: the local player's state, configuration-phase packets, game-phase
 * packets, and whether any player entry fell back to zero latency.
 */
package dev.marc.flashbackrecorder.service;

import dev.marc.flashbackrecorder.flashback.LocalPlayerState;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record SnapshotBundle(
    LocalPlayerState localPlayerState,
    List<Packet<? super ClientConfigurationPacketListener>> configurationPackets,
    List<Packet<? super ClientGamePacketListener>> gamePackets,
    boolean latencyFallbackUsed
) {
	/**
	 * Snapshots built with this constructor report no latency fallback.
	 */
	public SnapshotBundle(
		final LocalPlayerState localPlayerState,
		final List<Packet<? super ClientConfigurationPacketListener>> configurationPackets,
		final List<Packet<? super ClientGamePacketListener>> gamePackets
	) {
		this(localPlayerState, configurationPackets, gamePackets, false);
	}
}
