// Stand-in for Minecraft's ClientboundBlockUpdatePacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lacks Minecraft's getPos() and getBlockState() getters.
 */
public class ClientboundBlockUpdatePacket extends StandInPacket<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos;
        this.blockState = blockState;
    }
}
