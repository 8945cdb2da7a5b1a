/*
 * Collects the packets a player newly tracking each entity would get, into a list instead of onto
 * a connection. For each entity a temporary ServerEntity tracker produces the pairing data. Leash
 * and passenger link packets follow that entity's pairing packets. Entities that are null,
 * removed, ender dragon parts or without client tracking range are skipped, as is the receiver
 * itself.
 */
package dev.marc.flashbackrecorder.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;

public final class PaperEntityTrackingService implements EntityTrackingService {
	/**
	 * Every broadcast is dropped, so the temporary trackers reach no real player. Only packets
	 * handed to the list consumer are kept.
	 */
	private static final ServerEntity.Synchronizer NO_OP_SYNCHRONIZER = new ServerEntity.Synchronizer() {
		@Override
		public void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet) {
		}

		@Override
		public void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet) {
		}

		@Override
		public void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet, Predicate<ServerPlayer> filter) {
		}
	};

	@Override
	public List<Packet<? super ClientGamePacketListener>> createEntitySnapshotPackets(
		ServerLevel level,
		ServerPlayer receiver,
		Collection<? extends Entity> entities
	) {
		List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
		for (Entity entity : entities) {
			if (shouldIgnore(entity) || entity.getId() == receiver.getId()) {
				continue;
			}
			// The tracker uses the entity type's own update interval and delta tracking, with no
			// tracking players.
			ServerEntity tracker = new ServerEntity(
				level,
				entity,
				entity.getType().updateInterval(),
				entity.getType().trackDeltas(),
				NO_OP_SYNCHRONIZER,
				Set.of()
			);
			tracker.sendPairingData(receiver, packets::add);
			if (entity instanceof Mob mob && mob.getLeashHolder() != null) {
				packets.add(new ClientboundSetEntityLinkPacket(entity, mob.getLeashHolder()));
			}
			// An entity carrying passengers sends its own passenger list. A rider sends its
			// vehicle's list instead, so the mount link is recorded whichever side is spawned.
			if (!entity.getPassengers().isEmpty()) {
				packets.add(new ClientboundSetPassengersPacket(entity));
			} else if (entity.isPassenger() && entity.getVehicle() != null) {
				packets.add(new ClientboundSetPassengersPacket(entity.getVehicle()));
			}
		}
		return packets;
	}

	/**
	 * Entities whose type has a client tracking range of zero or less are ones clients never
	 * track, so they produce no packets.
	 */
	private static boolean shouldIgnore(Entity entity) {
		return entity == null
			|| entity.isRemoved()
			|| entity instanceof EnderDragonPart
			|| entity.getType().clientTrackingRange() <= 0;
	}
}
