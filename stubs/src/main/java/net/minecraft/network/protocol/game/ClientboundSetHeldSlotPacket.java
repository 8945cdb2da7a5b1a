// Stand-in for Minecraft's ClientboundSetHeldSlotPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

/**
 * No slot accessor, unlike Minecraft's.
 */
public class ClientboundSetHeldSlotPacket extends StandInPacket<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetHeldSlotPacket(int slot) {
        this.slot = slot;
    }
}
