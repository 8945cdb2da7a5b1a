// Stand-in for Minecraft's LevelChunk: a 16x16 column of a flat world (stone below y 64) and the blocks changed in it.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunk {
    public final int x;
    public final int z;
    private final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();

    public LevelChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public BlockState getBlockState(BlockPos pos) {
        return changedBlocks.getOrDefault(pos, pos.getY() < 64 ? Blocks.STONE : Blocks.AIR);
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        changedBlocks.put(pos, state);
    }

    public Map<BlockPos, BlockState> changedBlocks() {
        return changedBlocks;
    }
}
