// Stand-in for Minecraft's ClientboundRespawnPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundRespawnPacket extends StandInPacket<ClientGamePacketListener> {
    private final CommonPlayerSpawnInfo commonPlayerSpawnInfo;
    private final byte dataToKeep;

    /**
     * No accessors, unlike Minecraft's record of these fields.
     */
    public ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo, byte dataToKeep) {
        this.commonPlayerSpawnInfo = commonPlayerSpawnInfo;
        this.dataToKeep = dataToKeep;
    }
}
