// Stand-in for ProtocolLib's packet filter manager: hands each packet the stand-in server sends to the listeners of its type.
package com.comphenix.protocol.injector;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.injector.packet.PacketRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public final class PacketFilterManager implements ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    @Override
    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        listeners.clear();
    }

    @Override
    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
    }

    @Override
    public void removePacketListener(PacketAdapter listener) {
        listeners.remove(listener);
    }

    /**
     * A packet whose class the protocol does not list reaches no listener. A listener that throws
     * is logged and the others still run.
     */
    public void onServerPacket(Player receiver, Object packet, PacketType.Protocol protocol) {
        PacketType type = PacketRegistry.getPacketType(protocol, packet.getClass());
        if (closed || type == null) {
            return;
        }
        PacketEvent event = new PacketEvent(new PacketContainer(type, packet), receiver);
        for (PacketAdapter listener : listeners) {
            if (listener.getSendingTypes().contains(type)) {
                try {
                    listener.onPacketSending(event);
                } catch (RuntimeException exception) {
                    listener.getPlugin().getLogger().log(Level.SEVERE, "Packet listener failed on " + type.name(), exception);
                }
            }
        }
    }
}
