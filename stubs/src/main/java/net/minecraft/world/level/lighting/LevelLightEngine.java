// Stand-in for Minecraft's LevelLightEngine; the stand-in worlds keep no light data.
package net.minecraft.world.level.lighting;

public final class LevelLightEngine {
}
