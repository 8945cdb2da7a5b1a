// Stand-in for Minecraft's GameProtocols: the play packets the stand-in server sends, bound to a registry access per use.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;

public final class GameProtocols {
    /**
     * Lists only the packet types this stub sends, with no codecs, where Minecraft's template
     * registers the full set of clientbound play packets with their stream codecs.
     */
    public static final ProtocolInfo.Unbound<ClientGamePacketListener, RegistryFriendlyByteBuf> CLIENTBOUND_TEMPLATE = new ProtocolInfo.Unbound<>(List.of(
            ClientboundLoginPacket.class,
            ClientboundPlayerInfoUpdatePacket.class,
            ClientboundLevelChunkWithLightPacket.class,
            ClientboundBundlePacket.class,
            ClientboundAddEntityPacket.class,
            ClientboundSetEntityDataPacket.class,
            ClientboundSetEquipmentPacket.class,
            ClientboundTeleportEntityPacket.class,
            ClientboundPlayerPositionPacket.class,
            ClientboundRespawnPacket.class,
            ClientboundRemoveEntitiesPacket.class,
            ClientboundHurtAnimationPacket.class,
            ClientboundEntityEventPacket.class,
            ClientboundSetHealthPacket.class,
            ClientboundAnimatePacket.class,
            ClientboundBlockDestructionPacket.class,
            ClientboundBlockUpdatePacket.class,
            ClientboundLevelEventPacket.class,
            ClientboundContainerSetSlotPacket.class,
            ClientboundPlayerChatPacket.class,
            ClientboundSystemChatPacket.class,
            ClientboundKeepAlivePacket.class
    ));

    private GameProtocols() {
    }
}
