// Stand-in for ProtocolLib's ProtocolLibrary: the protocol manager of the enabled ProtocolLib stand-in.
package com.comphenix.protocol;

public final class ProtocolLibrary {
    static ProtocolManager protocolManager;

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return protocolManager;
    }
}
