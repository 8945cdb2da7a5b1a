// Stand-in for ProtocolLib's ListenerPriority: the plugin listens at MONITOR.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    MONITOR
}
