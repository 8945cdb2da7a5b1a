/*
 * Bootstraps the recorder plugin. It builds the config, recording index, recovery service,
 * world-state capture, recorder manager and ProtocolLib packet tap, then feeds them Bukkit
 * gameplay events and an update on every tick. reloadServices is where all of these services are
 * created, both at startup and on later reloads, and it swaps the fields only after the new config
 * and index have loaded. Each event handler forwards to whichever RecorderManager the field holds
 * at that moment, usually choosing which player the event is recorded against. Shutdown stops
 * packet capture before draining recordings, so a manager that is closing gets no more packets.
 */
package dev.marc.flashbackrecorder;

import dev.marc.flashbackrecorder.capture.PacketCaptureDiagnostics;
import dev.marc.flashbackrecorder.capture.PacketCaptureService;
import dev.marc.flashbackrecorder.capture.ProtocolLibPacketTap;
import dev.marc.flashbackrecorder.command.FlashrecCommand;
import dev.marc.flashbackrecorder.config.ConfigService;
import dev.marc.flashbackrecorder.config.Messages;
import dev.marc.flashbackrecorder.doctor.DoctorService;
import dev.marc.flashbackrecorder.recording.RecorderManager;
import dev.marc.flashbackrecorder.recording.RecordingIndexStore;
import dev.marc.flashbackrecorder.recording.RecoveryReport;
import dev.marc.flashbackrecorder.recording.RecoveryService;
import dev.marc.flashbackrecorder.service.PaperChunkSnapshotService;
import dev.marc.flashbackrecorder.service.PaperEntityTrackingService;
import dev.marc.flashbackrecorder.service.PaperWorldStateCaptureService;
import dev.marc.flashbackrecorder.service.WorldStateCaptureService;

import io.papermc.paper.event.block.BlockBreakProgressUpdateEvent;
import io.papermc.paper.event.player.PlayerArmSwingEvent;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

public final class FlashbackRecorderPlugin extends JavaPlugin implements Listener {
    private ConfigService configService;
    private Messages messages;
    private RecordingIndexStore recordingIndexStore;
    private RecoveryService recoveryService;
    private WorldStateCaptureService worldStateCaptureService;
    private RecorderManager recorderManager;
    private PacketCaptureService packetCaptureService;
    private DoctorService doctorService;
    /**
     * These fields start with placeholder values so their getters return non-null objects before
     * reloadServices succeeds, for example when enabling fails.
     */
    private PacketCaptureDiagnostics packetCaptureDiagnostics = PacketCaptureDiagnostics.notInitialized("missing", "Packet capture not initialized");
    private RecoveryReport lastRecoveryReport = RecoveryReport.skipped("Recovery not run yet");
    /**
     * This is reset from the config on every reload, so a value set through setDebugLogging only
     * lasts until the next reloadServices.
     */
    private boolean debugLogging;
    /**
     * This stays null until onEnable creates it after the first reload; reloadServices checks it
     * to decide whether to push new messages.
     */
    private FlashrecCommand flashrecCommand;

