// Stand-in for ProtocolLib's PacketEvent: one packet on its way to one player.
package com.comphenix.protocol.events;

import org.bukkit.entity.Player;

public final class PacketEvent {
    private final PacketContainer packet;
    private final Player player;

    public PacketEvent(PacketContainer packet, Player player) {
        this.packet = packet;
        this.player = player;
    }

    public PacketContainer getPacket() {
        return packet;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Nothing on the stand-in server cancels a packet.
     */
    public boolean isCancelled() {
        return false;
    }
}
