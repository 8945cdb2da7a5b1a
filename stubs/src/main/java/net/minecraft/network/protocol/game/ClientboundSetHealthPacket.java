// Stand-in for Minecraft's ClientboundSetHealthPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundSetHealthPacket extends StandInPacket<ClientGamePacketListener> {
    private final float health;
    private final int food;
    private final float saturation;

    /**
     * No getters, unlike Minecraft's getHealth(), getFood() and getSaturation().
     */
    public ClientboundSetHealthPacket(float health, int food, float saturation) {
        this.health = health;
        this.food = food;
        this.saturation = saturation;
    }
}
