/*
 * Exercises single-player recordings end to end on an in-process server. Commands join players,
 * start and stop recordings and trigger actions, then the zipped replay's chunk files are decoded
 * into action names. Tests compare exact action sequences, usually found by indexOf on a
 * distinctive packet. They measure delays by counting next_tick markers between two positions.
 * recorded and spawn are also used by the other recording tests. stop joins every cN.flashback of
 * the zip in order, so sequences that span a chunk roll can still be searched.
 */
package dev.marc.flashbackrecorder.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.marc.flashbackrecorder.TestServer;
import dev.marc.flashbackrecorder.flashback.FlashbackChunkInspector;
import dev.marc.flashbackrecorder.flashback.FlashbackMeta;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerRecordingTest {
    /**
     * Prefix of each recorded game packet action, so P + "animate" names the minecraft:animate
     * packet.
     */
    private static final String P = "game_packet minecraft:";

    @TempDir
    Path root;

    @Test
    void savedPlayerRecordingIsZippedAndIndexed() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // run returns the output of all its commands as one list, so the third line is the
            // reply to the start command.
            assertEquals(List.of("Started recording Alex."), server.run("spawn cow 3 64 3", "join Alex", "paperflashback start player Alex").subList(2, 3));
            server.tick(30);
            server.run("paperflashback stop player Alex");
            Path zip = server.awaitZips("players", 1).getFirst();
            // The zip's folder is named after the player's UUID, not the player's name.
            String uuid = server.server.getPlayerExact("Alex").getUniqueId().toString();
            assertEquals(server.recordings().resolve("players").resolve(uuid), zip.getParent());
            assertTrue(TestServer.entries(zip).containsAll(List.of("metadata.json", "c0.flashback", "level_chunk_caches/0")));
            FlashbackMeta meta = FlashbackMeta.fromJson(new String(TestServer.entry(zip, "metadata.json"), StandardCharsets.UTF_8));
            // Advancing 30 ticks gives 30 next_tick markers, and metadata reports the same total.
            assertEquals(30, FlashbackChunkInspector.countTicks(TestServer.entry(zip, "c0.flashback")));
            assertEquals(30, meta.totalTicks());
            List<String> actions = TestServer.actions(TestServer.entry(zip, "c0.flashback"));
            // In the snapshot, the login packet is followed directly by create_local_player.
            assertEquals("snapshot create_local_player", actions.get(actions.indexOf("snapshot game_packet minecraft:login") + 1));
            assertTrue(actions.contains("snapshot game_packet minecraft:add_entity"));
            // index.json is written apart from the zip, so the test waits for it before list can
            // show the entry.
            TestServer.await(() -> Files.exists(server.recordings().resolve("index.json")));
            assertTrue(server.run("paperflashback list").contains(" - PLAYER Alex | " + zip));
        }
    }

    @Test
    void allPlayersModeRecordsEveryoneAndResumesRejoins() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex");
            // Arming starts recordings for players already online, here Alex alone. Arming again
            // starts none and reports the unchanged count.
            assertTrue(server.run("paperflashback start allplayers").contains("All-players mode armed. Started 1 recordings, 1 player recordings active."));
            assertTrue(server.run("paperflashback start allplayers").contains("All-players mode was already armed. Started 0 recordings, 1 player recordings active."));
            // Bea joins after arming and is recorded at once.
            server.run("join Bea");
            assertTrue(recorded(server, "PLAYER Bea"));
            server.tick(5);
            // Quitting ends Alex's recording and saves a zip in his UUID folder. Rejoining starts
            // a new recording.
            server.run("quit Alex");
            assertFalse(recorded(server, "PLAYER Alex"));
            server.awaitZips("players/" + uuid("Alex"), 1);
            server.run("join Alex");
            assertTrue(recorded(server, "PLAYER Alex"));
        }
    }

    @Test
    void automaticRecordingStartsOnJoinAndExplicitTargetsResume() throws Exception {
        // The extra strings are config lines. With automatic recording on and no predicate set,
        // only a player with the paperflashback.auto permission is recorded on join.
        try (TestServer server = TestServer.start(root, "automatic_player_recording_enabled: true")) {
            server.run("perm Alex paperflashback.auto", "join Alex", "join Bea");
            assertTrue(recorded(server, "PLAYER Alex"));
            assertFalse(recorded(server, "PLAYER Bea"));
            // Starting Bea explicitly makes her a target, so her rejoin resumes recording even
            // without the permission.
            server.run("paperflashback start player Bea");
            server.tick(5);
            server.run("quit Alex", "quit Bea");
            server.awaitZips("players/" + uuid("Alex"), 1);
            server.awaitZips("players/" + uuid("Bea"), 1);
            server.run("join Bea");
            assertTrue(recorded(server, "PLAYER Bea"));
        }
        // A separate root keeps this server's recordings apart from the first. Predicate all
        // records Cy with no permission at all.
        try (TestServer server = TestServer.start(root.resolve("all"), "automatic_player_recording_enabled: true", "automatic_player_recording_predicate: all")) {
            server.run("join Cy");
            assertTrue(recorded(server, "PLAYER Cy"));
        }
    }

    @Test
    void visualsGoIntoThePlayersRecording() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex", "paperflashback start player Alex");
            // spawn returns the new entity's id for use in later commands.
            String zombie = spawn(server, "zombie 3 64 3");
            server.tick(2);
            server.run("swing Alex", "dig Alex 1 63 1 0.5", "abort Alex 1 63 1", "break Alex 2 63 2",
                    "damage " + zombie + " 5 by Alex", "damage " + zombie + " 30 by Alex", "tp " + zombie + " 200 64 200");
            server.tick(25);
            List<String> actions = stop(server);
            int swing = actions.indexOf(P + "animate");
            // The twelve actions from the swing on must appear back to back in exactly this order,
            // ending with the entity_event at swing + 11.
            assertEquals(List.of(P + "animate", P + "level_particles", P + "block_destruction", P + "block_destruction", P + "level_event",
                    P + "block_update", P + "hurt_animation", P + "hurt_animation", P + "hurt_animation", P + "set_entity_data",
                    P + "entity_event", P + "entity_event"), actions.subList(swing, swing + 12));
            // Exactly 20 ticks pass between that last entity_event and the zombie's removal,
            // although the teleport away came in the same run as the killing blow.
            assertEquals(20, ticks(actions, swing + 11, actions.indexOf(P + "remove_entities")));
        }
    }

    @Test
    void ownDeathHoldsTheRespawnThenReintroducesThePlayer() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex", "paperflashback start player Alex");
            server.tick(2);
            server.run("damage Alex 30");
            server.tick(3);
            server.run("respawn Alex");
            server.tick(30);
            server.run("damage Alex 30");
            server.tick(25);
            server.run("respawn Alex");
            server.tick(2);
            List<String> actions = stop(server);
            // The first hurt_animation marks the death, and the five packets after it are checked
            // in order.
            int death = actions.indexOf(P + "hurt_animation");
            assertEquals(List.of(P + "hurt_animation", P + "set_health", P + "set_health", P + "set_entity_data", P + "entity_event", P + "entity_event"),
                    actions.subList(death, death + 6));
            int respawn = actions.indexOf(P + "respawn");
            // The respawn command came 3 ticks after the death, yet the respawn packet lands 21
            // ticks after it, so an early respawn is held back.
            assertEquals(21, ticks(actions, death, respawn));
            // After the respawn, the player is introduced again by player_info_update and
            // add_entity.
            assertEquals(List.of(P + "respawn", P + "player_info_update", P + "add_entity"), actions.subList(respawn, respawn + 3));
            int secondDeath = actions.lastIndexOf(P + "hurt_animation");
            // The second respawn command comes 25 ticks after the death and gets no extra delay:
            // 25 ticks.
            assertEquals(25, ticks(actions, secondDeath, actions.lastIndexOf(P + "respawn")));
        }
    }

    @Test
    void perTickStateIsWrittenAndAWorldChangeRollsTheChunk() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex", "paperflashback start player Alex");
            String pig = spawn(server, "pig 3 64 3");
            server.tick(2);
            server.run("tp " + pig + " 4 64 3", "give Alex 36 minecraft:diamond_sword", "give Alex 45 minecraft:shield", "damage Alex 5");
            // The tick after these changes must hold health, both inventory slots, equipment,
            // entity data and the pig's move, in that order.
            server.tick(1);
            // Changing world closes c0 and opens c1, as the c1.flashback entry checked below
            // shows.
            server.run("tp Alex 0 64 0 world_nether");
            server.tick(2);
            server.run("damage Alex 14");
            server.tick(1);
            server.run("paperflashback stop player Alex");
            Path zip = server.awaitZips("players", 1).getFirst();
            assertTrue(TestServer.entries(zip).contains("c1.flashback"));
            List<String> c0 = TestServer.actions(TestServer.entry(zip, "c0.flashback"));
            assertTrue(Collections.indexOfSubList(c0, List.of(P + "set_health", P + "set_player_inventory", P + "set_player_inventory",
                    P + "set_equipment", P + "set_entity_data", "move_entities", "next_tick")) > 0);
            // Before c0 closes, the player is resent: info, entity, held slot, ten inventory
            // packets, equipment, entity data and a final next_tick. That is 3 + 10 + 3 = 16
            // actions, which must be the very end of c0.
            List<String> resync = new ArrayList<>(List.of(P + "player_info_update", P + "add_entity", P + "set_held_slot"));
            resync.addAll(Collections.nCopies(10, P + "set_player_inventory"));
            resync.addAll(List.of(P + "set_equipment", P + "set_entity_data", "next_tick"));
            assertEquals(resync, c0.subList(c0.size() - 16, c0.size()));
            // health back at its default of 1 still sends the entity data
            List<String> c1 = TestServer.actions(TestServer.entry(zip, "c1.flashback"));
            assertEquals(List.of(P + "set_health", P + "set_entity_data", "next_tick"), c1.subList(c1.size() - 3, c1.size()));
        }
    }

    static boolean recorded(TestServer server, String name) {
        // A recording counts as running when a status line contains " - <name> |", for example " -
        // PLAYER Alex |".
        return !TestServer.matching(server.run("paperflashback status"), " - " + name + " |").isEmpty();
    }

    static String uuid(String name) {
        // Builds a name-based UUID from "OfflinePlayer:" plus the name, matching the
        // players/<uuid> folder the zips are saved in.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String spawn(TestServer server, String what) {
        // Keeps the text after the last space of the first "Spawned" line, which is the id later
        // commands take.
        return TestServer.matching(server.run("spawn " + what), "Spawned").getFirst().replaceAll(".* ", "");
    }

    static int ticks(List<String> actions, int from, int to) {
        // Counts next_tick markers in the half-open range from..to, that is, the ticks elapsed
        // between two actions.
        return Collections.frequency(actions.subList(from, to), "next_tick");
    }

    /**
     * Assumes Alex's zip will be the only one under players.
     */
    private static List<String> stop(TestServer server) throws Exception {
        server.run("paperflashback stop player Alex");
        Path zip = server.awaitZips("players", 1).getFirst();
        List<String> actions = new ArrayList<>();
        // Reads c0, c1 and so on until entry returns null for the first missing index, so chunks
        // are appended in recording order.
        for (int chunk = 0; TestServer.entry(zip, "c" + chunk + ".flashback") != null; chunk++) {
            actions.addAll(TestServer.actions(TestServer.entry(zip, "c" + chunk + ".flashback")));
        }
        return actions;
    }
}
