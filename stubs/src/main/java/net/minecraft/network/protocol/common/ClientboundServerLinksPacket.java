// Stand-in for Minecraft's ClientboundServerLinksPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundServerLinksPacket extends StandInPacket<ClientCommonPacketListener> {
}
