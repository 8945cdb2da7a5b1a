// Stand-in for Bukkit's FluidCollisionMode; the stand-in worlds hold no fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
