// Stand-in for Minecraft's ClientboundOpenScreenPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundOpenScreenPacket extends StandInPacket<ClientGamePacketListener> {
}
