// Stand-in for Minecraft's SignedMessageBody: the signed text of a player chat message.
package net.minecraft.network.chat;

import java.time.Instant;

public final class SignedMessageBody {
    private SignedMessageBody() {
    }

    public record Packed(String content, Instant timeStamp, long salt) {
    }
}
