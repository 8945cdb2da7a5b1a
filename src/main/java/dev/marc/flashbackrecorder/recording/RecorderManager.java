/*
 * Keeps the plugin's live recorders: one per player, keyed by UUID, and one per chunk area, keyed
 * by recording name. Server events and outgoing packets are passed to the recorder of the player
 * they concern. A periodic caller drives tickAll, which ticks and checkpoints every recording,
 * drops recorders that report they are stopping, and stops, and may restart, recorders that pass
 * the configured duration or size limit. A PlayerRecordingTargetTracker records explicit targets,
 * the all-players flag and all-players reconnect targets, and the join and disconnect handlers use
 * it to decide whether to start or resume a recording.
 */
package dev.marc.flashbackrecorder.recording;

import dev.marc.flashbackrecorder.FlashbackRecorderPlugin;
import dev.marc.flashbackrecorder.config.FlashbackRecorderConfig;
import dev.marc.flashbackrecorder.recording.chunk.ChunkRecorder;
import dev.marc.flashbackrecorder.recording.player.PlayerRecorder;
import dev.marc.flashbackrecorder.service.ChunkArea;
import dev.marc.flashbackrecorder.service.WorldStateCaptureService;
import dev.marc.flashbackrecorder.util.PathPatternResolver;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

public final class RecorderManager {
    private final FlashbackRecorderPlugin plugin;
    private final WorldStateCaptureService worldStateCaptureService;
    private final RecordingIndexStore indexStore;
    private final RecoveryService recoveryService;
    /**
     * Records which players were started explicitly, whether all-players mode is armed, and who
     * disconnected while it was armed. stopAll clears it, and stopPlayerRecording clears single
     * players from it.
     */
    private final PlayerRecordingTargetTracker playerTargetTracker = new PlayerRecordingTargetTracker();
    /**
     * Insertion order is kept, so allRecordings and statuses list players in start order. Each
     * player has at most one recorder, because startPlayerRecording refuses a UUID that is already
     * a key.
     */
    private final Map<UUID, PlayerRecorder> playerRecorders = new LinkedHashMap<>();
    /**
     * The name is both the uniqueness key and the "name" token in the output path pattern.
     */
    private final Map<String, ChunkRecorder> chunkRecorders = new LinkedHashMap<>();

    public RecorderManager(FlashbackRecorderPlugin plugin, WorldStateCaptureService worldStateCaptureService, RecordingIndexStore indexStore, RecoveryService recoveryService) {
        this.plugin = plugin;
        this.worldStateCaptureService = worldStateCaptureService;
        this.indexStore = indexStore;
        this.recoveryService = recoveryService;
    }

    /**
     * The order matters. Recordings tick and checkpoint first, recorders reporting isStopping are
     * dropped next, and only then are limits checked, so limit handling sees only recorders that
     * are still running.
     */
    public void tickAll() {
        for (ActiveRecording recording : allRecordings()) {
            recording.tick();
            recording.checkpointIfDue();
        }
        pruneStoppedRecorders();
        enforceLifecycleLimits();
    }

    /**
     * Only packets sent to a player with an active recorder are recorded; packets to anyone else
     * are ignored. The phase is passed on unchanged.
     */
    public void handleOutgoingPacket(Player recipient, Object packetHandle, PacketPhase phase) {
        PlayerRecorder playerRecorder = playerRecorders.get(recipient.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.onPacket(recipient, packetHandle, phase);
        }
    }

    /**
     * This and the other record* methods below do nothing when the player has no active recorder.
     */
    public void recordArmSwing(Player player, EquipmentSlot hand) {
        PlayerRecorder playerRecorder = playerRecorders.get(player.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.recordArmSwing(hand);
        }
    }

    public void recordLethalDamage(Player player, LivingEntity source) {
        PlayerRecorder playerRecorder = playerRecorders.get(player.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.recordLethalDamage(source);
        }
    }

    public void recordBlockBreakProgress(Player player, Block block, float progress) {
        PlayerRecorder playerRecorder = playerRecorders.get(player.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.recordBlockBreakProgress(block, progress);
        }
    }

    public void recordBlockBreakAbort(Player player, Block block) {
        PlayerRecorder playerRecorder = playerRecorders.get(player.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.recordBlockBreakAbort(block);
        }
    }

