// Stand-in for Minecraft's BlockState: a block id; every block but air is a full cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockState(Identifier block) {
    public boolean isAir() {
        return block.getPath().equals("air");
    }

    public VoxelShape getShape(Level level, BlockPos pos) {
        return new VoxelShape(isAir() ? null : new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
