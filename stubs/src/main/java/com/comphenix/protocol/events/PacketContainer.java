// Stand-in for ProtocolLib's PacketContainer: a packet and its type.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

public record PacketContainer(PacketType type, Object handle) {
    public Object getHandle() {
        return handle;
    }
}
