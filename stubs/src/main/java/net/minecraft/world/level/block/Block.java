// Stand-in for Minecraft's Block: the numeric id of a block state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public final class Block {
    private Block() {
    }

    public static int getId(BlockState state) {
        return Blocks.STATES.indexOf(state);
    }
}
