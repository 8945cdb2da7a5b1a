/*
 * Chooses which ProtocolLib server packet types the packet tap listens to, and reports which
 * feature categories the running server offers no packets for. buildRegistrationPlan filters and
 * sorts the runtime types, splits them by protocol, then checks each category's predicate against
 * the whole supported set. The categories only feed diagnostics; they do not change which packets
 * are registered.
 */
package dev.marc.flashbackrecorder.capture;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.injector.packet.PacketRegistry;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public final class ProtocolLibRuntimeSupport {
    /**
     * Every category except configuration matches by an upper-case substring of the packet name or
     * class names. For example, a type named SET_ENTITY_DATA matches entity sync through both
     * "ENTITY" and "SET_ENTITY_DATA".
     */
    private static final List<PacketCategory> CATEGORIES = List.of(
        new PacketCategory("configuration bootstrap", packet -> packet.getProtocol() == PacketType.Protocol.CONFIGURATION),
        new PacketCategory("chunk data", packet -> containsAny(packet, "CHUNK", "BLOCK_UPDATE", "BLOCK_CHANGED_ACK", "SECTION_BLOCKS_UPDATE", "FORGET_LEVEL_CHUNK")),
        new PacketCategory("entity sync", packet -> containsAny(packet, "ENTITY", "SPAWN", "REMOVE_ENTITIES", "SET_EQUIPMENT", "SET_ENTITY_DATA", "TELEPORT")),
        new PacketCategory("world state", packet -> containsAny(packet, "RESPAWN", "GAME_EVENT", "SET_TIME", "LEVEL_EVENT", "WORLD_BORDER", "EXPLODE", "SET_DEFAULT_SPAWN_POSITION")),
        new PacketCategory("inventory and hotbar", packet -> containsAny(packet, "SET_HELD_SLOT", "SET_SLOT", "CONTAINER", "HORSE_SCREEN_OPEN", "SET_PLAYER_INVENTORY")),
        new PacketCategory("chat and scoreboard", packet -> containsAny(packet, "CHAT", "TAB_LIST", "SET_OBJECTIVE", "SET_DISPLAY_OBJECTIVE", "SET_PLAYER_TEAM")),
        new PacketCategory("sounds and particles", packet -> containsAny(packet, "SOUND", "PARTICLE")),
        new PacketCategory("custom payloads", packet -> containsAny(packet, "CUSTOM_PAYLOAD")),
        new PacketCategory("resource packs", packet -> containsAny(packet, "RESOURCE_PACK"))
    );

    private ProtocolLibRuntimeSupport() {
    }

    public static ProtocolLibRegistrationPlan buildRegistrationPlan(Collection<PacketType> runtimeServerPacketTypes) {
        // By default a type must be supported both by ProtocolLib's registry and by the type
        // itself.
        return buildRegistrationPlan(runtimeServerPacketTypes, packetType -> PacketRegistry.isSupported(packetType) && packetType.isSupported());
    }

    static ProtocolLibRegistrationPlan buildRegistrationPlan(
        Collection<PacketType> runtimeServerPacketTypes,
        Predicate<PacketType> supportPredicate
    ) {
        // Sorting by protocol name, then current id, then name gives a stable order, so
        // registration and logs come out the same for the same registry.
        List<PacketType> supportedServerPackets = runtimeServerPacketTypes.stream()
            .filter(Objects::nonNull)
            .filter(PacketType::isServer)
            .filter(supportPredicate)
            .sorted(Comparator
                .comparing((PacketType packetType) -> packetType.getProtocol().name())
                .thenComparingInt(PacketType::getCurrentId)
                .thenComparing(ProtocolLibRuntimeSupport::safeName))
            .toList();
        // Types from any other protocol are dropped from both lists, yet they still count toward
        // the category checks below.
        List<PacketType> playPacketTypes = supportedServerPackets.stream()
            .filter(packetType -> packetType.getProtocol() == PacketType.Protocol.PLAY)
            .toList();
        List<PacketType> configurationPacketTypes = supportedServerPackets.stream()
            .filter(packetType -> packetType.getProtocol() == PacketType.Protocol.CONFIGURATION)
            .toList();
        // The result keeps the order of CATEGORIES; an empty input makes every category
        // unavailable.
        List<String> unavailableCategories = CATEGORIES.stream()
            .filter(category -> supportedServerPackets.stream().noneMatch(category.predicate()))
            .map(PacketCategory::name)
            .toList();
        return new ProtocolLibRegistrationPlan(playPacketTypes, configurationPacketTypes, unavailableCategories);
    }

    private static boolean containsAny(PacketType packetType, String... needles) {
        // The needles are upper-case, so names are upper-cased with Locale.ROOT to keep matching
        // independent of the server's default locale.
        String packetName = safeName(packetType).toUpperCase(Locale.ROOT);
        for (String needle : needles) {
            if (packetName.contains(needle)) {
                return true;
            }
        }
        // Class names are checked only when the name has no match; a null list or null entries are
        // skipped.
        List<String> classNames = packetType.getClassNames();
        if (classNames == null) {
            return false;
        }
        for (String className : classNames) {
            if (className == null) {
                continue;
            }
            String upperClassName = className.toUpperCase(Locale.ROOT);
            for (String needle : needles) {
                if (upperClassName.contains(needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null names become empty so that sorting and matching do not throw on them.
     */
    private static String safeName(PacketType packetType) {
        return packetType.name() == null ? "" : packetType.name();
    }

    private record PacketCategory(String name, Predicate<PacketType> predicate) {
    }
}
