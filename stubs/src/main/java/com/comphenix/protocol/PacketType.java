// Stand-in for ProtocolLib's PacketType: one packet class of one protocol, as the stand-in server registers it.
package com.comphenix.protocol;

import com.comphenix.protocol.injector.packet.PacketRegistry;

import java.util.List;

public record PacketType(Protocol protocol, Sender sender, int currentId, String name, List<String> classNames) {
    public Protocol getProtocol() {
        return protocol;
    }

    public boolean isServer() {
        return sender == Sender.SERVER;
    }

    public int getCurrentId() {
        return currentId;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public boolean isSupported() {
        return PacketRegistry.isSupported(this);
    }

    public enum Protocol {
        PLAY,
        CONFIGURATION
    }

    public enum Sender {
        CLIENT,
        SERVER
    }
}
