// Stand-in for Minecraft's ClientCommonPacketListener: packets a client handles in configuration and play.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
