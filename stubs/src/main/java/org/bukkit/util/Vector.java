// Stand-in for Bukkit's Vector.
package org.bukkit.util;

public final class Vector implements Cloneable {
    /**
     * Fields are final here, while Bukkit's Vector is mutable.
     */
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }
}
