// Stand-in for Bukkit's Block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Declares only a few of Bukkit's Block methods.
 */
public interface Block {
    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();

    BlockData getBlockData();
}
