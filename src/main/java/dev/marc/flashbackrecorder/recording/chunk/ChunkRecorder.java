/*
 * Records a fixed area of chunks in one world instead of following a player. The constructor
 * captures a snapshot of the padded area, passes it to the base recording, and adds plugin chunk
 * tickets that beforeStop removes again. Each main-thread tick compares every entity in the padded
 * area with the previous tick: newly seen entities get spawn packets, changed ones join a movement
 * batch, and vanished ones get remove packets. Every 100 ticks each chunk of the padded area is
 * re-sent in full. A ServerPlayer built only for this recording acts as the viewer when entity
 * spawn packets are built.
 */
package dev.marc.flashbackrecorder.recording.chunk;

import com.mojang.authlib.GameProfile;

import dev.marc.flashbackrecorder.FlashbackRecorderPlugin;
import dev.marc.flashbackrecorder.flashback.EntityMovementFrame;
import dev.marc.flashbackrecorder.flashback.FlashbackPacketSerializer;
import dev.marc.flashbackrecorder.recording.AbstractActiveRecording;
import dev.marc.flashbackrecorder.recording.IndexedRecording;
import dev.marc.flashbackrecorder.recording.RecordingIndexStore;
import dev.marc.flashbackrecorder.recording.RecordingType;
import dev.marc.flashbackrecorder.recording.RecoveryService;
import dev.marc.flashbackrecorder.service.ChunkArea;
import dev.marc.flashbackrecorder.service.PaperChunkSnapshotService;
import dev.marc.flashbackrecorder.service.PaperEntityTrackingService;
import dev.marc.flashbackrecorder.service.SnapshotBundle;
import dev.marc.flashbackrecorder.service.WorldStateCaptureService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.Player;

public final class ChunkRecorder extends AbstractActiveRecording {
	/**
	 * At the normal 20 ticks per second this re-sends the whole padded area every five seconds.
	 */
	private static final int CHUNK_RESYNC_INTERVAL_TICKS = 100;

	private final ChunkArea area;
	/**
	 * The area widened by the configured chunkEdgePadding. The snapshot, chunk resync, entity
	 * filter and chunk tickets all use this; the unpadded area is only used to reach the world and
	 * is returned by area().
	 */
	private final ChunkArea paddedArea;
	private final ServerLevel level;
	private final ServerPlayer receiver;
	private final PaperChunkSnapshotService chunkSnapshotService = new PaperChunkSnapshotService();
	private final PaperEntityTrackingService entityTrackingService = new PaperEntityTrackingService();
	/**
	 * Maps entity id to the frame seen on the previous tick. Whether an id is present decides
	 * spawn versus movement, and ids missing on the next tick get remove packets.
	 */
	private final Map<Integer, EntityMovementFrame> lastEntityFrames = new HashMap<>();

	private int ticksSinceResync;

	public ChunkRecorder(
		FlashbackRecorderPlugin plugin,
		ChunkArea area,
		String name,
		Path outputPath,
		WorldStateCaptureService worldStateCaptureService,
		RecordingIndexStore indexStore,
		RecoveryService recoveryService
	) throws IOException {
		super(
			plugin,
			RecordingType.CHUNK,
			name,
			area.world().getName(),
			outputPath,
			indexStore,
			recoveryService,
			new FlashbackPacketSerializer(((CraftWorld) area.world()).getHandle().registryAccess())
		);
		this.area = area;
		this.paddedArea = area.expand(plugin.configService().config().chunkEdgePadding());
		this.level = ((CraftWorld) area.world()).getHandle();
		// The UUID is name-based on a fixed prefix plus the recording name, so the same name
		// always gives the same UUID. The entity tracking service skips this player's own id.
		this.receiver = new ServerPlayer(
			level.getServer(),
			level,
			new GameProfile(UUID.nameUUIDFromBytes(("paperflashback:" + name).getBytes()), name),
			ClientInformation.createDefault()
		);
		// The initial state covers the padded area and is handed over before any tick runs.
		// Tickets are added afterwards and keep these chunks loaded until beforeStop.
		SnapshotBundle snapshot = worldStateCaptureService.captureChunkSnapshot(paddedArea, name);
		initializeSnapshot(snapshot);
		addChunkTickets();
	}