    /**
     * Forwards null for the face and the position, so the recorder receives nulls rather than
     * defaults.
     */
    public void recordBlockHitParticles(Player player, Block block) {
        recordBlockHitParticles(player, block, null, null);
    }

    public void recordBlockHitParticles(Player player, Block block, BlockFace blockFace, Vector position) {
        PlayerRecorder playerRecorder = playerRecorders.get(player.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.recordBlockHitParticles(block, blockFace, position);
        }
    }

    public void recordBlockBreakEffect(Player player, Block block) {
        PlayerRecorder playerRecorder = playerRecorders.get(player.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.recordBlockBreakEffect(block);
        }
    }

    public void recordVisibleEntityDeath(Player player, LivingEntity target) {
        PlayerRecorder playerRecorder = playerRecorders.get(player.getUniqueId());
        if (playerRecorder != null) {
            playerRecorder.recordVisibleEntityDeath(target);
        }
    }

    /**
     * Remembers the player as an explicit target, so rejoin auto-resume and limit restarts treat
     * the player as explicitly chosen. Returns false if the player is already recording or if
     * creating the recorder fails.
     */
    public boolean startPlayerRecording(Player player) {
        return startPlayerRecording(player, true, false, PlayerStartCause.MANUAL_EXPLICIT);
    }

    /**
     * Not remembered as a target, so the explicit-rejoin path in handlePlayerJoin never resumes
     * it.
     */
    public boolean startAutomaticPlayerRecording(Player player) {
        return startPlayerRecording(player, false, false, PlayerStartCause.AUTOMATIC_PREDICATE);
    }

    /**
     * Marks the new recorder as auto-resumed. It does not re-remember the target; handlePlayerJoin
     * calls it only for players who are already explicit targets.
     */
    public boolean autoResumePlayerRecording(Player player) {
        return startPlayerRecording(player, false, true, PlayerStartCause.EXPLICIT_REJOIN);
    }

