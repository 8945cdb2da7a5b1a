/*
 * Records one player's point of view into a replay. Each main-thread tick scans the entities
 * within a square of chunks around the player and compares their movement frames with the previous
 * tick's. It then queues movement and removal packets, and resends the held slot, hotbar, offhand,
 * equipment and entity data when they change. Public record methods queue arm swings, block
 * cracking, break effects, hit particles, hurt animations and death sequences as they are
 * reported. Deaths share state with the tick loop: recordVisibleEntityDeath sets a hold tick that
 * delays a vanished entity's removal, interceptPacket stores a respawn packet that arrives during
 * the tracked player's hold, and the tick loop later releases it through recordRespawnTransition
 * and emitRespawnReintroduction. Counters gathered along the way become a summary string in
 * beforeStop, which additionalSummary returns.
 */
package dev.marc.flashbackrecorder.recording.player;

import com.mojang.datafixers.util.Pair;

import dev.marc.flashbackrecorder.FlashbackRecorderPlugin;
import dev.marc.flashbackrecorder.flashback.EntityMovementFrame;
import dev.marc.flashbackrecorder.flashback.FlashbackPacketSerializer;
import dev.marc.flashbackrecorder.recording.AbstractActiveRecording;
import dev.marc.flashbackrecorder.recording.IndexedRecording;
import dev.marc.flashbackrecorder.recording.PacketPhase;
import dev.marc.flashbackrecorder.recording.RecordingIndexStore;
import dev.marc.flashbackrecorder.recording.RecordingType;
import dev.marc.flashbackrecorder.recording.RecoveryService;
import dev.marc.flashbackrecorder.service.PlayerInfoPacketFactory;
import dev.marc.flashbackrecorder.service.SnapshotBundle;
import dev.marc.flashbackrecorder.service.WorldStateCaptureService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Most mutable fields are "last sent" baselines, so that a packet is queued only when a value
 * differs from what was already recorded; clearing a baseline forces the next tick to resend it.
 * The long counters are read nowhere but the summary string built in beforeStop.
 */
