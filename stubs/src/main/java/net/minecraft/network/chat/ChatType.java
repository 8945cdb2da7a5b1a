// Stand-in for Minecraft's ChatType: a bound chat type decorates a message with its sender's name.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(Component name) {
        public Component decorate(Component content) {
            return Component.literal("<" + name.getString() + "> " + content.getString());
        }
    }
}
