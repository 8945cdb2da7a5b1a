/*
 * Hooks outgoing server packets through ProtocolLib and forwards each raw packet, tagged PLAY or
 * CONFIGURATION, to the RecorderManager. start asks ProtocolLib's runtime registry for server
 * packet types and lets ProtocolLibRuntimeSupport choose the supported ones. It then registers a
 * MONITOR listener for PLAY, and one for CONFIGURATION when any such types exist. Each failure
 * path stores a not-initialized diagnostics value before throwing, so diagnostics() can explain
 * why capture is off. stop removes whichever listeners were registered; packets only flow after a
 * successful start.
 */
package dev.marc.flashbackrecorder.capture;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.injector.packet.PacketRegistry;

import dev.marc.flashbackrecorder.FlashbackRecorderPlugin;
import dev.marc.flashbackrecorder.recording.PacketPhase;
import dev.marc.flashbackrecorder.recording.RecorderManager;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ProtocolLibPacketTap implements PacketCaptureService {
    private final FlashbackRecorderPlugin plugin;
    private final RecorderManager recorderManager;
    private final ProtocolManager protocolManager;
    private PacketAdapter playListener;
    private PacketAdapter configurationListener;
    /**
     * This is replaced on every start outcome; the plugin reads it right after calling start.
     */
    private PacketCaptureDiagnostics diagnostics = PacketCaptureDiagnostics.notInitialized("unknown", "Packet capture not initialized");

    public ProtocolLibPacketTap(FlashbackRecorderPlugin plugin, RecorderManager recorderManager) {
        this.plugin = plugin;
        this.recorderManager = recorderManager;
        // The manager is fetched once here; start rejects it if it is null or closed.
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public void start() {
        Plugin protocolLib = Bukkit.getPluginManager().getPlugin("ProtocolLib");
        // The text "missing" is what diagnostics and logs report when ProtocolLib is absent.
        String protocolLibVersion = protocolLib != null ? protocolLib.getDescription().getVersion() : "missing";
        if (protocolLib == null) {
            diagnostics = PacketCaptureDiagnostics.notInitialized(protocolLibVersion, "ProtocolLib is not installed");
            throw new IllegalStateException("ProtocolLib is required but was not found. Install a ProtocolLib build compatible with Paper 1.21.11.");
        }
        if (protocolManager == null || protocolManager.isClosed()) {
            diagnostics = PacketCaptureDiagnostics.notInitialized(protocolLibVersion, "ProtocolLib did not expose an open ProtocolManager");
            throw new IllegalStateException("ProtocolLib did not expose a usable packet registry. Install a ProtocolLib build compatible with Paper 1.21.11.");
        }
        final Set<PacketType> runtimeServerPacketTypes;
        // Throwable is caught so that errors as well as exceptions from the registry call become
        // the same IllegalStateException, with the cause attached.
        try {
            runtimeServerPacketTypes = PacketRegistry.getServerPacketTypes();
        } catch (Throwable throwable) {
            diagnostics = PacketCaptureDiagnostics.notInitialized(protocolLibVersion, "Failed to query ProtocolLib runtime packet registry");
            throw new IllegalStateException("Failed to query ProtocolLib runtime packet registry. Install a ProtocolLib build compatible with Paper 1.21.11.", throwable);
        }
        ProtocolLibRegistrationPlan registrationPlan = ProtocolLibRuntimeSupport.buildRegistrationPlan(runtimeServerPacketTypes);
        // An empty PLAY list means nothing can be captured, so start fails; an empty CONFIGURATION
        // list only produces a warning further down.
        if (registrationPlan.playPacketTypes().isEmpty()) {
            diagnostics = PacketCaptureDiagnostics.notInitialized(protocolLibVersion, "No supported PLAY server packet types were available");
            throw new IllegalStateException("ProtocolLib reported zero supported PLAY server packet types. This ProtocolLib build is incompatible with the current server runtime.");
        }
        // MONITOR priority observes packets after other listeners have acted, and handle skips any
        // that those listeners cancelled.
        playListener = new PacketAdapter(plugin, ListenerPriority.MONITOR, registrationPlan.playPacketTypes()) {
            @Override
            public void onPacketSending(PacketEvent event) {
                handle(event, PacketPhase.PLAY);
            }
        };
        protocolManager.addPacketListener(playListener);
        int registeredConfigurationPacketTypes = registrationPlan.configurationPacketTypes().size();
        // With no configuration types the listener stays null, and stop relies on that to skip
        // removing it.
        if (!registrationPlan.configurationPacketTypes().isEmpty()) {
            configurationListener = new PacketAdapter(plugin, ListenerPriority.MONITOR, registrationPlan.configurationPacketTypes()) {
                @Override
                public void onPacketSending(PacketEvent event) {
                    handle(event, PacketPhase.CONFIGURATION);
                }
            };
            protocolManager.addPacketListener(configurationListener);
        } else {
            configurationListener = null;
        }
        // This is built only after the listeners are added, so initialized=true means capture is
        // live.
        diagnostics = new PacketCaptureDiagnostics(
            true,
            protocolLibVersion,
            registrationPlan.playPacketTypes().size(),
            registeredConfigurationPacketTypes,
            registrationPlan.unavailableCategories(),
            "Packet capture initialized"
        );
        plugin.getLogger().info("ProtocolLib " + protocolLibVersion + " detected.");
        plugin.getLogger().info("Packet tap registered " + registrationPlan.playPacketTypes().size() + " PLAY server packet types and " + registeredConfigurationPacketTypes + " CONFIGURATION server packet types.");
        if (registeredConfigurationPacketTypes == 0) {
            plugin.getLogger().warning("No CONFIGURATION server packet types were available from this ProtocolLib runtime. Live configuration-phase capture will be skipped.");
        }
        if (!registrationPlan.unavailableCategories().isEmpty()) {
            plugin.getLogger().warning("Packet capture categories unavailable on this runtime: " + String.join(", ", registrationPlan.unavailableCategories()));
        }
    }

    @Override
    public void stop() {
        // Each listener is removed once and then nulled, so calling stop again, before start, or
        // after a failed start does nothing.
        if (playListener != null) {
            protocolManager.removePacketListener(playListener);
            playListener = null;
        }
        if (configurationListener != null) {
            protocolManager.removePacketListener(configurationListener);
            configurationListener = null;
        }
    }

    @Override
    public PacketCaptureDiagnostics diagnostics() {
        return diagnostics;
    }

    private void handle(PacketEvent event, PacketPhase phase) {
        Player player = event.getPlayer();
        // Packets with no player, or cancelled by another listener, are not recorded; getHandle
        // passes the server's own packet object rather than ProtocolLib's wrapper.
        if (player == null || event.isCancelled()) {
            return;
        }
        recorderManager.handleOutgoingPacket(player, event.getPacket().getHandle(), phase);
    }
}
