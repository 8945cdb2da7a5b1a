// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.util.RayTraceResult;

public interface Player extends LivingEntity {
    boolean isOnline();

    GameMode getGameMode();

    /**
     * The first non-air block along the line of sight from the eyes, or null.
     */
    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    boolean isListed(Player other);
}
