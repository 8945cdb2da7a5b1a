// Stand-in for ProtocolLib's PacketRegistry: a server-side type for each packet class the stand-in server's protocols list.
package com.comphenix.protocol.injector.packet;

import com.comphenix.protocol.PacketType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.GameProtocols;

public final class PacketRegistry {
    private static final Set<PacketType> SERVER_PACKET_TYPES = new LinkedHashSet<>();

    static {
        addTypes(PacketType.Protocol.PLAY, GameProtocols.CLIENTBOUND_TEMPLATE.packetClasses());
        addTypes(PacketType.Protocol.CONFIGURATION, ConfigurationProtocols.CLIENTBOUND.packetClasses());
    }

    private PacketRegistry() {
    }

    public static Set<PacketType> getServerPacketTypes() {
        return Set.copyOf(SERVER_PACKET_TYPES);
    }

    public static boolean isSupported(PacketType type) {
        return SERVER_PACKET_TYPES.contains(type);
    }

    /**
     * The type of a packet class in a protocol, or null when the protocol does not carry it.
     */
    public static PacketType getPacketType(PacketType.Protocol protocol, Class<?> packetClass) {
        return SERVER_PACKET_TYPES.stream()
                .filter(type -> type.getProtocol() == protocol && type.getClassNames().contains(packetClass.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * ClientboundSetHeldSlotPacket is named SET_HELD_SLOT; ids count up in list order.
     */
    private static void addTypes(PacketType.Protocol protocol, List<Class<?>> packetClasses) {
        for (int id = 0; id < packetClasses.size(); id++) {
            Class<?> packetClass = packetClasses.get(id);
            String name = packetClass.getSimpleName().replaceFirst("^Clientbound", "").replaceFirst("Packet$", "")
                    .replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
            SERVER_PACKET_TYPES.add(new PacketType(protocol, PacketType.Sender.SERVER, id, name, List.of(packetClass.getName())));
        }
    }
}
