/*
 * Immutable record of the local player's identity, position, rotation, velocity, profile and game
 * mode id.
 */
package dev.marc.flashbackrecorder.flashback;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record LocalPlayerState(
        UUID uuid,
        double x,
        double y,
        double z,
        float pitch,
        float yaw,
        float headYaw,
        Vec3 velocity,
        GameProfile profile,
        int gameModeId
) {
}
