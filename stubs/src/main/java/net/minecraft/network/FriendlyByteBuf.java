// Stand-in for Minecraft's FriendlyByteBuf: a ByteBuf with the protocol's VarInt, string, UUID and vector writers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public FriendlyByteBuf writeUtf(String value) {
        // No length limit is checked here, unlike Minecraft, which throws on strings over its
        // maximum length.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public void writeVec3(Vec3 vec) {
        writeDouble(vec.x());
        writeDouble(vec.y());
        writeDouble(vec.z());
    }
}
