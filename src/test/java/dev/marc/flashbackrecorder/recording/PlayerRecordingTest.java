package dev.marc.flashbackrecorder.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.marc.flashbackrecorder.TestServer;
import dev.marc.flashbackrecorder.flashback.FlashbackChunkInspector;
import dev.marc.flashbackrecorder.flashback.FlashbackMeta;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerRecordingTest {
    @TempDir
    Path root;

    @Test
    void savedPlayerRecordingIsZippedAndIndexed() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            assertEquals(List.of("Started recording Alex."), server.run("join Alex", "paperflashback start player Alex").subList(1, 2));
            server.tick(30);
            server.run("paperflashback stop player Alex");
            Path zip = server.awaitZips("players", 1).getFirst();
            String uuid = server.server.getPlayerExact("Alex").getUniqueId().toString();
            assertEquals(server.recordings().resolve("players").resolve(uuid), zip.getParent());
            assertTrue(TestServer.entries(zip).containsAll(List.of("metadata.json", "c0.flashback", "level_chunk_caches/0")));
            FlashbackMeta meta = FlashbackMeta.fromJson(new String(TestServer.entry(zip, "metadata.json"), StandardCharsets.UTF_8));
            assertEquals(30, FlashbackChunkInspector.countTicks(TestServer.entry(zip, "c0.flashback")));
            assertEquals(30, meta.totalTicks());
            List<String> actions = TestServer.actions(TestServer.entry(zip, "c0.flashback"));
            assertEquals("snapshot create_local_player", actions.get(actions.indexOf("snapshot game_packet minecraft:login") + 1));
            TestServer.await(() -> Files.exists(server.recordings().resolve("index.json")));
            assertTrue(server.run("paperflashback list").contains(" - PLAYER Alex | " + zip));
        }
    }
}
