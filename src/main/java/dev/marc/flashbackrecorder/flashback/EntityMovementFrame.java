/*
 * Captures the position, rotation and on-ground state of one entity, identified by its numeric id.
 */
package dev.marc.flashbackrecorder.flashback;

public record EntityMovementFrame(
        int entityId,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        float headYaw,
        boolean onGround
) {
}
