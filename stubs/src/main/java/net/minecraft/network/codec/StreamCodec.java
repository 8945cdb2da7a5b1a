// Stand-in for Minecraft's StreamCodec (the encoding half).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamCodec<B, V> {
    void encode(B buffer, V value);
}
