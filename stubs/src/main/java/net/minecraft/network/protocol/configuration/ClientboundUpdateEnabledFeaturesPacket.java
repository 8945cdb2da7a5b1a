// Stand-in for Minecraft's ClientboundUpdateEnabledFeaturesPacket.
package net.minecraft.network.protocol.configuration;

import java.util.Set;

import net.minecraft.network.protocol.StandInPacket;
import net.minecraft.resources.Identifier;

/**
 * No features() accessor, unlike Minecraft's record.
 */
public class ClientboundUpdateEnabledFeaturesPacket extends StandInPacket<ClientConfigurationPacketListener> {
    private final Set<Identifier> features;

    public ClientboundUpdateEnabledFeaturesPacket(Set<Identifier> features) {
        this.features = Set.copyOf(features);
    }
}
