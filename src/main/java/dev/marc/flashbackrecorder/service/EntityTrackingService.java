/*
 * Builds, without sending, the client packets that make the given entities appear to the receiver,
 * returned in order.
 */
package dev.marc.flashbackrecorder.service;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface EntityTrackingService {
	List<Packet<? super ClientGamePacketListener>> createEntitySnapshotPackets(
		ServerLevel level,
		ServerPlayer receiver,
		Collection<? extends Entity> entities
	);
}
