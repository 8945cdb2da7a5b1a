// Stand-in for CraftBukkit's CraftBlock: a block position in a stand-in world.
package org.bukkit.craftbukkit.block;

import net.minecraft.core.BlockPos;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.data.CraftBlockData;

/**
 * Covers only position, world, location and block data, far fewer methods than CraftBukkit's
 * CraftBlock.
 */
public record CraftBlock(CraftWorld world, BlockPos pos) implements Block {
    @Override
    public int getX() {
        return pos.getX();
    }

    @Override
    public int getY() {
        return pos.getY();
    }

    @Override
    public int getZ() {
        return pos.getZ();
    }

    @Override
    public CraftWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public BlockData getBlockData() {
        return new CraftBlockData(world.getHandle().getBlockState(pos));
    }
}
