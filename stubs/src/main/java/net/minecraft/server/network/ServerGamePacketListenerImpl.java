// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection; sending hands the packet to the stand-in server.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public final class ServerGamePacketListenerImpl {
    private final Consumer<Packet<?>> sender;
    private int latency;

    public ServerGamePacketListenerImpl(Consumer<Packet<?>> sender) {
        this.sender = sender;
    }

    public void send(Packet<?> packet) {
        sender.accept(packet);
    }

    /**
     * Milliseconds; no client answers keep-alives here, so it stays at a new connection's 0.
     */
    public int latency() {
        return latency;
    }
}
