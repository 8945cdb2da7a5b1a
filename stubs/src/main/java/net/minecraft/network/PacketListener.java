// Stand-in for Minecraft's PacketListener: the side a packet is handled by.
package net.minecraft.network;

public interface PacketListener {
}
