// Stand-in for Minecraft's ClientConfigurationPacketListener.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/**
 * Declares no handler methods, unlike Minecraft's interface.
 */
public interface ClientConfigurationPacketListener extends ClientCommonPacketListener {
}
