// Stand-in for Minecraft's ClientboundUpdateTagsPacket.
package net.minecraft.network.protocol.common;

import java.util.Map;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;

/**
 * No getTags() accessor, unlike Minecraft's packet.
 */
public class ClientboundUpdateTagsPacket extends StandInPacket<ClientCommonPacketListener> {
    private final Map<ResourceKey<?>, TagNetworkSerialization.NetworkPayload> tags;

    public ClientboundUpdateTagsPacket(Map<ResourceKey<?>, TagNetworkSerialization.NetworkPayload> tags) {
        this.tags = Map.copyOf(tags);
    }
}
