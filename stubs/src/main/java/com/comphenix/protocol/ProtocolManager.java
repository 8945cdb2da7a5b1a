// Stand-in for ProtocolLib's ProtocolManager.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;

public interface ProtocolManager {
    boolean isClosed();

    /**
     * ProtocolLib's own method takes any PacketListener, not only a PacketAdapter.
     */
    void addPacketListener(PacketAdapter listener);

    void removePacketListener(PacketAdapter listener);
}
