// Stand-in for Minecraft's ServerChunkCache: the chunks of one level, loaded on demand and kept.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkCache {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    /**
     * Null for a chunk that is not loaded when load is false.
     */
    public synchronized LevelChunk getChunk(int x, int z, boolean load) {
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null && load) {
            chunk = new LevelChunk(x, z);
            chunks.put(key, chunk);
        }
        return chunk;
    }
}
