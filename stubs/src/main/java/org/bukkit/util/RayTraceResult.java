// Stand-in for Bukkit's RayTraceResult.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public record RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
    public Vector getHitPosition() {
        // Returns the stored vector itself, where Bukkit returns a clone.
        return hitPosition;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }
}
