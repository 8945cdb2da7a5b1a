// Stand-in for Bukkit's Location.
package org.bukkit;

/**
 * Immutable here, unlike Bukkit's Location, whose coordinates have setters.
 */
public record Location(World world, double x, double y, double z, float yaw, float pitch) {
    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0.0F, 0.0F);
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
