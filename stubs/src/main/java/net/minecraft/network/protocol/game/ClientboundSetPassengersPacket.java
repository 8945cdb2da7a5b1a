// Stand-in for Minecraft's ClientboundSetPassengersPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket extends StandInPacket<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    /**
     * Lacks Minecraft's getVehicle() and getPassengers() accessors.
     */
    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        this.passengers = vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray();
    }
}
