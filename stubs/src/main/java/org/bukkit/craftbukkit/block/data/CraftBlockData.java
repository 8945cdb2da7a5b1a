// Stand-in for CraftBukkit's CraftBlockData: the Bukkit view of a block state.
package org.bukkit.craftbukkit.block.data;

import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.block.data.BlockData;

public record CraftBlockData(BlockState state) implements BlockData {
    public BlockState getState() {
        return state;
    }
}