    /**
     * The flag is set before starting players, so joins during or after the loop see it as armed.
     * The return value counts only new starts. Example: with 5 players online, 2 of them already
     * recording, the result is 3 if all starts succeed. Calling this again logs nothing but still
     * starts any online player who is not recording.
     */
    public int armAllPlayersMode() {
        boolean alreadyArmed = playerTargetTracker.isAllPlayersModeArmed();
        playerTargetTracker.armAllPlayersMode();
        if (!alreadyArmed) {
            plugin.getLogger().info("All-players mode armed.");
        }
        int started = 0;
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (startPlayerRecording(onlinePlayer, false, false, PlayerStartCause.ALL_PLAYERS_ARMED)) {
                started++;
            }
        }
        return started;
    }

    /**
     * Only clears the flag. Recordings that are running continue. Returns whether the mode was
     * armed before the call.
     */
    public boolean disarmAllPlayersMode() {
        boolean wasArmed = playerTargetTracker.isAllPlayersModeArmed();
        playerTargetTracker.disarmAllPlayersMode();
        if (wasArmed) {
            plugin.getLogger().info("All-players mode disarmed.");
        }
        return wasArmed;
    }

    public boolean isAllPlayersModeArmed() {
        return playerTargetTracker.isAllPlayersModeArmed();
    }

    public boolean allPlayersModeAutoRecordNewJoinsEnabled() {
        return plugin.configService().config().allPlayersModeAutoRecordNewJoins();
    }

    /**
     * Rejoin auto-resume is active exactly when the mode is armed; it has no separate setting.
     */
    public boolean allPlayersModeRejoinAutoResumeActive() {
        return playerTargetTracker.isAllPlayersModeArmed();
    }

    public int activePlayerRecordingCount() {
        return playerRecorders.size();
    }

    public int activeChunkRecordingCount() {
        return chunkRecorders.size();
    }

    /**
     * The recorder is put in the map only after its constructor returns. If resolving the path or
     * constructing the recorder throws, the error is logged and false is returned: nothing is
     * stored and no target is remembered.
     */
    private boolean startPlayerRecording(Player player, boolean rememberExplicitTarget, boolean autoResumed, PlayerStartCause cause) {
        if (playerRecorders.containsKey(player.getUniqueId())) {
            return false;
        }
        try {
            FlashbackRecorderConfig config = plugin.configService().config();
            // Map.of throws on a null value, and that exception ends up in the catch block below.
            Path outputPath = PathPatternResolver.resolve(
                    config.outputRoot(),
                    config.playerRecordingPathPattern(),
                    Map.of("uuid", player.getUniqueId().toString(), "username", player.getName(), "world", player.getWorld().getName())
            );
            PlayerRecorder recorder = new PlayerRecorder(plugin, player, outputPath, worldStateCaptureService, indexStore, recoveryService, autoResumed);
            playerRecorders.put(player.getUniqueId(), recorder);
            // The target is remembered only after the recorder was stored successfully.
            if (rememberExplicitTarget) {
                playerTargetTracker.rememberExplicitTarget(player.getUniqueId());
            }
            // The cause only chooses the log line. Manual and automatic starts log only when debug
            // logging is on; the three rejoin and all-players causes always log.
            switch (cause) {
                case MANUAL_EXPLICIT, AUTOMATIC_PREDICATE -> {
                    if (plugin.debugLogging()) {
                        plugin.getLogger().info("Starting player recording for " + player.getName() + " (auto_resumed=" + (autoResumed ? "yes" : "no") + ", explicit_target=" + (rememberExplicitTarget ? "yes" : "no") + ")");
                    }
                }
                case EXPLICIT_REJOIN -> plugin.getLogger().info("Auto-resuming player recording for UUID " + player.getUniqueId() + " on rejoin");
                case ALL_PLAYERS_ARMED -> plugin.getLogger().info("Auto-starting player recording for " + player.getName() + " because all-players mode is armed");
                case ALL_PLAYERS_REJOIN -> plugin.getLogger().info("Auto-resuming player recording for UUID " + player.getUniqueId() + " on rejoin because all-players mode is armed");
            }
            return true;
        } catch (Exception exception) {
            plugin.getLogger().severe("Failed to start player recording: " + exception.getMessage());
            return false;
        }
    }

    /**
     * The target is cleared first, even when no recorder exists, so a later rejoin does not
     * auto-resume. Returns whether a recorder was actually removed.
     */
    public boolean stopPlayerRecording(UUID playerId, boolean save) {
        playerTargetTracker.clearTarget(playerId);
        return stopPlayerRecordingInternal(playerId, save);
    }

    /**
     * The two branches only log, except that in armed mode the player is also added as a reconnect
     * target so the next join resumes with ALL_PLAYERS_REJOIN. The recording is always saved. The
     * explicit target is kept because the internal stop is used, which lets handlePlayerJoin
     * resume it later.
     */
    public void handlePlayerDisconnect(Player player) {
        UUID playerId = player.getUniqueId();
        if (!playerRecorders.containsKey(playerId)) {
            return;
        }
        if (playerTargetTracker.isAllPlayersModeArmed()) {
            playerTargetTracker.rememberAllPlayersReconnectTarget(playerId);
            plugin.getLogger().info("Player recording for UUID " + playerId + " finalized on disconnect while all-players mode remains armed");
        } else if (plugin.configService().config().autoResumePlayerRecordingsOnRejoin() && playerTargetTracker.isExplicitTarget(playerId)) {
            plugin.getLogger().info("Player recording for UUID " + playerId + " finalized on disconnect");
        }
        stopPlayerRecordingInternal(playerId, true);
    }

    /**
     * Checks run in priority order: an all-players reconnect target, then an auto-recorded new
     * join, then an explicit-target resume. A reconnect target is cleared only when the start
     * succeeds. A failed start, or an armed mode that records neither case, falls through to the
     * explicit-target check.
     */
    public void handlePlayerJoin(Player player) {
        UUID playerId = player.getUniqueId();
        if (playerRecorders.containsKey(playerId)) {
            return;
        }
        if (playerTargetTracker.isAllPlayersModeArmed()) {
            if (playerTargetTracker.isAllPlayersReconnectTarget(playerId)) {
                if (startPlayerRecording(player, false, true, PlayerStartCause.ALL_PLAYERS_REJOIN)) {
                    playerTargetTracker.clearAllPlayersReconnectTarget(playerId);
                    return;
                }
            } else if (plugin.configService().config().allPlayersModeAutoRecordNewJoins()) {
                if (startPlayerRecording(player, false, false, PlayerStartCause.ALL_PLAYERS_ARMED)) {
                    return;
                }
            }
        }
        if (!plugin.configService().config().autoResumePlayerRecordingsOnRejoin()) {
            return;
        }
        if (playerTargetTracker.isExplicitTarget(playerId) && !playerRecorders.containsKey(playerId)) {
            autoResumePlayerRecording(player);
        }
    }

    /**
     * The recorder leaves the map before stop is called, so even a stop that throws leaves no
     * entry behind. Returns false when the player had no recorder.
     */
    private boolean stopPlayerRecordingInternal(UUID playerId, boolean save) {
        PlayerRecorder recorder = playerRecorders.remove(playerId);
        if (recorder == null) {
            return false;
        }
        recorder.stop(save);
        return true;
    }

    /**
     * Unlike player recordings, this uses no target tracking. The name alone prevents duplicates,
     * and the output path uses the tokens "name" and "world". A failure is logged and returns
     * false with nothing stored.
     */
    public boolean startChunkRecording(ChunkArea area, String name) {
        if (chunkRecorders.containsKey(name)) {
            return false;
        }
        try {
            FlashbackRecorderConfig config = plugin.configService().config();
            Path outputPath = PathPatternResolver.resolve(
                    config.outputRoot(),
                    config.chunkRecordingPathPattern(),
                    Map.of("name", name, "world", area.world().getName())
            );
            ChunkRecorder recorder = new ChunkRecorder(plugin, area, name, outputPath, worldStateCaptureService, indexStore, recoveryService);
            chunkRecorders.put(name, recorder);
            return true;
        } catch (Exception exception) {
            plugin.getLogger().severe("Failed to start chunk recording: " + exception.getMessage());
            return false;
        }
    }

    public boolean stopChunkRecording(String name, boolean save) {
        ChunkRecorder recorder = chunkRecorders.remove(name);
        if (recorder == null) {
            return false;
        }
        recorder.stop(save);
        return true;
    }

    /**
     * The tracker is reset before anything is stopped, so no later join resumes a recording. The
     * loops iterate over copies, and the maps are cleared only after every recorder's stop has
     * been called.
     */
    public void stopAll(boolean save) {
        disarmAllPlayersMode();
        playerTargetTracker.clearAll();
        for (PlayerRecorder recorder : new ArrayList<>(playerRecorders.values())) {
            recorder.stop(save);
        }
        for (ChunkRecorder recorder : new ArrayList<>(chunkRecorders.values())) {
            recorder.stop(save);
        }
        playerRecorders.clear();
        chunkRecorders.clear();
    }

    /**
     * The recordings are captured before stopAll, because stopAll empties the maps. All waits
     * share one deadline. Example: with a 10 s timeout, if the first wait takes 7 s, the second
     * gets about 3 s, and recordings after the deadline are not awaited. An interrupt restores the
     * flag and ends the waiting.
     */
    public void stopAllAndDrain(boolean save, Duration timeout) {
        List<ActiveRecording> recordings = new ArrayList<>(allRecordings());
        stopAll(save);
        long deadline = System.nanoTime() + timeout.toNanos();
        for (ActiveRecording recording : recordings) {
            long remainingNanos = deadline - System.nanoTime();
            if (remainingNanos <= 0L) {
                break;
            }
            try {
                recording.awaitTermination(Duration.ofNanos(remainingNanos));
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Players come first, then chunks, in the order they were inserted.
     */
    public List<RecordingStatus> statuses() {
        return allRecordings().stream().map(ActiveRecording::status).toList();
    }

    public List<IndexedRecording> indexedRecordings() {
        return indexStore.list();
    }

    public Optional<PlayerRecorder> playerRecorder(UUID uuid) {
        return Optional.ofNullable(playerRecorders.get(uuid));
    }

    public Optional<ChunkRecorder> chunkRecorder(String name) {
        return Optional.ofNullable(chunkRecorders.get(name));
    }

    /**
     * Returns a copy, so callers' changes never reach the map.
     */
    public List<String> activeChunkRecorderNames() {
        return new ArrayList<>(chunkRecorders.keySet());
    }

    /**
     * Builds a fresh list on each call, players first, so callers can iterate it while the maps
     * change.
     */
    public Collection<ActiveRecording> allRecordings() {
        List<ActiveRecording> recordings = new ArrayList<>();
        recordings.addAll(playerRecorders.values());
        recordings.addAll(chunkRecorders.values());
        return recordings;
    }

    /**
     * Drops recorders that report isStopping without calling stop on them.
     */
    private void pruneStoppedRecorders() {
        playerRecorders.entrySet().removeIf(entry -> entry.getValue().isStopping());
        chunkRecorders.entrySet().removeIf(entry -> entry.getValue().isStopping());
    }

    /**
     * A zero maxDuration or a non-positive maxFileSizeBytes turns that check off. Both comparisons
     * use >=, so with a 30 min limit a recording at exactly 30 min counts as exceeded. A recorder
     * that hits a limit is removed, stopped with save, and restarted only when the restart flag
     * for the limit actually hit is set. Example: if only the duration was exceeded and only
     * restartAfterMaxFileSize is true, there is no restart.
     */
    private void enforceLifecycleLimits() {
        FlashbackRecorderConfig config = plugin.configService().config();
        for (PlayerRecorder recorder : new ArrayList<>(playerRecorders.values())) {
            boolean durationExceeded = !config.maxDuration().isZero() && recorder.status().duration().compareTo(config.maxDuration()) >= 0;
            boolean sizeExceeded = config.maxFileSizeBytes() > 0L && recorder.estimatedTotalBytes() >= config.maxFileSizeBytes();
            if (!durationExceeded && !sizeExceeded) {
                continue;
            }
            // Removal before restart is what lets startPlayerRecording's duplicate check pass for
            // the new recorder.
            playerRecorders.remove(recorder.playerId().orElseThrow());
            recorder.stop(true);
            boolean restart = (durationExceeded && config.restartAfterMaxDuration()) || (sizeExceeded && config.restartAfterMaxFileSize());
            if (!restart) {
                continue;
            }
            UUID playerId = recorder.playerId().orElse(null);
            if (playerId == null) {
                continue;
            }
            // A restart needs the player online; otherwise the recording simply ends.
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                continue;
            }
            // The restart cause follows the tracker. Armed mode restarts as ALL_PLAYERS_ARMED, an
            // explicit target restarts as MANUAL_EXPLICIT (which re-remembers the target), and
            // anything else restarts as automatic.
            if (playerTargetTracker.isAllPlayersModeArmed()) {
                startPlayerRecording(player, false, false, PlayerStartCause.ALL_PLAYERS_ARMED);
            } else if (playerTargetTracker.isExplicitTarget(playerId)) {
                startPlayerRecording(player, true, false, PlayerStartCause.MANUAL_EXPLICIT);
            } else {
                startAutomaticPlayerRecording(player);
            }
        }
        for (ChunkRecorder recorder : new ArrayList<>(chunkRecorders.values())) {
            boolean durationExceeded = !config.maxDuration().isZero() && recorder.status().duration().compareTo(config.maxDuration()) >= 0;
            boolean sizeExceeded = config.maxFileSizeBytes() > 0L && recorder.estimatedTotalBytes() >= config.maxFileSizeBytes();
            if (!durationExceeded && !sizeExceeded) {
                continue;
            }
            chunkRecorders.remove(recorder.name());
            recorder.stop(true);
            boolean restart = (durationExceeded && config.restartAfterMaxDuration()) || (sizeExceeded && config.restartAfterMaxFileSize());
            if (restart) {
                // The restart reuses the stopped recorder's area and name.
                startChunkRecording(recorder.area(), recorder.name());
            }
        }
    }

    /**
     * Used only to choose the log message in startPlayerRecording; it is never passed to the
     * recorder.
     */
    private enum PlayerStartCause {
        MANUAL_EXPLICIT,
        AUTOMATIC_PREDICATE,
        EXPLICIT_REJOIN,
        ALL_PLAYERS_ARMED,
        ALL_PLAYERS_REJOIN
    }
}
