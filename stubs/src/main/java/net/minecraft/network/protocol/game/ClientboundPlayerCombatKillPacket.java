// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: the type alone, which the plugin checks for.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.StandInPacket;

public class ClientboundPlayerCombatKillPacket extends StandInPacket<ClientGamePacketListener> {
}
