// Stand-in for ProtocolLib's PacketAdapter: a listener for the outgoing packets of the given types.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    private final Plugin plugin;
    private final Set<PacketType> sendingTypes = new LinkedHashSet<>();

    /**
     * The priority argument is dropped here, whereas ProtocolLib keeps it in the listener's
     * sending whitelist.
     */
    protected PacketAdapter(Plugin plugin, ListenerPriority priority, Iterable<? extends PacketType> types) {
        this.plugin = plugin;
        types.forEach(sendingTypes::add);
    }

    public void onPacketSending(PacketEvent event) {
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Set<PacketType> getSendingTypes() {
        return sendingTypes;
    }
}
