// Stand-in for Minecraft's ClientboundBlockDestructionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.StandInPacket;

/**
 * No getId(), getPos() or getProgress(), unlike Minecraft's packet.
 */
public class ClientboundBlockDestructionPacket extends StandInPacket<ClientGamePacketListener> {
    private final int id;
    private final BlockPos pos;
    private final int progress;

    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
        this.id = id;
        this.pos = pos;
        this.progress = progress;
    }
}
