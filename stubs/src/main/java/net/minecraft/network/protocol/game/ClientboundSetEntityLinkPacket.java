// Stand-in for Minecraft's ClientboundSetEntityLinkPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.entity.Entity;

/**
 * Unlike Minecraft's class, this stub exposes neither id.
 */
public class ClientboundSetEntityLinkPacket extends StandInPacket<ClientGamePacketListener> {
    private final int sourceId;
    private final int destId;

    public ClientboundSetEntityLinkPacket(Entity source, Entity destination) {
        this.sourceId = source.getId();
        this.destId = destination != null ? destination.getId() : 0;
    }
}
