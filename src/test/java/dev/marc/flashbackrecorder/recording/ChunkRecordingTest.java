/*
 * Drives chunk-area recordings through the plugin's commands on an in-process server and checks
 * the resulting zip. Each test starts recording, advances ticks, stops by name, then reads
 * metadata.json and the action list of c0.flashback from the zip under chunks/<name>. The snapshot
 * chunk counts and the plugin chunk tickets show that the area held and recorded reaches one chunk
 * past the requested area on each side.
 */
package dev.marc.flashbackrecorder.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.marc.flashbackrecorder.TestServer;
import dev.marc.flashbackrecorder.flashback.FlashbackMeta;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkRecordingTest {
    @TempDir
    Path root;

    @Test
    void areaFromToIsRecordedUnderItsName() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // Corners may come in either order, since 1 1 to 0 0 names the same 2×2 area. A second
            // start under a taken name is refused, and so is an unknown world.
            assertTrue(server.run("paperflashback start chunks from 1 1 to 0 0 world_nether arena").contains("Started chunk recording arena."));
            assertTrue(server.run("paperflashback start chunks from 0 0 to 1 1 world_nether arena").contains("A chunk recording with that name is already running."));
            assertTrue(server.run("paperflashback start chunks from 0 0 to 1 1 nowhere other").contains("Unknown world."));
            server.tick(5);
            server.run("paperflashback stop chunks named arena");
            Path zip = server.awaitZips("chunks/arena", 1).getFirst();
            assertEquals("world_nether", FlashbackMeta.fromJson(new String(TestServer.entry(zip, "metadata.json"), StandardCharsets.UTF_8)).worldName());
            // 16 is a 4×4 square: chunks 0..1 on each axis, widened by one to -1..2.
            assertEquals(16, Collections.frequency(TestServer.actions(TestServer.entry(zip, "c0.flashback")), "snapshot level_chunk_cached"));
        }
    }

    @Test
    void areaAroundIsRecordedUnderItsDefaultName() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // Without a name, the recording is called chunks_<x>_<z>_r<radius>. Its 25 snapshot
            // chunks are 5×5: radius 1 around 2 -1, plus the one-chunk border.
            assertTrue(server.run("paperflashback start chunks around 2 -1 radius 1").contains("Started chunk recording chunks_2_-1_r1."));
            server.tick(5);
            server.run("paperflashback stop chunks named chunks_2_-1_r1");
            Path zip = server.awaitZips("chunks/chunks_2_-1_r1", 1).getFirst();
            assertEquals(25, Collections.frequency(TestServer.actions(TestServer.entry(zip, "c0.flashback")), "snapshot level_chunk_cached"));
        }
    }

    @Test
    void entitiesAndResyncsAreWrittenWhileTicketsHoldTheArea() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            World world = Bukkit.getWorld("world");
            // The zombie is in chunk 0 0 before recording begins, so it can only enter the replay
            // through the start snapshot.
            String zombie = PlayerRecordingTest.spawn(server, "zombie 3 64 3");
            server.run("paperflashback start chunks around 0 0 radius 0 world arena");
            // Radius 0 around 0 0 still tickets chunk -1 1 but not 2 0, so the held area is the
            // 3×3 square from -1 to 1.
            assertEquals(Set.of(server.plugin()), world.getPluginChunkTickets(-1, 1));
            assertEquals(Set.of(), world.getPluginChunkTickets(2, 0));
            server.tick(1);
            // The cow lands in chunk 1 1, inside that square, and the pig in chunk 2 2, outside
            // it. Moving the zombie to 6 64 6 keeps it in chunk 0 0.
            server.run("spawn cow 20 64 20", "spawn pig 40 64 40", "tp " + zombie + " 6 64 6");
            server.tick(1);
            // x 100 is chunk 6, so the zombie leaves the area.
            server.run("tp " + zombie + " 100 64 6");
            server.tick(98);
            server.run("paperflashback stop chunks named arena");
            // Stopping releases the tickets again.
            assertEquals(Set.of(), world.getPluginChunkTickets(-1, 1));
            Path zip = server.awaitZips("chunks/arena", 1).getFirst();
            List<String> actions = TestServer.actions(TestServer.entry(zip, "c0.flashback"));
            // the zombie, there before the start, and the cow are each spawned once
            assertEquals(2, actions.stream().filter(action -> action.endsWith("minecraft:add_entity")).count());
            // The first tick holds the cow's add_entity with its data and the zombie's move. The
            // next tick holds the zombie's removal. A result above 0 also means this run is not at
            // the very start of the list.
            assertTrue(Collections.indexOfSubList(actions, List.of("next_tick", "game_packet minecraft:add_entity", "game_packet minecraft:set_entity_data",
                    "move_entities", "next_tick", "game_packet minecraft:remove_entities", "next_tick")) > 0);
            // Only the unprefixed form is counted, which excludes the snapshot's entries: 9, as
            // many as the area has chunks.
            assertEquals(9, Collections.frequency(actions, "level_chunk_cached"));
            // The cache entry is a run of records, each prefixed by an int length. The loop counts
            // them by skipping each body.
            ByteBuffer cache = ByteBuffer.wrap(TestServer.entry(zip, "level_chunk_caches/0"));
            int entries = 0;
            for (; cache.hasRemaining(); entries++) {
                int length = cache.getInt();
                cache.position(cache.position() + length);
            }
            // One record per chunk of the 3×3 area, the same count as the post-snapshot chunk
            // actions above.
            assertEquals(9, entries);
        }
    }
}
