// Stand-in for Minecraft's ClientboundSoundEntityPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundSoundEntityPacket extends StandInPacket<ClientGamePacketListener> {
}
