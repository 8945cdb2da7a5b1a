package dev.marc.flashbackrecorder.service;

import com.mojang.authlib.GameProfile;

import dev.marc.flashbackrecorder.flashback.LocalPlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistrySynchronization;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.configuration.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Builds the snapshot a recording starts from, as a joining client would receive it: the
 * configuration packets, then the login packet, the tab list, the loaded chunks and, for a player,
 * the entities in range of the viewer.
 */
public final class PaperWorldStateCaptureService implements WorldStateCaptureService {
	/**
	 * Hotbar slots 0-8 plus the offhand slot 40, as PlayerRecorder tracks them.
	 */
	private static final int[] HOTBAR_AND_OFFHAND_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 40};
	/**
	 * A chunk recording is watched by a spectator this high above the centre of its area.
	 */
	private static final double CHUNK_VIEWER_Y = 128.0D;

	private final PaperChunkSnapshotService chunkSnapshotService;
	private final PaperEntityTrackingService entityTrackingService;

	public PaperWorldStateCaptureService(PaperChunkSnapshotService chunkSnapshotService, PaperEntityTrackingService entityTrackingService) {
		this.chunkSnapshotService = chunkSnapshotService;
		this.entityTrackingService = entityTrackingService;
	}

	/**
	 * The range is the server's view distance around the player's chunk, and only its loaded
	 * chunks are sent. With recordHotbar the selected slot and the hotbar and offhand contents
	 * follow the entities.
	 */
	@Override
	public SnapshotBundle capturePlayerSnapshot(Player player, boolean recordHotbar) {
		ServerPlayer handle = ((CraftPlayer) player).getHandle();
		ChunkArea area = ChunkArea.around(player.getWorld(), player.getLocation().getBlockX() >> 4, player.getLocation().getBlockZ() >> 4, Bukkit.getServer().getViewDistance());
		List<ServerPlayer> tabListPlayers = Bukkit.getOnlinePlayers().stream().map(online -> ((CraftPlayer) online).getHandle()).toList();
		SnapshotBundle bundle = capture(handle, area, tabListPlayers, false);
		if (recordHotbar) {
			Inventory inventory = handle.getInventory();
			bundle.gamePackets().add(new ClientboundSetHeldSlotPacket(inventory.getSelectedSlot()));
			for (int slot : HOTBAR_AND_OFFHAND_SLOTS) {
				bundle.gamePackets().add(new ClientboundSetPlayerInventoryPacket(slot, inventory.getItem(slot).copy()));
			}
		}
		return bundle;
	}

	/**
	 * The viewer is a spectator that no player controls, with the profile ChunkRecorder gives its
	 * receiver. Every chunk of the area is sent, and the tab list holds the players inside it. The
	 * entities are left out: ChunkRecorder's first tick spawns every entity in its area.
	 */
	@Override
	public SnapshotBundle captureChunkSnapshot(ChunkArea area, String recordingName) {
		ServerLevel level = ((CraftWorld) area.world()).getHandle();
		ServerPlayer viewer = new ServerPlayer(
			level.getServer(),
			level,
			new GameProfile(UUID.nameUUIDFromBytes(("paperflashback:" + recordingName).getBytes()), recordingName),
			ClientInformation.createDefault()
		);
		viewer.teleport(level, (area.minX() + area.maxX() + 1) * 8.0D, CHUNK_VIEWER_Y, (area.minZ() + area.maxZ() + 1) * 8.0D);
		viewer.setGameMode(GameType.SPECTATOR);
		List<ServerPlayer> tabListPlayers = Bukkit.getOnlinePlayers().stream()
			.filter(online -> area.contains(online.getWorld(), online.getLocation().getBlockX() >> 4, online.getLocation().getBlockZ() >> 4))
			.map(online -> ((CraftPlayer) online).getHandle())
			.toList();
		return capture(viewer, area, tabListPlayers, true);
	}

	/**
	 * For a chunk recording, chunks that are not loaded are loaded and the entities are left out;
	 * otherwise such chunks are left out. The game packets list stays mutable so the player snapshot
	 * can append to it.
	 */
	private SnapshotBundle capture(ServerPlayer viewer, ChunkArea area, List<ServerPlayer> tabListPlayers, boolean chunkRecording) {
		ServerLevel level = viewer.level();
		List<Packet<? super ClientConfigurationPacketListener>> configurationPackets = new ArrayList<>();
		configurationPackets.add(new ClientboundUpdateEnabledFeaturesPacket(FeatureFlags.REGISTRY.toNames(level.enabledFeatures())));
		RegistrySynchronization.packRegistries(level.registryAccess(), (registry, entries) -> configurationPackets.add(new ClientboundRegistryDataPacket(registry, entries)));
		configurationPackets.add(new ClientboundUpdateTagsPacket(TagNetworkSerialization.serializeTagsToNetwork(level.registryAccess())));

		List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
		gamePackets.add(new ClientboundLoginPacket(
			viewer.getId(),
			level.getServer().isHardcore(),
			level.getServer().levelKeys(),
			level.getServer().getMaxPlayers(),
			Bukkit.getServer().getViewDistance(),
			Bukkit.getServer().getSimulationDistance(),
			false,
			true,
			false,
			viewer.createCommonSpawnInfo(level),
			false
		));
		PlayerInfoPacketFactory.Result tabList = PlayerInfoPacketFactory.createInitializingPacket(tabListPlayers, viewer);
		gamePackets.add(tabList.packet());
		for (long[] coordinate : area.chunkCoordinates()) {
			LevelChunk chunk = level.getChunkSource().getChunk((int) coordinate[0], (int) coordinate[1], chunkRecording);
			if (chunk != null) {
				gamePackets.add(chunkSnapshotService.snapshotChunk(level, chunk));
			}
		}
		List<Entity> entities = new ArrayList<>();
		for (org.bukkit.entity.Entity entity : area.world().getEntities()) {
			if (!chunkRecording && area.contains(entity.getWorld(), entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4)) {
				entities.add(((CraftEntity) entity).getHandle());
			}
		}
		gamePackets.addAll(entityTrackingService.createEntitySnapshotPackets(level, viewer, entities));

		LocalPlayerState localPlayerState = new LocalPlayerState(
			viewer.getUUID(),
			viewer.getX(),
			viewer.getY(),
			viewer.getZ(),
			viewer.getXRot(),
			viewer.getYRot(),
			viewer.getYHeadRot(),
			viewer.getDeltaMovement(),
			viewer.getGameProfile(),
			viewer.gameMode().getId()
		);
		return new SnapshotBundle(localPlayerState, configurationPackets, gamePackets, tabList.latencyFallbackUsed());
	}
}
