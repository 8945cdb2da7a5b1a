// Stand-in for Minecraft's ClientboundSetActionBarTextPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundSetActionBarTextPacket extends StandInPacket<ClientGamePacketListener> {
}
