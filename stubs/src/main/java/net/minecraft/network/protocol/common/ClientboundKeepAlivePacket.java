// Stand-in for Minecraft's ClientboundKeepAlivePacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.StandInPacket;

/**
 * No getId() accessor, unlike Minecraft's packet.
 */
public class ClientboundKeepAlivePacket extends StandInPacket<ClientCommonPacketListener> {
    private final long id;

    public ClientboundKeepAlivePacket(long id) {
        this.id = id;
    }
}
