// Stand-in for Minecraft's ClientboundHurtAnimationPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.entity.LivingEntity;

public class ClientboundHurtAnimationPacket extends StandInPacket<ClientGamePacketListener> {
    private final int id;
    private final float yaw;

    public ClientboundHurtAnimationPacket(LivingEntity entity) {
        this.id = entity.getId();
        // Minecraft passes entity.getHurtDir() here, not getYRot().
        this.yaw = entity.getYRot();
    }
}