	@Override
	protected void onTickMainThread() {
		// The counter resets at 100, so full resyncs happen 100, 200, ... ticks after start. The
		// initial snapshot covers tick 0.
		this.ticksSinceResync++;
		if (this.ticksSinceResync >= CHUNK_RESYNC_INTERVAL_TICKS) {
			this.ticksSinceResync = 0;
			for (long[] coordinate : this.paddedArea.chunkCoordinates()) {
				// With load set to false this returns only an already-loaded chunk. The fallback
				// call below may load the chunk instead.
				LevelChunk chunk = this.level.getChunkSource().getChunk((int) coordinate[0], (int) coordinate[1], false);
				if (chunk == null) {
					chunk = this.level.getChunk((int) coordinate[0], (int) coordinate[1]);
				}
				if (chunk != null) {
					enqueueGamePacket(this.chunkSnapshotService.snapshotChunk(this.level, chunk));
				}
			}
		}

		Collection<Entity> entities = currentEntities();
		List<EntityMovementFrame> moved = new ArrayList<>();
		Map<Integer, EntityMovementFrame> nextFrames = new HashMap<>();
		for (Entity entity : entities) {
			EntityMovementFrame frame = new EntityMovementFrame(
				entity.getId(),
				entity.getX(),
				entity.getY(),
				entity.getZ(),
				entity.getYRot(),
				entity.getXRot(),
				entity.getYHeadRot(),
				entity.onGround()
			);
			nextFrames.put(entity.getId(), frame);
			// A first sighting gets full spawn packets. An entity the tracking service ignores
			// still enters nextFrames, so it is not retried on later ticks.
			if (!this.lastEntityFrames.containsKey(entity.getId())) {
				List<Packet<? super ClientGamePacketListener>> packets = this.entityTrackingService.createEntitySnapshotPackets(
					this.level,
					this.receiver,
					List.of(entity)
				);
				packets.forEach(this::enqueueGamePacket);
			} else {
				EntityMovementFrame previous = this.lastEntityFrames.get(entity.getId());
				// Only frames that differ by equals from the previous tick are batched as
				// movement.
				if (!previous.equals(frame)) {
					moved.add(frame);
				}
			}
		}
		// Ids seen last tick but absent now get one remove packet each.
		for (Integer removedId : this.lastEntityFrames.keySet()) {
			if (!nextFrames.containsKey(removedId)) {
				enqueueGamePacket(new ClientboundRemoveEntitiesPacket(new int[]{removedId}));
			}
		}
		// Movement is enqueued after this tick's spawn and remove packets.
		enqueueMovementBatch(this.level.dimension(), moved);
		// The map is refilled in place because the field is final.
		this.lastEntityFrames.clear();
		this.lastEntityFrames.putAll(nextFrames);
	}

	@Override
	protected boolean acceptsRecipient(Player recipient) {
		// No player is accepted as a recipient; this recording's content comes from the snapshot
		// and the polling in onTickMainThread.
		return false;
	}

	@Override
	protected void inspectPacket(Packet<?> packet) {
	}

	@Override
	protected IndexedRecording buildIndexEntry(boolean partial) {
		// The end time is the moment this entry is built; partial is passed through unchanged.
		return new IndexedRecording(
			this.name,
			RecordingType.CHUNK,
			this.worldName,
			this.outputPath,
			this.startedAtMillis,
			System.currentTimeMillis(),
			partial
		);
	}

	@Override
	protected void beforeStop() {
		removeChunkTickets();
	}

	@Override
	public Optional<UUID> playerId() {
		// A chunk recording belongs to no player.
		return Optional.empty();
	}

	public ChunkArea area() {
		return this.area;
	}

	private Collection<Entity> currentEntities() {
		List<Entity> entities = new ArrayList<>();
		for (org.bukkit.entity.Entity entity : this.area.world().getEntities()) {
			// Shifting right by 4 turns block coordinates into chunk coordinates, flooring
			// negatives: blockX -17 >> 4 = -2.
			if (this.paddedArea.contains(this.area.world(), entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4)) {
				entities.add(((CraftEntity) entity).getHandle());
			}
		}
		return entities;
	}

	private void addChunkTickets() {
		// One ticket per padded chunk, owned by the plugin. removeChunkTickets walks the same set.
		for (long[] coordinate : this.paddedArea.chunkCoordinates()) {
			this.area.world().addPluginChunkTicket((int) coordinate[0], (int) coordinate[1], this.plugin);
		}
	}

	private void removeChunkTickets() {
		for (long[] coordinate : this.paddedArea.chunkCoordinates()) {
			this.area.world().removePluginChunkTicket((int) coordinate[0], (int) coordinate[1], this.plugin);
		}
	}
}
