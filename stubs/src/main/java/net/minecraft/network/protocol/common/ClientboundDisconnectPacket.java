// Stand-in for Minecraft's ClientboundDisconnectPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundDisconnectPacket extends StandInPacket<ClientCommonPacketListener> {
}
