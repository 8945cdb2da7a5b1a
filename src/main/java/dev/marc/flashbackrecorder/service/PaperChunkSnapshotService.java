/*
 * Builds a full chunk packet from the chunk's current contents and the level's light engine. It
 * passes null for both trailing light arguments.
 */
package dev.marc.flashbackrecorder.service;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PaperChunkSnapshotService implements ChunkSnapshotService {
	@Override
	public ClientboundLevelChunkWithLightPacket snapshotChunk(ServerLevel level, LevelChunk chunk) {
		return new ClientboundLevelChunkWithLightPacket(
			chunk,
			level.getLightEngine(),
			null,
			null
		);
	}
}
