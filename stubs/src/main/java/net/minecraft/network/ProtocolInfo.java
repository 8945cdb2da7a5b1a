// Stand-in for Minecraft's ProtocolInfo: the packet classes the stand-in server sends in one protocol, and its codec.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.StandInPacket;

public record ProtocolInfo<T extends PacketListener>(List<Class<?>> packetClasses, Function<ByteBuf, ? extends FriendlyByteBuf> decorator) {
    public StreamCodec<ByteBuf, Packet<? super T>> codec() {
        // Packets that are not StandInPackets fail this cast; Minecraft encodes each packet by its
        // registered codec.
        return (buffer, packet) -> ((StandInPacket<?>) packet).write(decorator.apply(buffer));
    }

    public record Unbound<T extends PacketListener, B extends FriendlyByteBuf>(List<Class<?>> packetClasses) {
        public ProtocolInfo<T> bind(Function<ByteBuf, B> decorator) {
            return new ProtocolInfo<>(packetClasses, decorator);
        }
    }
}
