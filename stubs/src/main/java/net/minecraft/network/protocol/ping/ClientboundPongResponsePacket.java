// Stand-in for Minecraft's ClientboundPongResponsePacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.ping;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ClientboundPongResponsePacket extends StandInPacket<ClientGamePacketListener> {
}
