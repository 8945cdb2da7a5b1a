package dev.marc.flashbackrecorder.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.marc.flashbackrecorder.TestServer;
import dev.marc.flashbackrecorder.recording.PacketPhase;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacketCaptureTest {
    private static final String UNSUPPORTED = "unsupported=clientbound/minecraft:keep_alive, clientbound/minecraft:player_position";

    @TempDir
    Path root;

    @Test
    void sentPacketsAreDecidedAndCounted() throws Exception {
        try (TestServer server = TestServer.start(root, "ignore_chat_packets: false")) {
            server.run("join Alex", "paperflashback start player Alex");
            server.tick(5);
            server.run("chat Alex hello", "give Alex 36 minecraft:diamond", "spawn zombie 3 64 3", "tp Alex 1 64 1");
            server.tick(300);
            List<String> status = server.run("paperflashback status");
            List<String> doctor = server.run("paperflashback doctor");
            server.run("paperflashback stop player Alex");
            Path zip = server.awaitZips("players", 1).getFirst();
            assertTrue(status.get(6).endsWith(" | HEALTHY | compat skipped=2, unwrapped=1, translated=2, failures=0, " + UNSUPPORTED + " | " + zip), status.get(6));
            assertEquals(List.of(" - Compatibility packets skipped: 2", " - Compatibility bundles unwrapped: 1", " - Compatibility packets translated: 2",
                    " - Compatibility failures: 0", " - Unsupported packet types encountered: " + UNSUPPORTED.substring(12)), doctor.subList(16, 21));
            List<String> actions = TestServer.actions(TestServer.entry(zip, "c0.flashback"));
            int chat = actions.indexOf("game_packet minecraft:system_chat");
            assertEquals(List.of("game_packet minecraft:system_chat", "game_packet minecraft:set_player_inventory", "game_packet minecraft:add_entity",
                    "game_packet minecraft:set_entity_data"), actions.subList(chat, chat + 4));
            assertFalse(actions.contains("game_packet minecraft:keep_alive") || actions.contains("game_packet minecraft:player_position"));
        }
    }

    @Test
    void ignoreSettingsDropTheirPacketGroups() throws Exception {
        List<String> groups = List.of("custom_payload", "sound", "sound_entity", "stop_sound", "light_update", "system_chat", "disguised_chat",
                "set_action_bar_text", "set_objective", "set_display_objective", "set_player_team", "tab_list");
        for (boolean ignore : new boolean[] {false, true}) {
            try (TestServer server = TestServer.start(root.resolve("ignore-" + ignore), Stream.of("custom_payloads", "sound_packets", "light_packets",
                    "chat_packets", "action_bar_packets", "scoreboard_packets").map(group -> "ignore_" + group + ": " + ignore).toArray(String[]::new))) {
                server.run("join Alex", "paperflashback start player Alex", "chat Alex hi");
                for (Packet<?> packet : List.<Packet<?>>of(new ClientboundCustomPayloadPacket(), new ClientboundSoundPacket(), new ClientboundSoundEntityPacket(),
                        new ClientboundStopSoundPacket(), new ClientboundLightUpdatePacket(), new ClientboundSystemChatPacket(Component.literal("x"), false),
                        new ClientboundDisguisedChatPacket(), new ClientboundSetActionBarTextPacket(), new ClientboundSetObjectivePacket(),
                        new ClientboundSetDisplayObjectivePacket(), new ClientboundSetPlayerTeamPacket(), new ClientboundTabListPacket(),
                        new ClientboundBundlePacket(List.of(new ClientboundSoundPacket())))) {
                    server.plugin().recorderManager().handleOutgoingPacket(server.server.getPlayerExact("Alex"), packet, PacketPhase.PLAY);
                }
                server.tick(1);
                server.run("paperflashback stop player Alex");
                List<String> written = TestServer.actions(TestServer.entry(server.awaitZips("players", 1).getFirst(), "c0.flashback")).stream()
                        .map(action -> action.replace("game_packet minecraft:", "")).filter(groups::contains).toList();
                assertEquals(ignore ? List.of() : Stream.of(List.of("system_chat"), groups, List.of("sound")).flatMap(List::stream).toList(), written);
            }
        }
    }
}
