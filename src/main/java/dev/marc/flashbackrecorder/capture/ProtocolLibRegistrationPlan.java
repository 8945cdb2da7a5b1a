/*
 * Immutable result of packet selection: the PLAY and CONFIGURATION types to listen to, plus the
 * names of categories with no supported packet; each list is copied on construction.
 */
package dev.marc.flashbackrecorder.capture;

import com.comphenix.protocol.PacketType;

import java.util.List;

public record ProtocolLibRegistrationPlan(
    List<PacketType> playPacketTypes,
    List<PacketType> configurationPacketTypes,
    List<String> unavailableCategories
) {
    public ProtocolLibRegistrationPlan {
        playPacketTypes = List.copyOf(playPacketTypes);
        configurationPacketTypes = List.copyOf(configurationPacketTypes);
        unavailableCategories = List.copyOf(unavailableCategories);
    }
}
