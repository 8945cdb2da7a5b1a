// Stand-in for Minecraft's ConfigurationProtocols: the configuration packets the stand-in server sends.
package net.minecraft.network.protocol.configuration;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;

public final class ConfigurationProtocols {
    /**
     * Lists only four configuration packets; Minecraft's clientbound configuration protocol has
     * many more.
     */
    public static final ProtocolInfo<ClientConfigurationPacketListener> CLIENTBOUND = new ProtocolInfo<>(List.of(
            ClientboundUpdateEnabledFeaturesPacket.class,
            ClientboundRegistryDataPacket.class,
            ClientboundUpdateTagsPacket.class,
            ClientboundFinishConfigurationPacket.class
    ), FriendlyByteBuf::new);

    private ConfigurationProtocols() {
    }
}
