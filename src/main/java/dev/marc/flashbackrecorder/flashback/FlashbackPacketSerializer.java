/*
 * Turns packets and local player state into raw byte arrays using Minecraft stream codecs.
 * Game-phase packets go through a codec bound to the registry access given at construction, and
 * configuration packets through the clientbound configuration codec. A third method writes a
 * hand-laid record describing the local player. Each call fills a fresh unpooled buffer, copies
 * out exactly the bytes written, and releases the buffer, so calls share only the immutable codecs
 * and registry access.
 */
package dev.marc.flashbackrecorder.flashback;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;

public final class FlashbackPacketSerializer {
    /**
     * Kept so every buffer this class creates can resolve registry-dependent values while
     * encoding.
     */
    private final RegistryAccess registryAccess;
    private final StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec;
    private final StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec;

    public FlashbackPacketSerializer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        // Binding the game protocol template with the registry decorator lets packets that
        // reference registry entries encode; the codec is built once and reused.
        this.gamePacketCodec = GameProtocols.CLIENTBOUND_TEMPLATE.bind(RegistryFriendlyByteBuf.decorator(registryAccess)).codec();
        this.configurationPacketCodec = ConfigurationProtocols.CLIENTBOUND.codec();
    }

    public byte[] encodeGamePacket(Packet<? super ClientGamePacketListener> packet) {
        // Starts empty at writer index 0, so after encoding the writer index equals the number of
        // bytes produced.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), this.registryAccess);
        try {
            this.gamePacketCodec.encode(buffer, packet);
            byte[] data = new byte[buffer.writerIndex()];
            // Absolute getBytes copies from index 0 without moving the reader index; the copy is
            // made because the buffer is released before returning.
            buffer.getBytes(0, data);
            return data;
        } finally {
            // Released in finally so the buffer is freed even when the codec throws partway
            // through.
            buffer.release();
        }
    }

    public byte[] encodeConfigurationPacket(Packet<? super ClientConfigurationPacketListener> packet) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), this.registryAccess);
        try {
            this.configurationPacketCodec.encode(buffer, packet);
            byte[] data = new byte[buffer.writerIndex()];
            buffer.getBytes(0, data);
            return data;
        } finally {
            buffer.release();
        }
    }

    /**
     * Field order is fixed and a reader must consume it the same way: UUID, x, y, z doubles,
     * pitch, yaw and head yaw floats, velocity, game profile, then game mode as a varint. The
     * fixed part before velocity is 16 + 3×8 + 3×4 = 52 bytes.
     */
    public byte[] encodeCreateLocalPlayer(LocalPlayerState state) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), this.registryAccess);
        try {
            buffer.writeUUID(state.uuid());
            buffer.writeDouble(state.x());
            buffer.writeDouble(state.y());
            buffer.writeDouble(state.z());
            buffer.writeFloat(state.pitch());
            buffer.writeFloat(state.yaw());
            buffer.writeFloat(state.headYaw());
            buffer.writeVec3(state.velocity());
            ByteBufCodecs.GAME_PROFILE.encode(buffer, state.profile());
            buffer.writeVarInt(state.gameModeId());
            byte[] data = new byte[buffer.writerIndex()];
            buffer.getBytes(0, data);
            return data;
        } finally {
            buffer.release();
        }
    }
}