    @Override
    public void onEnable() {
        // Any failure while building or starting the services disables the plugin and returns
        // before events, the command and the tick task are registered, so none of them run without
        // a manager.
        try {
            reloadServices();
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Failed to enable Paper Flashback: " + exception.getMessage(), exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getServer().getPluginManager().registerEvents(this, this);
        // The command must be declared in plugin.yml; a missing entry fails enable with this
        // message.
        PluginCommand command = Objects.requireNonNull(getCommand("paperflashback"), "paperflashback command missing from plugin.yml");
        flashrecCommand = new FlashrecCommand(this, messages);
        command.setExecutor(flashrecCommand);
        command.setTabCompleter(flashrecCommand);
        // The lambda reads the recorderManager field on each run instead of capturing one
        // instance, so the new manager is ticked after a reload; it runs every tick, starting one
        // tick from now.
        Bukkit.getScheduler().runTaskTimer(this, () -> recorderManager.tickAll(), 1L, 1L);
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows a failed enable. Capture stops first so no
        // new packets reach recordings while they drain for up to 15 seconds.
        if (packetCaptureService != null) {
            packetCaptureService.stop();
        }
        if (recorderManager != null) {
            recorderManager.stopAllAndDrain(true, Duration.ofSeconds(15));
        }
    }

    public void reloadServices() throws IOException {
        // Everything up to the swap is built into locals, so if loading the config or the index
        // throws IOException the running services are left untouched.
        ConfigService newConfigService = new ConfigService(this);
        newConfigService.load();
        Messages newMessages = new Messages(newConfigService);
        RecordingIndexStore newIndexStore = new RecordingIndexStore(newConfigService.config().outputRoot());
        newIndexStore.load();
        RecoveryService newRecoveryService = new RecoveryService(this, newConfigService.config().outputRoot());
        WorldStateCaptureService newWorldStateCaptureService = new PaperWorldStateCaptureService(new PaperChunkSnapshotService(), new PaperEntityTrackingService());
        RecorderManager oldRecorderManager = recorderManager;

        // Capture is stopped before the old manager drains, so it receives no further packets
        // while its recordings are finalized.
        if (packetCaptureService != null) {
            packetCaptureService.stop();
        }
        if (oldRecorderManager != null) {
            oldRecorderManager.stopAllAndDrain(true, Duration.ofSeconds(15));
            // The drained recordings were indexed by the old store, after the new one was loaded.
            newIndexStore.load();
        }

        // From here the new services replace the old ones; if the packet tap's start throws below,
        // the exception reaches the caller with these fields already replaced.
        configService = newConfigService;
        messages = newMessages;
        debugLogging = configService.config().debugLogging();
        recordingIndexStore = newIndexStore;
        recoveryService = newRecoveryService;
        worldStateCaptureService = newWorldStateCaptureService;
        // The manager is built after the index store and recovery service it is given, and the tap
        // is built after the manager because it forwards packets into it.
        recorderManager = new RecorderManager(this, worldStateCaptureService, recordingIndexStore, recoveryService);
        doctorService = new DoctorService(this);
        packetCaptureService = new ProtocolLibPacketTap(this, recorderManager);
        packetCaptureService.start();
        // Diagnostics are read after start so they reflect the packet types actually registered,
        // which logStartupSummary then logs.
        packetCaptureDiagnostics = packetCaptureService.diagnostics();
        // Recovery runs only once the new manager and capture exist, and it uses the freshly
        // reloaded index.
        lastRecoveryReport = configService.config().recoverUnsavedRecordings()
                ? recoveryService.recoverPending(recordingIndexStore)
                : RecoveryReport.skipped("disabled by config");
        if (configService.config().recoverUnsavedRecordings()) {
            getLogger().info("Recovery ran: " + lastRecoveryReport.summary());
        } else {
            getLogger().info("Recovery skipped: " + lastRecoveryReport.summary());
        }
        // On the first call from onEnable the command does not exist yet; it receives messages
        // through its constructor instead.
        if (flashrecCommand != null) {
            flashrecCommand.reloadMessages(messages);
        }
        logStartupSummary();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        recorderManager.handlePlayerDisconnect(event.getPlayer());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Every join is passed to the manager; the automatic-recording check follows only when it
        // is enabled in the config.
        recorderManager.handlePlayerJoin(event.getPlayer());
        if (!configService.config().automaticPlayerRecordingEnabled()) {
            return;
        }
        // The predicate is either "permission:<node>" or "all" in any case. For example,
        // "permission:rec.auto" checks the node "rec.auto". The prefix match is case-sensitive,
        // and any other value starts nothing.
        String predicate = configService.config().automaticPlayerRecordingPredicate();
        if (predicate.startsWith("permission:")) {
            String permission = predicate.substring("permission:".length());
            if (event.getPlayer().hasPermission(permission)) {
                recorderManager.startAutomaticPlayerRecording(event.getPlayer());
            }
        } else if (predicate.equalsIgnoreCase("all")) {
            recorderManager.startAutomaticPlayerRecording(event.getPlayer());
        }
    }

    @EventHandler
    public void onPlayerArmSwing(PlayerArmSwingEvent event) {
        // The swing is recorded for either hand and any game mode; hit particles are only derived
        // for main-hand swings outside spectator mode.
        recorderManager.recordArmSwing(event.getPlayer(), event.getHand());
        if (event.getHand() != EquipmentSlot.HAND || event.getPlayer().getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        // This traces up to 5 blocks, ignoring fluids, to find which block, face and exact point
        // the swing struck.
        RayTraceResult rayTrace = event.getPlayer().rayTraceBlocks(5.0D, FluidCollisionMode.NEVER);
        if (rayTrace == null || rayTrace.getHitBlock() == null) {
            return;
        }
        recorderManager.recordBlockHitParticles(
            event.getPlayer(),
            rayTrace.getHitBlock(),
            rayTrace.getHitBlockFace(),
            rayTrace.getHitPosition()
        );
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreakProgress(BlockBreakProgressUpdateEvent event) {
        if (event.getEntity() instanceof Player player) {
            recorderManager.recordBlockBreakProgress(player, event.getBlock(), event.getProgress());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        // If the trace misses, or lands on a different block than the damaged one, the overload
        // without face and position is used, so trace data from another block is not attached to
        // this one.
        RayTraceResult rayTrace = event.getPlayer().rayTraceBlocks(5.0D, FluidCollisionMode.NEVER);
        if (rayTrace == null || rayTrace.getHitBlock() == null || !rayTrace.getHitBlock().getLocation().equals(event.getBlock().getLocation())) {
            recorderManager.recordBlockHitParticles(event.getPlayer(), event.getBlock());
            return;
        }
        recorderManager.recordBlockHitParticles(event.getPlayer(), event.getBlock(), rayTrace.getHitBlockFace(), rayTrace.getHitPosition());
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Only living entities can take lethal damage here; other entities are ignored.
        if (!(event.getEntity() instanceof LivingEntity livingEntity)) {
            return;
        }
        // Only lethal hits are recorded, meaning final damage at or above current health: 6.0
        // damage against 5.0 health is recorded, while 4.0 returns here.
        if (event.getFinalDamage() < livingEntity.getHealth()) {
            return;
        }
        // A dying player is passed as both the recording player and the victim; any other entity
        // is recorded only when Bukkit reports a player killer.
        if (livingEntity instanceof Player player) {
            recorderManager.recordLethalDamage(player, livingEntity);
            return;
        }
        Player killer = livingEntity.getKiller();
        if (killer != null) {
            recorderManager.recordLethalDamage(killer, livingEntity);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockDamageAbort(BlockDamageAbortEvent event) {
        recorderManager.recordBlockBreakAbort(event.getPlayer(), event.getBlock());
    }

    /**
     * ignoreCancelled skips cancelled breaks, so only breaks that go through produce a break
     * effect.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        recorderManager.recordBlockBreakEffect(event.getPlayer(), event.getBlock());
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // This uses the same routing as lethal damage: a dead player is passed as both recorder
        // and victim, otherwise the player killer if there is one.
        if (event.getEntity() instanceof Player player) {
            recorderManager.recordVisibleEntityDeath(player, event.getEntity());
            return;
        }
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            recorderManager.recordVisibleEntityDeath(killer, event.getEntity());
        }
    }

    public ConfigService configService() {
        return configService;
    }

    public RecorderManager recorderManager() {
        return recorderManager;
    }

    public DoctorService doctorService() {
        return doctorService;
    }

    public PacketCaptureDiagnostics packetCaptureDiagnostics() {
        return packetCaptureDiagnostics;
    }

    public RecoveryReport lastRecoveryReport() {
        return lastRecoveryReport;
    }

    public boolean debugLogging() {
        return debugLogging;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    /**
     * This reads packetCaptureDiagnostics and the config, so it must run after reloadServices has
     * assigned both.
     */
    private void logStartupSummary() {
        getLogger().info("Paper version: " + Bukkit.getName() + " " + Bukkit.getVersion() + " (Minecraft " + Bukkit.getMinecraftVersion() + ")");
        getLogger().info("Packet capture initialized: " + packetCaptureDiagnostics.initialized());
        getLogger().info("Registered packet types: PLAY=" + packetCaptureDiagnostics.registeredPlayPacketTypes() + ", CONFIGURATION=" + packetCaptureDiagnostics.registeredConfigurationPacketTypes());
        getLogger().info("Output root: " + configService.config().outputRoot().toAbsolutePath());
    }
}
