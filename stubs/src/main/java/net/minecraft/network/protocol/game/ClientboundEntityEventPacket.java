// Stand-in for Minecraft's ClientboundEntityEventPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundEntityEventPacket extends StandInPacket<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.getId();
        this.eventId = eventId;
    }

    public byte getEventId() {
        return eventId;
    }

    public Entity getEntity(Level level) {
        return level.getEntity(entityId);
    }
}
