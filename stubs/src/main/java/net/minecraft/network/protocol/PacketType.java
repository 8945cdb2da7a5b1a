// Stand-in for Minecraft's PacketType: the id of a packet.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

public record PacketType(Identifier id) {
}
