/*
 * Immutable snapshot of the packet-capture setup: whether the listeners registered, the
 * ProtocolLib version, counts per phase and missing categories; notInitialized gives the
 * zero-count failure form.
 */
package dev.marc.flashbackrecorder.capture;

import java.util.List;

public record PacketCaptureDiagnostics(
    boolean initialized,
    String protocolLibVersion,
    int registeredPlayPacketTypes,
    int registeredConfigurationPacketTypes,
    List<String> unavailableCategories,
    String statusMessage
) {
    public PacketCaptureDiagnostics {
        unavailableCategories = List.copyOf(unavailableCategories);
    }

    public static PacketCaptureDiagnostics notInitialized(String protocolLibVersion, String statusMessage) {
        return new PacketCaptureDiagnostics(false, protocolLibVersion, 0, 0, List.of(), statusMessage);
    }
}
