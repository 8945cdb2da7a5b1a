// Stand-in for Minecraft's ClientboundAnimatePacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.entity.Entity;

/**
 * No getId() or getAction(), unlike Minecraft's packet.
 */
public class ClientboundAnimatePacket extends StandInPacket<ClientGamePacketListener> {
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(Entity entity, int action) {
        this.id = entity.getId();
        this.action = action;
    }
}
