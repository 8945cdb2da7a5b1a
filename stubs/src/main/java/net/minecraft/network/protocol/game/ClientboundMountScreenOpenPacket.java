// Stand-in for Minecraft's ClientboundMountScreenOpenPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundMountScreenOpenPacket extends StandInPacket<ClientGamePacketListener> {
}
