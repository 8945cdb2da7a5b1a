// Stand-in for Minecraft's ClientboundSetEntityDataPacket.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.network.syncher.SynchedEntityData;

public class ClientboundSetEntityDataPacket extends StandInPacket<ClientGamePacketListener> {
    private final int id;
    private final List<SynchedEntityData.DataValue<?>> packedItems;

    /**
     * No id() or packedItems() accessors, unlike Minecraft's record.
     */
    public ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) {
        this.id = id;
        this.packedItems = List.copyOf(packedItems);
    }
}
