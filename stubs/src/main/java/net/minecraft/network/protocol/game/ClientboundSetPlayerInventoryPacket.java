// Stand-in for Minecraft's ClientboundSetPlayerInventoryPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetPlayerInventoryPacket extends StandInPacket<ClientGamePacketListener> {
    private final int slot;
    private final ItemStack contents;

    /**
     * No accessors, unlike Minecraft's record.
     */
    public ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) {
        this.slot = slot;
        this.contents = contents;
    }
}
