// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundRemoveEntitiesPacket extends StandInPacket<ClientGamePacketListener> {
    private final int[] entityIds;

    /**
     * Lacks Minecraft's getEntityIds() accessor.
     */
    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }
}
