// Stand-in for Minecraft's ClientboundStoreCookiePacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundStoreCookiePacket extends StandInPacket<ClientCommonPacketListener> {
}
