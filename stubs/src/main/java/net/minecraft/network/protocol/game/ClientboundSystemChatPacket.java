// Stand-in for Minecraft's ClientboundSystemChatPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.StandInPacket;

public class ClientboundSystemChatPacket extends StandInPacket<ClientGamePacketListener> {
    private final Component content;
    private final boolean overlay;

    /**
     * No accessors, unlike Minecraft's record.
     */
    public ClientboundSystemChatPacket(Component content, boolean overlay) {
        this.content = content;
        this.overlay = overlay;
    }
}
