// Stand-in for Minecraft's ClientboundCookieRequestPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.cookie;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public class ClientboundCookieRequestPacket extends StandInPacket<ClientCommonPacketListener> {
}
