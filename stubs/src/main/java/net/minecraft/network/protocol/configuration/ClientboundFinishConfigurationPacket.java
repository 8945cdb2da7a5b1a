// Stand-in for Minecraft's ClientboundFinishConfigurationPacket, which ends the configuration phase.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundFinishConfigurationPacket extends StandInPacket<ClientConfigurationPacketListener> {
}
