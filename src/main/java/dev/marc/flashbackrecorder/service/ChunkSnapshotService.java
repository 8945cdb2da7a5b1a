/*
 * Turns one loaded chunk of a level into a full chunk-with-light packet for recording.
 */
package dev.marc.flashbackrecorder.service;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public interface ChunkSnapshotService {
	ClientboundLevelChunkWithLightPacket snapshotChunk(ServerLevel level, LevelChunk chunk);
}
