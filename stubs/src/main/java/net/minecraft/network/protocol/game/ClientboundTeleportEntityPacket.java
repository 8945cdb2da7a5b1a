// Stand-in for Minecraft's ClientboundTeleportEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's class, this stub exposes none of its fields.
 */
public class ClientboundTeleportEntityPacket extends StandInPacket<ClientGamePacketListener> {
    private final int id;
    private final Vec3 position;
    private final float yRot;
    private final float xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(int id, Vec3 position, float yRot, float xRot, boolean onGround) {
        this.id = id;
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }
}
