// Stand-in for Minecraft's CommonPlayerSpawnInfo: the dimension and game mode a client spawns into.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public record CommonPlayerSpawnInfo(ResourceKey<Level> dimension, GameType gameType, boolean isFlat, int seaLevel) {
}