public final class PlayerRecorder extends AbstractActiveRecording {
    // Hotbar slots 0-8 plus the offhand slot 40.
    private static final int[] TRACKED_INVENTORY_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 40};

    private final UUID playerId;
    private final String playerName;
    private final WorldStateCaptureService worldStateCaptureService;
    /**
     * Holds the frame last seen for each entity id. It is the baseline for movement, and it also
     * detects removal: an id present here but absent from the next scan has left view.
     */
    private final Map<Integer, EntityMovementFrame> lastEntityFrames = new HashMap<>();
    /**
     * Copies of the equipment stacks last sent, per slot. A slot missing from the map has never
     * been sent since the last reset, so the next sync sends it.
     */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * The same baseline for the tracked inventory slots, keyed by inventory index.
     */
    private final Map<Integer, ItemStack> lastTrackedInventory = new HashMap<>();
    /**
     * Compared each tick with the player's current world to detect a world change.
     */
    private UUID lastWorldId;
    /**
     * The non-default entity data last seen. Starting from an empty list means the first sync
     * sends data only if the player has at least one non-default value.
     */
    private List<SynchedEntityData.DataValue<?>> lastPlayerEntityData = List.of();
    /**
     * -1 matches no hotbar index, so the first sync after start or after resetLocalSyncState
     * always sends a held-slot packet.
     */
    private int lastSelectedSlot = -1;
    private long hotbarInventorySyncs = 0L;
    private long offhandInventorySyncs = 0L;
    private long equipmentSlotSyncs = 0L;
    private long armAnimationCount = 0L;
    private long miningHitParticleEvents = 0L;
    private long blockBreakProgressEvents = 0L;
    private long blockBreakEffectEvents = 0L;
    private long deathStatusEvents = 0L;
    private long deathEffectEvents = 0L;
    private long deathAnimationSequences = 0L;
    private long mobDeathAnimationSequences = 0L;
    private long playerDeathAnimationSequences = 0L;
    private long mobFinalDeathParticles = 0L;
    private long playerFinalDeathParticles = 0L;
    private long respawnTransitions = 0L;
    private long respawnReintroductions = 0L;
    private boolean equipmentCaptured = false;
    private boolean mainHandCaptured = false;
    private boolean offhandCaptured = false;
    private boolean modelPartsCaptured = false;
    /**
     * Both final flags are fixed at construction and only reported in the summary.
     */
    private final boolean latencyFallbackUsed;
    private final boolean autoResumed;
    /**
     * Volatile so that the string written by beforeStop is visible to whichever thread later calls
     * additionalSummary.
     */
    private volatile String finalFidelitySummary;
    /**
     * The block currently shown cracking. It stays null when nothing is being broken.
     */
    private BlockPos activeBreakPos;
    /**
     * The destroy stage last sent for activeBreakPos; -1 means no stage is shown.
     */
    private int activeBreakProgress = -1;
    /**
     * Long.MIN_VALUE keeps the first particle from being taken as a duplicate of an earlier one.
     */
    private long lastMiningParticleTick = Long.MIN_VALUE;
    private BlockPos lastMiningParticlePos;
    /**
     * The face remembered from the last hit that carried one. Progress updates reuse it to emit
     * particles, and emitMiningHitParticles falls back to it when a hit has no face.
     */
    private BlockFace activeBreakFace;
    private Vector activeBreakHitPosition;
    /**
     * The recording tick at or after which the respawned player is re-added; it is only acted on
     * while pendingRespawnReintroduction is true.
     */
    private int pendingRespawnReintroductionTick = -1;
    private boolean pendingRespawnReintroduction = false;
    // Entity id -> recording tick until which its removal is held back so the death animation can play.
    private final Map<Integer, Integer> deathRemovalHoldUntilTick = new HashMap<>();
    /**
     * A respawn packet that was held back while the tracked player's death animation plays. It is
     * enqueued once deferredPlayerRespawnTick is reached.
     */
    private ClientboundRespawnPacket deferredPlayerRespawnPacket;
    private int deferredPlayerRespawnTick = -1;
    /**
     * The end of the tracked player's death hold, or -1 when there is none. interceptPacket uses
     * it to decide whether to defer a respawn, and the tick loop uses it to count the final death
     * particle.
     */
    private int localPlayerDeathHoldUntilTick = -1;
    /**
     * Set on the tracked player's death and cleared the first tick at or after the hold end.
     */
    private boolean localPlayerFinalParticlePending = false;
    /**
     * Read only to log that a reintroduction followed a player death.
     */
    private boolean respawnPendingAfterPlayerDeath = false;

    public PlayerRecorder(
        FlashbackRecorderPlugin plugin,
        Player player,
        Path outputPath,
        WorldStateCaptureService worldStateCaptureService,
        RecordingIndexStore indexStore,
        RecoveryService recoveryService,
        boolean autoResumed
    ) throws IOException {
        // The serializer is built from the player's registry access. The recording takes the
        // player's name and the world name at the moment it starts.
        super(plugin, RecordingType.PLAYER, player.getName(), player.getWorld().getName(), outputPath, indexStore, recoveryService, new FlashbackPacketSerializer(((CraftPlayer) player).getHandle().registryAccess()));
        this.playerId = player.getUniqueId();
        this.playerName = player.getName();
        this.worldStateCaptureService = worldStateCaptureService;
        this.lastWorldId = player.getWorld().getUID();
        this.autoResumed = autoResumed;
        // The opening snapshot is captured before any fields below are derived from it. The config
        // decides whether the hotbar is included.
        SnapshotBundle snapshot = worldStateCaptureService.capturePlayerSnapshot(player, plugin.configService().config().recordHotbarIfSupported());
        this.latencyFallbackUsed = snapshot.latencyFallbackUsed();
        if (plugin.debugLogging()) {
            plugin.getLogger().info("Player recording bootstrap mode for %s: auto_resumed=%s, latency_fallback=%s".formatted(this.playerName, autoResumed ? "yes" : "no", this.latencyFallbackUsed ? "yes" : "no"));
            plugin.getLogger().info("Mining hit particle mode for %s: %s".formatted(this.playerName, PlayerReplayVisuals.MINING_HIT_PARTICLE_MODE));
            plugin.getLogger().info("Player death animation mode for %s: %s".formatted(this.playerName, PlayerReplayVisuals.PLAYER_DEATH_ANIMATION_MODE));
            plugin.getLogger().info("Player final death particle path for %s: %s".formatted(this.playerName, PlayerReplayVisuals.PLAYER_FINAL_DEATH_PARTICLE_MODE));
        }
        // The snapshot is handed to the base class only after every field of this recorder has
        // been assigned.
        initializeSnapshot(snapshot);
    }

    /**
     * The order of steps matters. Pending death and respawn work runs before the entity scan. The
     * local state sync runs after any respawn transition, so state cleared by the transition is
     * resent in the same tick. The baseline frames are replaced last, after removals and movement
     * have been computed against them.
     */
    @Override
    protected void onTickMainThread() {
        Player player = Bukkit.getPlayer(this.playerId);
        // The recording ends as soon as the tracked player cannot be found or is offline.
        if (player == null || !player.isOnline()) {
            stop(true);
            return;
        }
        // On a world change, frames are cleared so that old-world entities produce neither removal
        // packets nor movement compared across worlds. Sync baselines are reset so the full local
        // state is resent in this tick.
        if (!player.getWorld().getUID().equals(this.lastWorldId)) {
            this.lastWorldId = player.getWorld().getUID();
            requestChunkRoll();
            this.lastEntityFrames.clear();
            this.resetLocalSyncState();
        }

        ServerPlayer handle = ((CraftPlayer) player).getHandle();
        // Nothing is enqueued here. Once the recording tick reaches the hold end, the pending
        // final player death particle is only counted and logged.
        if (this.localPlayerFinalParticlePending && this.localPlayerDeathHoldUntilTick >= 0 && this.recordingTick() >= this.localPlayerDeathHoldUntilTick) {
            this.localPlayerFinalParticlePending = false;
            playerFinalDeathParticles += 1L;
            deathEffectEvents += 1L;
            if (plugin.debugLogging()) {
                plugin.getLogger().info("Final player death particle path emitted for %s at recording tick %d via %s".formatted(this.name, this.recordingTick(), PlayerReplayVisuals.PLAYER_FINAL_DEATH_PARTICLE_MODE));
            }
        }
        // The transition runs before the stored packet is enqueued, so overlays are cleared and
        // reintroduction is scheduled first. Setting the hold back to -1 stops later respawn
        // packets from being deferred.
        if (this.deferredPlayerRespawnPacket != null && this.deferredPlayerRespawnTick >= 0 && this.recordingTick() >= this.deferredPlayerRespawnTick) {
            if (plugin.debugLogging()) {
                plugin.getLogger().info("Starting respawn/reintroduction for player death in recording %s at recording tick %d".formatted(this.name, this.recordingTick()));
            }
            this.recordRespawnTransition(true);
            this.enqueueGamePacket(this.deferredPlayerRespawnPacket);
            this.deferredPlayerRespawnPacket = null;
            this.deferredPlayerRespawnTick = -1;
            this.localPlayerDeathHoldUntilTick = -1;
        }
        // Because the transition just above can schedule the reintroduction for the current tick,
        // the player may be re-added in the same tick as the respawn packet.
        if (this.pendingRespawnReintroduction && this.recordingTick() >= this.pendingRespawnReintroductionTick) {
            this.emitRespawnReintroduction(handle);
            this.pendingRespawnReintroduction = false;
        }

        // The scan includes the tracked player's own entity, since the world's entity list is not
        // filtered by identity.
        Collection<Entity> entities = visibleEntities(player);
        List<EntityMovementFrame> moved = new ArrayList<>();
        Map<Integer, EntityMovementFrame> nextFrames = new HashMap<>();
        for (Entity entity : entities) {
            EntityMovementFrame frame = new EntityMovementFrame(entity.getId(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot(), entity.getYHeadRot(), entity.onGround());
            nextFrames.put(entity.getId(), frame);
            // A living entity that is alive again loses any pending death hold, so if it later
            // vanishes it is removed at once.
            if (entity instanceof LivingEntity livingEntity && livingEntity.getHealth() > 0.0F) {
                this.deathRemovalHoldUntilTick.remove(entity.getId());
            }
            EntityMovementFrame previous = this.lastEntityFrames.get(entity.getId());
            // A newly seen entity only gets a baseline frame this tick; movement is queued from
            // the second tick it is seen onward.
            if (previous != null && !previous.equals(frame)) {
                moved.add(frame);
            }
        }
        // Ids seen last tick but not in this scan have left view or died.
        for (Integer removedId : this.lastEntityFrames.keySet()) {
            if (!nextFrames.containsKey(removedId)) {
                Integer holdUntilTick = this.deathRemovalHoldUntilTick.get(removedId);
                // Example: a death at tick 100 with delay D sets a hold of 100+D. While the tick
                // is below that, the old frame is copied forward, so the id is checked again next
                // tick. At tick 100+D the removal is sent.
                if (holdUntilTick != null && this.recordingTick() < holdUntilTick) {
                    // Keep the dying entity around until its death animation has finished.
                    EntityMovementFrame previous = this.lastEntityFrames.get(removedId);
                    if (previous != null) {
                        nextFrames.put(removedId, previous);
                    }
                    continue;
                }
                // The hold is dropped together with the removal, so each vanished id gets one
                // removal packet.
                this.deathRemovalHoldUntilTick.remove(removedId);
                this.enqueueGamePacket(new ClientboundRemoveEntitiesPacket(removedId));
            }
        }
        // Slot, inventory, equipment and entity data packets are queued before this tick's
        // movement batch.
        this.syncLocalPlayerState(handle);
        this.enqueueMovementBatch(handle.level().dimension(), moved);
        // The new baseline includes frames that were carried forward for entities whose removal is
        // held.
        this.lastEntityFrames.clear();
        this.lastEntityFrames.putAll(nextFrames);
    }

    @Override
    protected boolean acceptsRecipient(Player recipient) {
        return recipient.getUniqueId().equals(this.playerId);
    }

    @Override
    protected boolean interceptPacket(Packet<?> packet, PacketPhase phase, boolean inspect) {
        if (phase == PacketPhase.PLAY && packet instanceof ClientboundRespawnPacket respawnPacket) {
            if (this.localPlayerDeathHoldUntilTick >= 0 && this.recordingTick() <= this.localPlayerDeathHoldUntilTick) {
                this.deferredPlayerRespawnPacket = respawnPacket;
                this.deferredPlayerRespawnTick = PlayerReplayVisuals.delayedPlayerRespawnTick(this.localPlayerDeathHoldUntilTick);
                this.respawnPendingAfterPlayerDeath = true;
                if (plugin.debugLogging()) {
                    plugin.getLogger().info("Delaying player respawn packet for %s until recording tick %d so the player death animation can complete".formatted(this.name, this.deferredPlayerRespawnTick));
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    protected void inspectPacket(Packet<?> packet) {
        if (packet instanceof ClientboundRespawnPacket) {
            this.recordRespawnTransition(false);
        } else if (packet instanceof ClientboundEntityEventPacket entityEventPacket && entityEventPacket.getEventId() == 60) {
            Player player = Bukkit.getPlayer(this.playerId);
            if (player == null || !player.isOnline()) {
                return;
            }
            // The entity is resolved in the player's current level. If no entity is found, the
            // pattern match fails and the event is counted as a mob particle.
            Entity entity = entityEventPacket.getEntity(((CraftPlayer) player).getHandle().level());
            if (entity instanceof net.minecraft.world.entity.player.Player replayedPlayer && replayedPlayer.getUUID().equals(this.playerId)) {
                if (plugin.debugLogging()) {
                    plugin.getLogger().info("Observed live player death particle event 60 for recording %s while using %s".formatted(this.name, PlayerReplayVisuals.PLAYER_FINAL_DEATH_PARTICLE_MODE));
                }
            } else {
                mobFinalDeathParticles += 1L;
                deathEffectEvents += 1L;
                if (plugin.debugLogging()) {
                    plugin.getLogger().info("Observed final mob death particle event 60 for recording %s".formatted(this.name));
                }
            }
        }
    }

    @Override
    protected IndexedRecording buildIndexEntry(boolean partial) {
        return new IndexedRecording(this.playerName, RecordingType.PLAYER, this.worldName, this.outputPath, this.startedAtMillis, System.currentTimeMillis(), partial);
    }

    @Override
    public Optional<UUID> playerId() {
        return Optional.of(this.playerId);
    }

    /**
     * Maps the main hand to animation 0 and the off hand to 3. Any other slot returns without
     * enqueuing or counting anything.
     */
    public void recordArmSwing(org.bukkit.inventory.EquipmentSlot hand) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        CraftPlayer craftPlayer = (CraftPlayer) player;
        int animation = switch (hand) {
            case HAND -> 0;
            case OFF_HAND -> 3;
            default -> -1;
        };
        if (animation < 0) {
            return;
        }
        this.enqueueGamePacket(new ClientboundAnimatePacket(craftPlayer.getHandle(), animation));
        this.armAnimationCount += 1L;
    }

    /**
     * Converts progress into a destroy stage through PlayerReplayVisuals. Moving to another block
     * first clears the old block's cracks with stage -1. Repeating the same block and stage sends
     * nothing. After a new stage is sent, a hit particle follows if a face has been remembered.
     */
    public void recordBlockBreakProgress(Block block, float progress) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        ServerPlayer handle = ((CraftPlayer) player).getHandle();
        BlockPos blockPos = toBlockPos(block);
        int destroyStage = PlayerReplayVisuals.destroyStageForProgress(progress);
        // A negative stage clears the overlay only if it belongs to this block, and leaves a
        // different active block untouched.
        if (destroyStage < 0) {
            this.clearActiveBlockBreak(handle.getId(), blockPos);
            return;
        }
        if (this.activeBreakPos != null && !this.activeBreakPos.equals(blockPos)) {
            this.enqueueGamePacket(new ClientboundBlockDestructionPacket(handle.getId(), this.activeBreakPos, -1));
            this.blockBreakProgressEvents += 1L;
        }
        // After a switch, activeBreakPos still holds the old block, so this check fails and the
        // new block's stage is sent.
        if (blockPos.equals(this.activeBreakPos) && destroyStage == this.activeBreakProgress) {
            return;
        }
        this.activeBreakPos = blockPos;
        this.activeBreakProgress = destroyStage;
        this.enqueueGamePacket(new ClientboundBlockDestructionPacket(handle.getId(), blockPos, destroyStage));
        this.blockBreakProgressEvents += 1L;
        // Particles wait until recordBlockHitParticles has supplied a face. emitMiningHitParticles
        // still limits them to one per block per world tick.
        if (this.activeBreakFace != null) {
            this.emitMiningHitParticles(block, this.activeBreakFace, this.activeBreakHitPosition);
        }
    }

    /**
     * Clears the overlay only when the aborted block is the one currently shown.
     */
    public void recordBlockBreakAbort(Block block) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        this.clearActiveBlockBreak(((CraftPlayer) player).getHandle().getId(), toBlockPos(block));
    }

    /**
     * A hit without a face keeps the previously remembered face and hit point. The hit point is
     * cloned so that later changes to the caller's vector do not alter the stored one.
     */
    public void recordBlockHitParticles(Block block, BlockFace face, Vector hitPosition) {
        if (face != null) {
            this.activeBreakFace = face;
            this.activeBreakHitPosition = hitPosition == null ? null : hitPosition.clone();
        }
        this.emitMiningHitParticles(block, face, hitPosition);
    }

    /**
     * Ignores entities in another world than the player and queues a hurt animation for the
     * entity.
     */
    public void recordLethalDamage(org.bukkit.entity.LivingEntity entity) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player == null || !player.isOnline() || entity.getWorld() != player.getWorld()) {
            return;
        }
        LivingEntity handle = ((CraftLivingEntity) entity).getHandle();
        this.enqueueGamePacket(new ClientboundHurtAnimationPacket(handle));
    }

    /**
     * Clears any cracks on this block first, then queues level event 2001 with the id of the block
     * state read from the block at call time.
     */
    public void recordBlockBreakEffect(Block block) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        ServerPlayer handle = ((CraftPlayer) player).getHandle();
        BlockState blockState = ((CraftBlockData) block.getBlockData()).getState();
        BlockPos blockPos = toBlockPos(block);
        this.clearActiveBlockBreak(handle.getId(), blockPos);
        this.enqueueGamePacket(new ClientboundLevelEventPacket(2001, blockPos, net.minecraft.world.level.block.Block.getId(blockState), false));
        this.blockBreakEffectEvents += 1L;
    }

    /**
     * Starts a held death. The entity's removal is delayed for DEATH_ANIMATION_DELAY_TICKS, and
     * its full non-default data is queued before event 3, so the state is in place when the event
     * plays. For the tracked player, it also sets the local hold, marks the final particle
     * pending, and queues health 0 with the current food values.
     */
    public void recordVisibleEntityDeath(org.bukkit.entity.LivingEntity entity) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player == null || !player.isOnline() || entity.getWorld() != player.getWorld()) {
            return;
        }
        LivingEntity handle = ((CraftLivingEntity) entity).getHandle();
        // Example: a death at tick 200 with delay D gives 200+D. The tick loop removes the entity
        // at the first tick at or after 200+D where it is missing, and a respawn arriving while
        // the tick is at most 200+D is deferred.
        int holdUntilTick = this.recordingTick() + PlayerReplayVisuals.DEATH_ANIMATION_DELAY_TICKS;
        this.deathRemovalHoldUntilTick.put(handle.getId(), holdUntilTick);
        this.deathAnimationSequences += 1L;
        if (entity.getUniqueId().equals(this.playerId)) {
            this.playerDeathAnimationSequences += 1L;
            this.localPlayerDeathHoldUntilTick = holdUntilTick;
            this.localPlayerFinalParticlePending = true;
            FoodData foodData = ((CraftPlayer) player).getHandle().getFoodData();
            this.enqueueGamePacket(new ClientboundSetHealthPacket(0.0F, foodData.getFoodLevel(), foodData.getSaturationLevel()));
            if (plugin.debugLogging()) {
                plugin.getLogger().info("Player entered held death state for %s at recording tick %d; delaying removal for %d ticks".formatted(this.name, this.recordingTick(), PlayerReplayVisuals.DEATH_ANIMATION_DELAY_TICKS));
            }
        } else {
            this.mobDeathAnimationSequences += 1L;
        }
        // A null or empty list queues no data packet. Otherwise a copy is sent, so later changes
        // to the live data do not affect it.
        List<SynchedEntityData.DataValue<?>> nonDefaultValues = handle.getEntityData().getNonDefaultValues();
        if (nonDefaultValues != null && !nonDefaultValues.isEmpty()) {
            this.enqueueGamePacket(new ClientboundSetEntityDataPacket(handle.getId(), List.copyOf(nonDefaultValues)));
        }
        this.enqueueGamePacket(new ClientboundEntityEventPacket(handle, (byte) 3));
        deathStatusEvents += 1L;
        if (plugin.debugLogging()) {
            plugin.getLogger().info("Holding death animation state for entity %d in recording %s for %d ticks before removal".formatted(handle.getId(), this.name, PlayerReplayVisuals.DEATH_ANIMATION_DELAY_TICKS));
        }
    }

    @Override
    protected void beforeStop() {
        this.finalFidelitySummary = "Player fidelity summary for %s: selected_slot_mode=set_held_slot + set_player_inventory, equipment=%s, main_hand=%s, offhand=%s, model_parts=%s, latency_fallback=%s, auto_resumed=%s, hotbar_syncs=%d, offhand_syncs=%d, equipment_slot_syncs=%d, arm_animations=%d, mining_hit_particles=%d, mining_hit_particle_mode=%s, block_break_progress=%d, block_break_effects=%d, death_animation_sequences=%d, mob_death_animation_sequences=%d, player_death_animation_sequences=%d, death_status=%d, death_effects=%d, mob_final_death_particles=%d, player_final_death_particles=%d, death_removal_delay_ticks=%d, player_death_animation_mode=%s, player_final_death_particle_mode=%s, respawns=%d, respawn_reintroductions=%d".formatted(
            this.name,
            capturedOrMissing(this.equipmentCaptured),
            capturedOrMissing(this.mainHandCaptured),
            capturedOrMissing(this.offhandCaptured),
            capturedOrMissing(this.modelPartsCaptured),
            yesNo(this.latencyFallbackUsed),
            yesNo(this.autoResumed),
            this.hotbarInventorySyncs,
            this.offhandInventorySyncs,
            this.equipmentSlotSyncs,
            this.armAnimationCount,
            this.miningHitParticleEvents,
            PlayerReplayVisuals.MINING_HIT_PARTICLE_MODE,
            this.blockBreakProgressEvents,
            this.blockBreakEffectEvents,
            this.deathAnimationSequences,
            this.mobDeathAnimationSequences,
            this.playerDeathAnimationSequences,
            this.deathStatusEvents,
            this.deathEffectEvents,
            this.mobFinalDeathParticles,
            this.playerFinalDeathParticles,
            PlayerReplayVisuals.DEATH_ANIMATION_DELAY_TICKS,
            PlayerReplayVisuals.PLAYER_DEATH_ANIMATION_MODE,
            PlayerReplayVisuals.PLAYER_FINAL_DEATH_PARTICLE_MODE,
            this.respawnTransitions,
            this.respawnReintroductions
        );
    }

    @Override
    protected Optional<String> additionalSummary() {
        return Optional.ofNullable(this.finalFidelitySummary);
    }

    /**
     * Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward negative
     * infinity, so block x -1 lies in chunk -1. With a server view distance of 10, the range is 11
     * chunks each way, a 23 by 23 chunk square. Any distance below 2 is raised to 2 before the
     * extra chunk is added. Every entity in the world is checked each tick.
     */
    private Collection<Entity> visibleEntities(Player player) {
        int centerChunkX = player.getLocation().getBlockX() >> 4;
        int centerChunkZ = player.getLocation().getBlockZ() >> 4;
        int viewDistance = Math.max(2, Bukkit.getServer().getViewDistance()) + 1;
        List<Entity> entities = new ArrayList<>();
        for (org.bukkit.entity.Entity entity : player.getWorld().getEntities()) {
            int chunkX = entity.getLocation().getBlockX() >> 4;
            int chunkZ = entity.getLocation().getBlockZ() >> 4;
            if (Math.abs(chunkX - centerChunkX) <= viewDistance && Math.abs(chunkZ - centerChunkZ) <= viewDistance) {
                entities.add(((CraftEntity) entity).getHandle());
            }
        }
        return entities;
    }

    /**
     * Each step compares against its own baseline, so a tick without changes queues nothing here.
     */
    private void syncLocalPlayerState(ServerPlayer handle) {
        this.syncSelectedSlot(handle);
        this.syncTrackedInventory(handle);
        this.syncEquipment(handle);
        this.syncPlayerEntityData(handle);
    }

    /**
     * Sends a held-slot packet only when the selected index differs from the last one sent.
     */
    private void syncSelectedSlot(ServerPlayer handle) {
        int selectedSlot = handle.getInventory().getSelectedSlot();
        if (selectedSlot == this.lastSelectedSlot) {
            return;
        }
        this.lastSelectedSlot = selectedSlot;
        this.enqueueGamePacket(new ClientboundSetHeldSlotPacket(selectedSlot));
    }

    /**
     * Stores a copy of each sent stack, so changes to the live stack are still detected by
     * ItemStack.matches on the next tick. A slot without a baseline is always sent, even when it
     * is empty. Slot 40 is counted as an offhand sync and the rest as hotbar syncs.
     */
    private void syncTrackedInventory(ServerPlayer handle) {
        for (int slot : TRACKED_INVENTORY_SLOTS) {
            ItemStack current = handle.getInventory().getItem(slot);
            ItemStack previous = this.lastTrackedInventory.get(slot);
            if (previous != null && ItemStack.matches(previous, current)) {
                continue;
            }

            ItemStack copied = current.copy();
            this.lastTrackedInventory.put(slot, copied);
            this.enqueueGamePacket(new ClientboundSetPlayerInventoryPacket(slot, copied));
            if (slot == 40) {
                this.offhandCaptured = true;
                this.offhandInventorySyncs += 1L;
            } else {
                this.hotbarInventorySyncs += 1L;
            }
        }
    }

    /**
     * Checks every equipment slot and batches the changed ones into one packet. The counter grows
     * by the number of changed slots; after a reset the first call sends every slot. The offhand
     * flag can be set here as well as by inventory slot 40.
     */
    private void syncEquipment(ServerPlayer handle) {
        List<Pair<EquipmentSlot, ItemStack>> changedSlots = new ArrayList<>();
        for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
            ItemStack itemStack = handle.getItemBySlot(equipmentSlot);
            ItemStack previous = this.lastEquipment.get(equipmentSlot);
            if (previous != null && ItemStack.matches(previous, itemStack)) {
                continue;
            }

            ItemStack copied = itemStack.copy();
            this.lastEquipment.put(equipmentSlot, copied);
            changedSlots.add(Pair.of(equipmentSlot, copied));
            if (equipmentSlot == EquipmentSlot.MAINHAND) {
                this.mainHandCaptured = true;
            } else if (equipmentSlot == EquipmentSlot.OFFHAND) {
                this.offhandCaptured = true;
            }
        }
        if (changedSlots.isEmpty()) {
            return;
        }
        this.enqueueGamePacket(new ClientboundSetEquipmentPacket(handle.getId(), changedSlots));
        this.equipmentCaptured = true;
        this.equipmentSlotSyncs += changedSlots.size();
    }

    /**
     * When the non-default list changes, packAll is sent instead of the list itself.
     */
    private void syncPlayerEntityData(ServerPlayer handle) {
        List<SynchedEntityData.DataValue<?>> nonDefaultValues = handle.getEntityData().getNonDefaultValues();
        // A null list is treated as empty. A change sends every value, so one that went back to
        // its default, and so left the non-default list, is sent too.
        List<SynchedEntityData.DataValue<?>> currentValues = nonDefaultValues == null ? List.of() : List.copyOf(nonDefaultValues);
        if (currentValues.equals(this.lastPlayerEntityData)) {
            return;
        }
        this.lastPlayerEntityData = currentValues;
        this.enqueueGamePacket(new ClientboundSetEntityDataPacket(handle.getId(), handle.getEntityData().packAll()));
        this.modelPartsCaptured = true;
    }

    /**
     * Clears any block overlay whatever its position. The reintroduction tick is the later of now
     * and the player's remaining death hold: at tick 125 with a hold until 130 it becomes 130, and
     * with no hold it is now. The hold is then removed so the tick loop no longer keeps the
     * player's entity.
     */
    private void recordRespawnTransition(boolean afterPlayerDeath) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player != null && player.isOnline()) {
            int handleId = ((CraftPlayer) player).getHandle().getId();
            this.clearActiveBlockBreak(handleId, null);
            this.pendingRespawnReintroductionTick = Math.max(this.recordingTick(), this.deathRemovalHoldUntilTick.getOrDefault(handleId, this.recordingTick()));
            this.deathRemovalHoldUntilTick.remove(handleId);
        } else {
            // Without an online player there is no entity id to address a destruction packet, so
            // the break state is dropped without sending one.
            this.activeBreakPos = null;
            this.activeBreakProgress = -1;
            this.activeBreakFace = null;
            this.activeBreakHitPosition = null;
            this.pendingRespawnReintroductionTick = this.recordingTick();
        }
        // The entity frames and sync baselines are cleared, so the next tick sends no removals for
        // the old view and resends all local state.
        this.requestChunkRoll();
        this.lastEntityFrames.clear();
        this.resetLocalSyncState();
        this.pendingRespawnReintroduction = true;
        this.respawnTransitions += 1L;
        if (plugin.debugLogging()) {
            if (this.pendingRespawnReintroductionTick > this.recordingTick()) {
                plugin.getLogger().info("Delaying respawn reintroduction for %s until recording tick %d".formatted(this.name, this.pendingRespawnReintroductionTick));
            }
            if (afterPlayerDeath) {
                plugin.getLogger().info("Respawn transition started after player death for %s at recording tick %d".formatted(this.name, this.recordingTick()));
            }
        }
    }

    /**
     * Forces the next sync to resend the held slot, tracked inventory, equipment and entity data,
     * and forgets the remembered hit face. activeBreakPos is left for clearActiveBlockBreak to
     * handle.
     */
    private void resetLocalSyncState() {
        this.lastEquipment.clear();
        this.lastTrackedInventory.clear();
        this.lastPlayerEntityData = List.of();
        this.lastSelectedSlot = -1;
        this.activeBreakFace = null;
        this.activeBreakHitPosition = null;
    }

    /**
     * Queues the player info entry before the add-entity packet, using the player's current
     * position, rotation, velocity and head rotation. It then drops any remaining death hold for
     * the entity.
     */
    private void emitRespawnReintroduction(ServerPlayer handle) {
        PlayerInfoPacketFactory.Result playerInfo = PlayerInfoPacketFactory.createSinglePlayerInitializingPacket(handle, handle.allowsListing());
        this.enqueueGamePacket(playerInfo.packet());
        this.enqueueGamePacket(
            new ClientboundAddEntityPacket(
                handle.getId(),
                handle.getUUID(),
                handle.getX(),
                handle.getY(),
                handle.getZ(),
                handle.getXRot(),
                handle.getYRot(),
                EntityType.PLAYER,
                0,
                handle.getDeltaMovement(),
                handle.getYHeadRot()
            )
        );
        if (plugin.debugLogging()) {
            plugin.getLogger().info("Reintroduced respawned player entity for %s (latency_fallback=%s)".formatted(this.name, playerInfo.latencyFallbackUsed() ? "yes" : "no"));
            if (this.respawnPendingAfterPlayerDeath) {
                plugin.getLogger().info("Respawn reintroduction completed after player death for %s".formatted(this.name));
            }
        }
        this.deathRemovalHoldUntilTick.remove(handle.getId());
        this.respawnReintroductions += 1L;
        this.respawnPendingAfterPlayerDeath = false;
    }

    /**
     * Skipped for an offline or spectating player, and when no face is given or remembered.
     */
    private void emitMiningHitParticles(Block block, BlockFace face, Vector hitPosition) {
        Player player = Bukkit.getPlayer(this.playerId);
        if (player == null || !player.isOnline() || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        if (face == null && this.activeBreakFace == null) {
            return;
        }

        BlockState blockState = ((CraftBlockData) block.getBlockData()).getState();
        BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, blockState);
        BlockPos blockPos = toBlockPos(block);
        long worldTick = player.getWorld().getFullTime();
        // At most one hit particle per block per world tick.
        if (worldTick == this.lastMiningParticleTick && blockPos.equals(this.lastMiningParticlePos)) {
            return;
        }
        this.lastMiningParticleTick = worldTick;
        this.lastMiningParticlePos = blockPos;

        ServerPlayer handle = ((CraftPlayer) player).getHandle();
        // A hit without a face uses the face remembered from an earlier hit.
        Direction particleFace = toDirection(face != null ? face : this.activeBreakFace);
        // The particle point is placed from the bounds of the block's shape at this position, the
        // chosen face and three random values.
        AABB shapeBounds = blockState.getShape(handle.level(), blockPos).bounds();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        PlayerReplayVisuals.ParticlePoint particlePoint = PlayerReplayVisuals.vanillaLikeHitParticlePoint(
            blockPos,
            shapeBounds,
            particleFace,
            random.nextDouble(),
            random.nextDouble(),
            random.nextDouble()
        );

        // A single particle with zero offsets and zero speed.
        this.enqueueGamePacket(
            new ClientboundLevelParticlesPacket(
                particle,
                false,
                false,
                particlePoint.x(),
                particlePoint.y(),
                particlePoint.z(),
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                1
            )
        );
        this.miningHitParticleEvents += 1L;
    }

    /**
     * Passing null for matchingPos clears whatever block is active. With no active block, nothing
     * is sent and only the stage is reset. A position that does not match leaves everything
     * unchanged.
     */
    private void clearActiveBlockBreak(int breakerEntityId, BlockPos matchingPos) {
        if (this.activeBreakPos == null) {
            this.activeBreakProgress = -1;
            return;
        }
        if (matchingPos != null && !this.activeBreakPos.equals(matchingPos)) {
            return;
        }
        this.enqueueGamePacket(new ClientboundBlockDestructionPacket(breakerEntityId, this.activeBreakPos, -1));
        this.blockBreakProgressEvents += 1L;
        this.activeBreakPos = null;
        this.activeBreakProgress = -1;
        this.activeBreakFace = null;
        this.activeBreakHitPosition = null;
    }

    /**
     * Copies the block's integer coordinates.
     */
    private static BlockPos toBlockPos(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }

    /**
     * Faces other than the six axis directions fall back to UP.
     */
    private static Direction toDirection(BlockFace face) {
        return switch (face) {
            case DOWN -> Direction.DOWN;
            case UP -> Direction.UP;
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case EAST -> Direction.EAST;
            default -> Direction.UP;
        };
    }

    /**
     * Labels used only in the summary string.
     */
    private static String capturedOrMissing(boolean value) {
        return value ? "captured" : "missing";
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
