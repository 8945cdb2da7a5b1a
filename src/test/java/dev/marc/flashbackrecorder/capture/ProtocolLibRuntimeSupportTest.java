/*
 * Tests the ProtocolLib capture setup. The first test checks that the registration plan filters
 * server packet types, splits them between PLAY and CONFIGURATION, orders them, and names the
 * recording categories the kept types leave uncovered. The second test checks that the packet tap
 * refuses to start when the registry holds no PLAY server types. To do that, it edits a static
 * ProtocolLib registry set and restores it afterwards.
 */
package dev.marc.flashbackrecorder.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.PacketType.Protocol;
import com.comphenix.protocol.PacketType.Sender;
import com.comphenix.protocol.injector.packet.PacketRegistry;

import dev.marc.flashbackrecorder.TestServer;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtocolLibRuntimeSupportTest {
    @TempDir
    Path root;

    @Test
    void planKeepsSortedServerTypesAndNamesMissingCategories() {
        PacketType spawn = play(3, "SPAWN_ENTITY", List.of());
        // The class name list starts with a null entry, so the plan must cope with null names
        // inside the list; the other entry is a sound packet class name.
        PacketType byClass = play(1, "B_THING", Arrays.asList(null, "a.ClientboundSoundPacket"));
        PacketType chunk = play(1, "A_CHUNK", List.of());
        // Both the name and the class name list are null here.
        PacketType unnamed = play(2, null, null);
        PacketType client = new PacketType(Protocol.PLAY, Sender.CLIENT, 0, "CHAT", List.of());
        PacketType unsupported = play(0, "CUSTOM_PAYLOAD", List.of());
        PacketType configuration = new PacketType(Protocol.CONFIGURATION, Sender.SERVER, 0, "RESOURCE_PACK_PUSH", List.of());
        // The input also holds a null element, a CLIENT sender type and a type the predicate
        // rejects, none of which may reach the PLAY list.
        ProtocolLibRegistrationPlan plan = ProtocolLibRuntimeSupport.buildRegistrationPlan(
                Arrays.asList(spawn, byClass, null, client, unnamed, unsupported, configuration, chunk), type -> type != unsupported);
        // PLAY types come out ordered by id, then by name: chunk and byClass share id 1 and sort
        // A_CHUNK before B_THING, then the unnamed id 2, then id 3.
        assertEquals(List.of(chunk, byClass, unnamed, spawn), plan.playPacketTypes());
        // The CONFIGURATION server type goes into its own list instead of the PLAY one.
        assertEquals(List.of(configuration), plan.configurationPacketTypes());
        // Categories not covered by the kept PLAY types are reported in this order.
        assertEquals(List.of("world state", "inventory and hotbar", "chat and scoreboard", "custom payloads"), plan.unavailableCategories());
    }

    private static PacketType play(int id, String name, List<String> classNames) {
        return new PacketType(Protocol.PLAY, Sender.SERVER, id, name, classNames);
    }

    @Test
    void tapRefusesToStartWithoutSupportedPlayTypes() throws Exception {
        // Reads ProtocolLib's static set of registered server packet types by reflection so the
        // test can empty it of PLAY types.
        Field field = PacketRegistry.class.getDeclaredField("SERVER_PACKET_TYPES");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<PacketType> registered = (Set<PacketType>) field.get(null);
        // Copy taken before the server starts, used to put the shared static set back afterwards.
        List<PacketType> saved = List.copyOf(registered);
        try (TestServer server = TestServer.start(root)) {
            // With every PLAY type gone, the tap has nothing to register.
            registered.removeIf(type -> type.getProtocol() == Protocol.PLAY);
            ProtocolLibPacketTap tap = new ProtocolLibPacketTap(server.plugin(), server.plugin().recorderManager());
            assertEquals("ProtocolLib reported zero supported PLAY server packet types. This ProtocolLib build is incompatible with the current server runtime.",
                    assertThrows(IllegalStateException.class, tap::start).getMessage());
            // The failed start also leaves diagnostics holding the ProtocolLib version string and
            // the reason.
            assertEquals(PacketCaptureDiagnostics.notInitialized("5.4.0-stand-in", "No supported PLAY server packet types were available"), tap.diagnostics());
        } finally {
            // Restored in finally because the set is static and shared with every later test in
            // the same JVM.
            registered.clear();
            registered.addAll(saved);
        }
    }
}
