// Stand-in for Minecraft's ByteBufCodecs: the game profile codec writes the UUID and the name.
package net.minecraft.network.codec;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, GameProfile> GAME_PROFILE = (buffer, profile) -> {
        FriendlyByteBuf friendly = new FriendlyByteBuf(buffer);
        friendly.writeUUID(profile.id());
        friendly.writeUtf(profile.name());
    };

    private ByteBufCodecs() {
    }
}
