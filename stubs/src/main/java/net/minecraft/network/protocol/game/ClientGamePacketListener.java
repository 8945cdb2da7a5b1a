// Stand-in for Minecraft's ClientGamePacketListener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/**
 * Declares no handler methods, unlike Minecraft's interface.
 */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
