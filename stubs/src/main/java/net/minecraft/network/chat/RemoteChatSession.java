// Stand-in for Minecraft's RemoteChatSession: a player's chat signing session.
package net.minecraft.network.chat;

import java.util.UUID;

public record RemoteChatSession(UUID sessionId) {
    public Data asData() {
        return new Data(sessionId);
    }

    public record Data(UUID sessionId) {
    }
}
