// Stand-in for Minecraft's ClientboundPlayerChatPacket.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.SignedMessageBody;
import net.minecraft.network.protocol.StandInPacket;

/**
 * Lacks the signature, filter mask, sender() and index() that Minecraft's record has.
 */
public class ClientboundPlayerChatPacket extends StandInPacket<ClientGamePacketListener> {
    private final UUID sender;
    private final int index;
    private final SignedMessageBody.Packed body;
    private final Component unsignedContent;
    private final ChatType.Bound chatType;

    public ClientboundPlayerChatPacket(UUID sender, int index, SignedMessageBody.Packed body, Component unsignedContent, ChatType.Bound chatType) {
        this.sender = sender;
        this.index = index;
        this.body = body;
        this.unsignedContent = unsignedContent;
        this.chatType = chatType;
    }

    public SignedMessageBody.Packed body() {
        return body;
    }

    public Component unsignedContent() {
        return unsignedContent;
    }

    public ChatType.Bound chatType() {
        return chatType;
    }
}
