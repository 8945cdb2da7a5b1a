/*
 * Static helpers and mode labels for replaying a player's mining and death visuals. They map break
 * progress to a crack stage, place a hit particle on a block's shape face, and give the respawn
 * tick after a death hold.
 */
package dev.marc.flashbackrecorder.recording.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

final class PlayerReplayVisuals {
	static final int DEATH_ANIMATION_DELAY_TICKS = 20;
	static final String MINING_HIT_PARTICLE_MODE = "vanilla_like_shape_face";
	static final String PLAYER_DEATH_ANIMATION_MODE = "set_health_zero_then_delay_respawn";
	static final String PLAYER_FINAL_DEATH_PARTICLE_MODE = "replay_local_tickdeath_completion";

	private PlayerReplayVisuals() {
	}

	/**
	 * Example: 0.35 gives 3.5, cast to 3, minus 1 is stage 2; 1.0 gives 9; 0.05 gives -1, clamped
	 * to 0. Zero, negative values and NaN fail the check and return -1.
	 */
	static int destroyStageForProgress(float progress) {
		if (!(progress > 0.0F)) {
			return -1;
		}
		return Math.min(9, Math.max(0, (int) (progress * 10.0F) - 1));
	}

	static ParticlePoint vanillaLikeHitParticlePoint(
		BlockPos blockPos,
		AABB shapeBounds,
		Direction face,
		double randomX,
		double randomY,
		double randomZ
	) {
		int x = blockPos.getX();
		int y = blockPos.getY();
		int z = blockPos.getZ();
		// Each axis starts inside the shape, inset 0.1 from both sides and scaled by its random
		// factor. The switch then moves the hit face's axis to 0.1 outside that face.
		double particleX = x + randomX * (shapeBounds.maxX - shapeBounds.minX - 0.2F) + 0.1F + shapeBounds.minX;
		double particleY = y + randomY * (shapeBounds.maxY - shapeBounds.minY - 0.2F) + 0.1F + shapeBounds.minY;
		double particleZ = z + randomZ * (shapeBounds.maxZ - shapeBounds.minZ - 0.2F) + 0.1F + shapeBounds.minZ;

		switch (face) {
			case DOWN:
				particleY = y + shapeBounds.minY - 0.1F;
				break;
			case UP:
				// Example: a full cube at y=64 hit on UP puts the particle at y=65.1.
				particleY = y + shapeBounds.maxY + 0.1F;
				break;
			case NORTH:
				particleZ = z + shapeBounds.minZ - 0.1F;
				break;
			case SOUTH:
				particleZ = z + shapeBounds.maxZ + 0.1F;
				break;
			case WEST:
				particleX = x + shapeBounds.minX - 0.1F;
				break;
			case EAST:
				particleX = x + shapeBounds.maxX + 0.1F;
				break;
		}
		return new ParticlePoint(particleX, particleY, particleZ);
	}

	static int delayedPlayerRespawnTick(int deathHoldUntilTick) {
		// Respawn comes one tick after the death hold ends.
		return deathHoldUntilTick + 1;
	}

	record ParticlePoint(double x, double y, double z) {
	}
}
