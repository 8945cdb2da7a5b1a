// Stand-in for Minecraft's Blocks: the two blocks of the stand-in's flat worlds, in id order.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final BlockState AIR = new BlockState(Identifier.withDefaultNamespace("air"));
    public static final BlockState STONE = new BlockState(Identifier.withDefaultNamespace("stone"));
    static final List<BlockState> STATES = List.of(AIR, STONE);

    private Blocks() {
    }
}
