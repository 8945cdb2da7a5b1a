/*
 * Records one replay from packets. Callers feed in packets and ticks. Each packet is filtered and
 * passed through a compatibility decision, then turned into a write action on a bounded queue. One
 * dedicated worker thread runs those actions in order against the replay writer. Subclasses supply
 * the recipient filter, packet inspection, per-tick work and the index entry. initializeSnapshot
 * queues the snapshot between begin and end actions. stop sets a flag that blocks further queuing,
 * after which the worker drains the queue, then finalizes or checkpoints and clears the temp
 * directory where the outcome allows.
 */
package dev.marc.flashbackrecorder.recording;

import dev.marc.flashbackrecorder.FlashbackRecorderPlugin;
import dev.marc.flashbackrecorder.config.FlashbackRecorderConfig;
import dev.marc.flashbackrecorder.flashback.CompatibilityDecision;
import dev.marc.flashbackrecorder.flashback.EntityMovementFrame;
import dev.marc.flashbackrecorder.flashback.FlashbackChunkCheckpoint;
import dev.marc.flashbackrecorder.flashback.FlashbackPacketCompatibility;
import dev.marc.flashbackrecorder.flashback.FlashbackPacketSerializer;
import dev.marc.flashbackrecorder.flashback.FlashbackReplayWriter;
import dev.marc.flashbackrecorder.flashback.LocalPlayerState;
import dev.marc.flashbackrecorder.service.SnapshotBundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class AbstractActiveRecording implements ActiveRecording {
    /**
     * Caps the number of pending actions, not their bytes; when the queue is full, enqueue drops
     * the action and marks the recording DEGRADED_QUEUE_OVERFLOW instead of blocking the caller.
     */
    private static final int MAX_QUEUE_ITEMS = 4096;

    protected final FlashbackRecorderPlugin plugin;
    protected final FlashbackRecorderConfig config;
    protected final RecordingIndexStore indexStore;
    protected final RecoveryService recoveryService;
    protected final FlashbackPacketSerializer serializer;
    protected final FlashbackReplayWriter writer;
    protected final RecordingType type;
    protected final String name;
    protected final String worldName;
    protected final Path outputPath;
    protected final Path tempDirectory;
    protected final UUID recordingId;
    protected final long startedAtMillis;
    /**
     * Counts written, unwrapped, translated, skipped and failed packets; its snapshot feeds
     * status() and the log lines written when the worker ends.
     */
    protected final RecordingCompatibilityTracker compatibilityTracker = new RecordingCompatibilityTracker();

    /**
     * Shared between the threads that enqueue and the worker, which is the only consumer.
     */
    private final ArrayBlockingQueue<QueuedAction> queue = new ArrayBlockingQueue<>(MAX_QUEUE_ITEMS);
    /**
     * Sum of the estimates of actions queued but not yet taken by the worker: added in enqueue,
     * subtracted when polled, so it is a rough figure for status and size, not real output.
     */
    private final AtomicLong queuedBytes = new AtomicLong();
    private final Thread workerThread;
    private final FlashbackPacketCompatibility compatibility = new FlashbackPacketCompatibility();
    private volatile LocalPlayerBootstrapSummary bootstrapSummary;
    /**
     * Once true, enqueue, processPacket, tick and checkpointIfDue all return early, and the worker
     * finalizes as soon as the queue is empty.
     */
    private volatile boolean stopRequested = false;
    /**
     * Defaults to true and is only overwritten by stop just before stopRequested is set.
     */
    private volatile boolean saveRequested = true;
    private volatile RecordingDegradationState degradationState = RecordingDegradationState.HEALTHY;
    /**
     * Ticks since the last chunk close; tick resets it on a roll, and the worker reads it at
     * shutdown to close or checkpoint the last partial chunk.
     */
    private volatile int currentChunkTicks = 0;
    private volatile int tickCounter = 0;
    /**
     * Set by requestChunkRoll and consumed by the next tick, which closes the chunk even if the
     * writer would not roll yet.
     */
    private volatile boolean forceChunkRoll = false;

    protected AbstractActiveRecording(FlashbackRecorderPlugin plugin,
                                      RecordingType type,
                                      String name,
                                      String worldName,
                                      Path outputPath,
                                      RecordingIndexStore indexStore,
                                      RecoveryService recoveryService,
                                      FlashbackPacketSerializer serializer) throws IOException {
        this.plugin = plugin;
        this.config = plugin.configService().config();
        this.type = type;
        this.name = name;
        this.worldName = worldName;
        this.outputPath = outputPath;
        this.indexStore = indexStore;
        this.recoveryService = recoveryService;
        this.serializer = serializer;
        this.recordingId = UUID.randomUUID();
        this.startedAtMillis = System.currentTimeMillis();
        // The temp directory is named by the random recording id, so each recording gets its own;
        // the manifest is written before the worker starts, so the directory is already registered
        // for recovery.
        this.tempDirectory = recoveryService.inProgressRoot().resolve(recordingId.toString());
        this.writer = new FlashbackReplayWriter(
                tempDirectory,
                outputPath,
                config.compressionLevel(),
                recordingId,
                name,
                worldName,
                Bukkit.getMinecraftVersion(),
                SharedConstants.getCurrentVersion().dataVersion().version(),
                SharedConstants.getProtocolVersion()
        );
        recoveryService.writeManifest(new RecoveryManifest(
                recordingId.toString(),
                name,
                type,
                worldName,
                tempDirectory,
                outputPath,
                startedAtMillis
        ));
        // The worker is started last, after every final field is assigned; as a daemon thread it
        // does not keep the JVM alive on its own.
        this.workerThread = new Thread(this::runWorker, "PaperFlashback-" + recordingId);
        this.workerThread.setDaemon(true);
        this.workerThread.start();
    }

    protected final void initializeSnapshot(SnapshotBundle bundle) {
        SnapshotBootstrapPlan bootstrapPlan = SnapshotBootstrapPlan.from(bundle);
        this.bootstrapSummary = bootstrapPlan.bootstrapSummary();
        if (plugin.debugLogging()) {
            plugin.getLogger().info(
                    "Snapshot bootstrap prepared for " + name + ": " + bootstrapSummary.summary()
            );
        }
        // The numbers passed to enqueue here and below are byte estimates that only feed
        // queuedBytes.
        enqueue(1024, writer::beginSnapshot);
        // Snapshot packets go through with inspect false, so inspectPacket sees only live packets
        // from onPacket.
        for (var packet : bundle.configurationPackets()) {
            processPacket(packet, PacketPhase.CONFIGURATION, false);
        }
        boolean createLocalPlayerInserted = false;
        for (int i = 0; i < bundle.gamePackets().size(); i++) {
            var packet = bundle.gamePackets().get(i);
            processPacket(packet, PacketPhase.PLAY, false);
            // The create-local-player action is queued once, right after the game packet at
            // loginPacketIndex; with index 0 it follows the first game packet and precedes the
            // rest.
            if (!createLocalPlayerInserted && i == bootstrapPlan.loginPacketIndex()) {
                LocalPlayerState localPlayerState = bootstrapPlan.localPlayerState();
                enqueue(256, () -> writer.writeCustomCreateLocalPlayer(serializer.encodeCreateLocalPlayer(localPlayerState)));
                createLocalPlayerInserted = true;
                if (plugin.debugLogging()) {
                    plugin.getLogger().info(
                            "Wrote create-local-player action for " + name + " after "
                                    + compatibility.packetKey(packet)
                                    + " in dimension " + bootstrapSummary.dimensionKey()
                    );
                }
            }
        }
        // Without a match no create-local-player action exists, so the recording is marked
        // degraded and the exception reaches the caller.
        if (!createLocalPlayerInserted) {
            degradationState = RecordingDegradationState.DEGRADED_PACKET_SERIALIZATION;
            throw new IllegalStateException("Failed to insert create-local-player action because the snapshot bootstrap login packet was missing");
        }
        enqueue(64, writer::endSnapshot);
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final RecordingType type() {
        return type;
    }

    @Override
    public final void tick() {
        if (stopRequested) {
            return;
        }
        // Subclass work runs first, so anything it queues lands before this tick's marker.
        onTickMainThread();
        enqueue(16, writer::writeNextTick);
        currentChunkTicks++;
        tickCounter++;
        if (forceChunkRoll || writer.shouldRollChunk(currentChunkTicks)) {
            // The tick count is copied into a local because the lambda runs later on the worker;
            // with 5 ticks the action still closes a 5-tick chunk after the field is reset to 0.
            int duration = currentChunkTicks;
            enqueue(128, () -> writer.closeChunk(duration, false));
            currentChunkTicks = 0;
            forceChunkRoll = false;
        }
    }

    @Override
    public final void checkpointIfDue() {
        if (stopRequested) {
            return;
        }
        // With an interval of 100, checkpoints are queued when tickCounter is 0, 100, 200 and so
        // on; an interval of 0 or less disables them, which also avoids a modulo by zero.
        if (config.flushIntervalTicks() > 0 && tickCounter % config.flushIntervalTicks() == 0) {
            int duration = currentChunkTicks;
            enqueue(64, () -> writer.checkpointCurrentChunk(duration));
        }
    }

    @Override
    public final void stop(boolean save) {
        if (stopRequested) {
            return;
        }
        // beforeStop runs while stopRequested is still false, so it can still enqueue; enqueue
        // drops everything after the flag is set. saveRequested is set first, so the worker never
        // sees the flag with the default save.
        beforeStop();
        saveRequested = save;
        stopRequested = true;
    }

    @Override
    public final boolean awaitTermination(Duration timeout) throws InterruptedException {
        // A zero or negative timeout becomes join(0), which in Java waits until the thread ends.
        workerThread.join(Math.max(0L, timeout.toMillis()));
        return !workerThread.isAlive();
    }

    @Override
    public final boolean isStopping() {
        return stopRequested;
    }

    @Override
    public final void onPacket(Player recipient, Object packetHandle, PacketPhase phase) {
        // Live packets are dropped here if the handle is not a Packet, the recipient is rejected
        // or the config ignores the type; the rest are processed with inspection on.
        if (stopRequested || !acceptsRecipient(recipient) || !(packetHandle instanceof Packet<?> packet) || shouldIgnorePacket(packet)) {
            return;
        }
        processPacket(packet, phase, true);
    }

    @Override
    public final RecordingStatus status() {
        return new RecordingStatus(
                name,
                type,
                Duration.ofMillis(System.currentTimeMillis() - startedAtMillis),
                queuedBytes.get(),
                degradationState,
                outputPath,
                compatibilityTracker.snapshot()
        );
    }

    @Override
    public final Path outputPath() {
        return outputPath;
    }

    @Override
    public final RecordingDegradationState degradationState() {
        return degradationState;
    }

    @Override
    public final long estimatedTotalBytes() {
        // Bytes already written plus the estimate still queued.
        return writer.getWrittenBytes() + queuedBytes.get();
    }

    protected final void requestChunkRoll() {
        this.forceChunkRoll = true;
    }

    /**
     * Subclasses inject packets through these without inspection; they still pass the intercept
     * hook, filtering and the compatibility decision.
     */
    protected final void enqueueGamePacket(Packet<? super ClientGamePacketListener> packet) {
        processPacket(packet, PacketPhase.PLAY, false);
    }

    protected final void enqueueConfigurationPacket(Packet<? super ClientConfigurationPacketListener> packet) {
        processPacket(packet, PacketPhase.CONFIGURATION, false);
    }

    protected final void enqueueCreateLocalPlayer(LocalPlayerState state) {
        enqueue(256, () -> writer.writeCustomCreateLocalPlayer(serializer.encodeCreateLocalPlayer(state)));
    }

    protected final void enqueueMovementBatch(ResourceKey<Level> dimension, List<EntityMovementFrame> frames) {
        if (frames.isEmpty()) {
            return;
        }
        // Each frame is estimated at 64 bytes, so 10 frames count as 640; an empty list queues
        // nothing.
        enqueue(frames.size() * 64L, () -> writer.writeMoveEntities(dimension, frames));
    }

    protected final int recordingTick() {
        // Ticks counted since start, read through the volatile field from any thread.
        return tickCounter;
    }

    /**
     * Runs on the thread calling stop, before the stop flag is set, so actions it enqueues are
     * still accepted and run before finalization.
     */
    protected void beforeStop() {
    }

    protected abstract void onTickMainThread();

    /**
     * Decides whether a live packet sent to this player belongs to the recording.
     */
    protected abstract boolean acceptsRecipient(Player recipient);

    /**
     * Sees each live packet that interceptPacket did not consume, before the ignore filter runs.
     */
    protected abstract void inspectPacket(Packet<?> packet);

    /**
     * Returning true consumes the packet: it is neither inspected nor written.
     */
    protected boolean interceptPacket(Packet<?> packet, PacketPhase phase, boolean inspect) {
        return false;
    }

    /**
     * Called on the worker thread when a save finalizes, with partial false.
     */
    protected abstract IndexedRecording buildIndexEntry(boolean partial);

    /**
     * If present, logged after the compatibility summary when the worker ends.
     */
    protected Optional<String> additionalSummary() {
        return Optional.empty();
    }

    private void processPacket(Packet<?> packet, PacketPhase phase, boolean inspect) {
        if (stopRequested) {
            return;
        }
        if (interceptPacket(packet, phase, inspect)) {
            return;
        }
        if (inspect) {
            inspectPacket(packet);
        }
        // Bundles skip the ignore check so they can be unwrapped and each inner packet filtered on
        // its own.
        if (!(packet instanceof ClientboundBundlePacket) && shouldIgnorePacket(packet)) {
            return;
        }
        CompatibilityDecision decision = compatibility.decide(packet);
        switch (decision.disposition()) {
            // WRITE queues only the first packet of the decision.
            case WRITE -> enqueueSerializedPacket(decision.packets().getFirst(), phase);
            case UNWRAP -> {
                compatibilityTracker.recordBundleUnwrapped();
                for (var unwrappedPacket : decision.packets()) {
                    // Inner packets keep the caller's inspect flag, so the packets of a live
                    // bundle are inspected one by one.
                    processPacket(unwrappedPacket, phase, inspect);
                }
            }
            case TRANSLATE -> {
                boolean firstOccurrence = compatibilityTracker.recordTranslated(decision.packetKey(), decision.reason());
                if (plugin.debugLogging() && firstOccurrence) {
                    plugin.getLogger().info(
                            "Translated Flashback packet " + decision.packetKey()
                                    + " for recording " + name + " (" + decision.reason() + ")"
                    );
                }
                for (var translatedPacket : decision.packets()) {
                    if (shouldIgnorePacket(translatedPacket)) {
                        continue;
                    }
                    // Translated packets are processed without inspection because the original was
                    // already inspected.
                    processPacket(translatedPacket, phase, false);
                }
            }
            case SKIP -> {
                // Nothing is queued; the log line appears only the first time a packet key is
                // skipped.
                boolean firstOccurrence = compatibilityTracker.recordSkipped(decision.packetKey());
                if (firstOccurrence) {
                    plugin.getLogger().info(
                            "Skipping Flashback-incompatible packet " + decision.packetKey()
                                    + " for recording " + name + " (" + decision.reason() + ")"
                    );
                }
            }
            case FAIL_RECORDING -> {
                boolean firstOccurrence = compatibilityTracker.recordFailure(decision.packetKey());
                // The packet is not written and recording goes on, but the state stays degraded.
                degradationState = RecordingDegradationState.DEGRADED_PACKET_SERIALIZATION;
                if (firstOccurrence) {
                    plugin.getLogger().warning(
                            "Flashback compatibility failure for recording " + name
                                    + " on packet " + decision.packetKey() + " (" + decision.reason() + ")"
                    );
                }
            }
        }
    }

    private void runWorker() {
        FlashbackChunkCheckpoint checkpoint = null;
        boolean finalized = false;
        try {
            while (true) {
                // Finalization waits until the queue is empty, so every action accepted before the
                // stop flag still runs.
                if (stopRequested && queue.isEmpty()) {
                    if (saveRequested) {
                        // A final chunk is closed only if ticks passed since the last roll, so 0
                        // ticks writes no empty chunk.
                        if (currentChunkTicks > 0) {
                            checkpoint = writer.closeChunk(currentChunkTicks, false);
                        }
                        writer.finalizeZip(null);
                        finalized = true;
                        indexStore.add(buildIndexEntry(false));
                        plugin.getLogger().info(
                                "Recording finalized for " + name + " with compatibility summary: "
                                        + compatibilityTracker.snapshot().summary()
                        );
                        if (bootstrapSummary != null) {
                            plugin.getLogger().info(
                                    "Local player bootstrap for " + name + ": " + bootstrapSummary.summary()
                            );
                        }
                        additionalSummary().ifPresent(plugin.getLogger()::info);
                    } else {
                        // An unsaved stop checkpoints the current chunk instead; a non-null
                        // checkpoint keeps the temp directory for recovery.
                        checkpoint = writer.checkpointCurrentChunk(currentChunkTicks);
                        plugin.getLogger().info(
                                "Recording stopped without save for " + name
                                        + " with compatibility summary: " + compatibilityTracker.snapshot().summary()
                        );
                        if (bootstrapSummary != null) {
                            plugin.getLogger().info(
                                    "Local player bootstrap for " + name + ": " + bootstrapSummary.summary()
                            );
                        }
                        additionalSummary().ifPresent(plugin.getLogger()::info);
                    }
                    break;
                }
                // The 50 ms timeout lets the loop recheck the stop flag without busy waiting.
                QueuedAction action = queue.poll(50, TimeUnit.MILLISECONDS);
                if (action == null) {
                    continue;
                }
                // The estimate is subtracted before running, so a failing action still leaves
                // queuedBytes.
                queuedBytes.addAndGet(-action.estimatedBytes());
                try {
                    action.action().run();
                } catch (Throwable throwable) {
                    degradationState = RecordingDegradationState.DEGRADED_PACKET_SERIALIZATION;
                    plugin.getLogger().log(java.util.logging.Level.WARNING, "Recording action failed for " + name + ": " + throwable.getMessage(), throwable);
                }
            }
        } catch (InterruptedException interruptedException) {
            // The interrupt flag is restored, and the recording is marked as failed to finalize.
            Thread.currentThread().interrupt();
            degradationState = RecordingDegradationState.FINALIZATION_FAILED;
            plugin.getLogger().warning("Recording worker interrupted for " + name);
        } catch (Throwable throwable) {
            degradationState = RecordingDegradationState.FINALIZATION_FAILED;
            plugin.getLogger().severe("Failed finalizing recording " + name + ": " + throwable.getMessage());
        } finally {
            // An unsaved recording with a checkpoint, and a save that wrote no zip, keep their temp
            // directory for recovery.
            try {
                // A finalized save and an unsaved stop without a checkpoint both drop the manifest
                // and the temp directory; a failed IO cleanup is ignored.
                if (saveRequested && finalized) {
                    recoveryService.clearManifest(tempDirectory);
                    deleteRecursively(tempDirectory);
                } else if (!saveRequested && checkpoint == null) {
                    recoveryService.clearManifest(tempDirectory);
                    deleteRecursively(tempDirectory);
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void enqueue(long estimatedBytes, IoAction action) {
        if (stopRequested) {
            return;
        }
        QueuedAction queuedAction = new QueuedAction(estimatedBytes, action);
        // offer never blocks; a full queue drops this action instead.
        if (!queue.offer(queuedAction)) {
            degradationState = RecordingDegradationState.DEGRADED_QUEUE_OVERFLOW;
            return;
        }
        queuedBytes.addAndGet(estimatedBytes);
    }

    /**
     * Each config switch drops a family of packet types; a bundle matches none of them.
     */
    private boolean shouldIgnorePacket(Packet<?> packet) {
        if (config.ignoreCustomPayloads() && packet instanceof ClientboundCustomPayloadPacket) {
            return true;
        }
        if (config.ignoreSoundPackets() && (
                packet instanceof ClientboundSoundPacket
                        || packet instanceof ClientboundSoundEntityPacket
                        || packet instanceof ClientboundStopSoundPacket
        )) {
            return true;
        }
        if (config.ignoreLightPackets() && packet instanceof ClientboundLightUpdatePacket) {
            return true;
        }
        if (config.ignoreChatPackets() && (
                packet instanceof ClientboundSystemChatPacket
                        || packet instanceof ClientboundPlayerChatPacket
                        || packet instanceof ClientboundDisguisedChatPacket
        )) {
            return true;
        }
        if (config.ignoreActionBarPackets() && packet instanceof ClientboundSetActionBarTextPacket) {
            return true;
        }
        if (config.ignoreScoreboardPackets() && (
                packet instanceof ClientboundSetObjectivePacket
                        || packet instanceof ClientboundSetDisplayObjectivePacket
                        || packet instanceof ClientboundSetPlayerTeamPacket
                        || packet instanceof ClientboundTabListPacket
        )) {
            return true;
        }
        return false;
    }

    private void enqueueSerializedPacket(Packet<?> packet, PacketPhase phase) {
        // Checks the packet that is actually written, which can differ from the one the decision
        // was made for.
        if (shouldIgnorePacket(packet)) {
            return;
        }
        enqueue(estimatePacketBytes(packet), () -> {
            try {
                // The phase picks the encoder, and the unchecked casts rely on the phase matching
                // the packet's protocol.
                if (phase == PacketPhase.CONFIGURATION) {
                    @SuppressWarnings("unchecked")
                    var configurationPacket = (Packet<? super ClientConfigurationPacketListener>) packet;
                    writer.writeConfigurationPacket(serializer.encodeConfigurationPacket(configurationPacket));
                } else {
                    @SuppressWarnings("unchecked")
                    var gamePacket = (Packet<? super ClientGamePacketListener>) packet;
                    // Chunk packets go to the chunk cache, so a chunk sent again unchanged is
                    // written once.
                    if (packet instanceof ClientboundLevelChunkWithLightPacket) {
                        // Chunk packets go to the writer's chunk cache and other game packets are
                        // written directly; whether a repeated chunk is written once depends on
                        // the writer.
                        writer.writeCachedChunk(serializer.encodeGamePacket(gamePacket));
                    } else {
                        writer.writeGamePacket(serializer.encodeGamePacket(gamePacket));
                    }
                }
            } catch (Exception exception) {
                // The packet key is added to the message; the worker catches this, logs it and
                // degrades the recording.
                throw new IllegalStateException("Failed to serialize " + compatibility.packetKey(packet), exception);
            }
            // Counted only after the encode and the write both succeed.
            compatibilityTracker.recordWritten();
        });
    }

    private static long estimatePacketBytes(Packet<?> packet) {
        // A chunk with light is estimated at 128 KiB, and every other packet at 512 bytes.
        if (packet instanceof ClientboundLevelChunkWithLightPacket) {
            return 128 * 1024L;
        }
        return 512L;
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse order puts children before parents, so dir/a/b is deleted before dir/a and
            // dir.
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    /**
     * An action paired with the estimate that enqueue added to queuedBytes.
     */
    private record QueuedAction(long estimatedBytes, IoAction action) {
    }

    @FunctionalInterface
    private interface IoAction {
        void run() throws Exception;
    }
}
