// Stand-in for Minecraft's ClientboundTransferPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundTransferPacket extends StandInPacket<ClientCommonPacketListener> {
}
