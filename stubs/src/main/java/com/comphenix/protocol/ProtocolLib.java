// Stand-in for the ProtocolLib plugin: while enabled it provides the protocol manager.
package com.comphenix.protocol;

import com.comphenix.protocol.injector.PacketFilterManager;

public final class ProtocolLib extends org.bukkit.plugin.java.JavaPlugin {
    private final PacketFilterManager protocolManager = new PacketFilterManager();

    @Override
    public void onEnable() {
        ProtocolLibrary.protocolManager = protocolManager;
    }

    @Override
    public void onDisable() {
        protocolManager.close();
    }

    public PacketFilterManager protocolManager() {
        return protocolManager;
    }
}
