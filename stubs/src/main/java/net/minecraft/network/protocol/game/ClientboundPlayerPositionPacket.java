// Stand-in for Minecraft's ClientboundPlayerPositionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.phys.Vec3;

public class ClientboundPlayerPositionPacket extends StandInPacket<ClientGamePacketListener> {
    private final int id;
    private final Vec3 position;
    private final float yRot;
    private final float xRot;

    /**
     * Minecraft's packet also carries relative-movement flags, absent here.
     */
    public ClientboundPlayerPositionPacket(int id, Vec3 position, float yRot, float xRot) {
        this.id = id;
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
