// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket extends StandInPacket<ClientGamePacketListener> {
    private final int x;
    private final int z;
    /**
     * The blocks that differ from the flat world, copied in a fixed order.
     */
    private final Map<BlockPos, BlockState> changedBlocks = new LinkedHashMap<>();

    /**
     * Ignores lightEngine and both BitSets, which Minecraft uses for light data; keeps only
     * changed blocks, sorted by y, z, x.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChangedLightSectionFilter, BitSet blockChangedLightSectionFilter) {
        this.x = chunk.x;
        this.z = chunk.z;
        chunk.changedBlocks().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingInt(BlockPos::y).thenComparingInt(BlockPos::z).thenComparingInt(BlockPos::x)))
                .forEach(entry -> changedBlocks.put(entry.getKey(), entry.getValue()));
    }
}
