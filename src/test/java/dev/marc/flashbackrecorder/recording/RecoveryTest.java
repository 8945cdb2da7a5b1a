/*
 * Covers startup recovery of recordings left in recordings/.in-progress, and the persisted
 * recording index. Two tests leave a recording unfinished, one by an unsaved stop and one by a zip
 * that can't be written. Each then starts a second server on the same root and checks the
 * recovered zip and the summary log line. Another builds temp directories by hand with
 * RecoveryService.writeManifest and FlashbackReplayWriter, giving one recovered, one skipped and
 * two failed cases next to a loose directory and a malformed manifest. The index test uses
 * RecordingIndexStore directly, with no server.
 */
package dev.marc.flashbackrecorder.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.marc.flashbackrecorder.TestServer;
import dev.marc.flashbackrecorder.flashback.FlashbackChunkInspector;
import dev.marc.flashbackrecorder.flashback.FlashbackMeta;
import dev.marc.flashbackrecorder.flashback.FlashbackReplayWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryTest {
    @TempDir
    Path root;

    @Test
    void unsavedRecordingIsRecoveredAtNextStart() throws Exception {
        Path partial;
        // Flushing every 10 ticks makes current.partial.flashback appear on disk while recording.
        try (TestServer server = TestServer.start(root, "flush_interval_ticks: 10")) {
            server.run("join Alex", "paperflashback start player Alex");
            server.tick(10);
            try (var dirs = Files.list(server.recordings().resolve(".in-progress"))) {
                partial = dirs.findFirst().orElseThrow().resolve("current.partial.flashback");
            }
            TestServer.await(() -> Files.exists(partial));
            server.tick(15);
            server.run("paperflashback stop player Alex save=false");
            TestServer.await(() -> !TestServer.matching(server.output(), "Recording stopped without save for Alex").isEmpty());
            // The partial holds all 10 + 15 = 25 ticks.
            assertEquals(25, FlashbackChunkInspector.countTicks(partial));
        }
        try (TestServer server = TestServer.start(root)) {
            assertTrue(server.output().contains("[INFO] [PaperFlashback] Recovery ran: recovered=1, skipped=0, failed=0"));
            Path zip = server.awaitZips("players", 1).getFirst();
            // The recovered zip takes the target name with -recovered-partial added, and stores
            // the partial as recovered-current.flashback.
            assertTrue(zip.getFileName().toString().endsWith("-recovered-partial.zip"));
            assertEquals(25, meta(zip).totalTicks());
            assertEquals(25, FlashbackChunkInspector.countTicks(TestServer.entry(zip, "recovered-current.flashback")));
            // Recovery deletes the temp directory once the zip is written.
            assertFalse(Files.exists(partial.getParent()));
            assertTrue(server.run("paperflashback list").contains(" - PLAYER Alex | " + zip + " | partial"));
        }
    }

    @Test
    void savedRecordingWhoseZipFailsIsRecoveredAtNextStart() throws Exception {
        // A plain file at chunks/arena takes the path of the folder the arena zip needs, so
        // finalizing fails after a saved stop.
        Path blocker = root.resolve("recordings/chunks/arena");
        Files.createDirectories(blocker.getParent());
        Files.writeString(blocker, "");
        try (TestServer server = TestServer.start(root)) {
            server.run("paperflashback start chunks around 0 0 radius 0 world arena");
            server.tick(5);
            server.run("paperflashback stop chunks named arena");
            TestServer.await(() -> !TestServer.matching(server.output(), "[SEVERE] [PaperFlashback] Failed finalizing recording arena").isEmpty());
        }
        // Once the file is removed, the next start's recovery can write the zip, and all 5 ticks
        // survive.
        Files.delete(blocker);
        try (TestServer server = TestServer.start(root)) {
            assertTrue(server.output().contains("[INFO] [PaperFlashback] Recovery ran: recovered=1, skipped=0, failed=0"));
            assertEquals(5, meta(server.awaitZips("chunks/arena", 1).getFirst()).totalTicks());
        }
    }

    @Test
    void startupRecoveryCountsRecoveredSkippedAndFailed() throws Exception {
        Path inProgress = root.resolve("recordings/.in-progress");
        Path merged = manifest("arena");
        // This writer's own zip path goes unused: the recovered zip follows the manifest's target.
        FlashbackReplayWriter writer = new FlashbackReplayWriter(merged, root.resolve("unused.zip"), 1, UUID.randomUUID(), "arena", "world", "", 0, 0);
        // The one cached chunk ends up as level_chunk_caches/0 in the recovered zip.
        writer.writeCachedChunk(new byte[] {7});
        writer.writeNextTick();
        writer.writeNextTick();
        // Ends c0 with a duration of 2 ticks.
        writer.closeChunk(2, false);
        // c2 and c1, holding 3 ticks and 1 tick, are written out of order, yet the expected order
        // c0, c1, c2 shows recovery sorts them by number.
        Files.write(merged.resolve("c2.flashback"), chunk(3));
        Files.write(merged.resolve("c1.flashback"), chunk(1));
        for (int tick = 0; tick < 4; tick++) {
            writer.writeNextTick();
        }
        // The 4 further ticks go to current.partial.flashback, giving durations 2, 1, 3, 4 and 10
        // ticks in all.
        writer.checkpointCurrentChunk(4);
        // A manifest with no chunk data counts as skipped, and its directory is left in place.
        Path empty = manifest("empty");
        // Three bytes can't be read as a chunk, so this directory fails.
        Files.write(manifest("corrupt").resolve("current.partial.flashback"), new byte[] {1, 2, 3});
        Path badMeta = manifest("badmeta");
        Files.write(badMeta.resolve("c0.flashback"), chunk(1));
        // A metadata.json holding a JSON array instead of an object makes this one fail too.
        Files.writeString(badMeta.resolve("metadata.json"), "[]");
        // A directory without recovery.json is not counted and is left untouched.
        Files.createDirectories(inProgress.resolve("loose"));
        Files.write(inProgress.resolve("loose/c0.flashback"), chunk(1));
        Files.createDirectories(inProgress.resolve("truncated"));
        // A manifest cut off mid-object logs a malformed-manifest warning but falls under none of
        // the three counts.
        Files.writeString(inProgress.resolve("truncated/recovery.json"), "{\"id\": \"x\", \"name\": ");

        try (TestServer server = TestServer.start(root)) {
            // recovered=1 is arena, skipped=1 is empty, and failed=2 is corrupt plus badmeta.
            assertTrue(server.output().contains("[INFO] [PaperFlashback] Recovery ran: recovered=1, skipped=1, failed=2"));
            assertTrue(server.output().contains("[WARNING] [PaperFlashback] Skipping unsalvageable recording temp directory " + empty));
            assertEquals(2, TestServer.matching(server.output(), "[WARNING] [PaperFlashback] Failed recovering ").size());
            assertEquals(1, TestServer.matching(server.output(), "[WARNING] [PaperFlashback] Skipping malformed recovery manifest ").size());
            // The target chunks/arena/arena.zip becomes arena-recovered-partial.zip.
            Path zip = server.recordings().resolve("chunks/arena/arena-recovered-partial.zip");
            assertEquals(List.of("metadata.json", "level_chunk_caches/0", "c0.flashback", "c1.flashback", "c2.flashback", "recovered-current.flashback"), TestServer.entries(zip));
            FlashbackMeta meta = meta(zip);
            assertEquals(List.of("c0.flashback", "c1.flashback", "c2.flashback", "recovered-current.flashback"), List.copyOf(meta.chunks().keySet()));
            assertEquals(List.of(2, 1, 3, 4), meta.chunks().values().stream().map(chunk -> chunk.duration()).toList());
            assertEquals(10, meta.totalTicks());
            assertFalse(Files.exists(merged));
            assertTrue(Files.exists(empty.resolve("recovery.json")));
            assertTrue(Files.exists(inProgress.resolve("loose/c0.flashback")));
            assertTrue(server.run("paperflashback list").contains(" - CHUNK arena | " + zip + " | partial"));
        }
    }

    @Test
    void indexIsNewestFirstAndPersisted() throws Exception {
        RecordingIndexStore store = new RecordingIndexStore(root);
        store.load();
        assertEquals(List.of(), store.list());
        IndexedRecording first = new IndexedRecording("a", RecordingType.PLAYER, "world", Path.of("a.zip"), 1L, 10L, false);
        IndexedRecording newest = new IndexedRecording("b", RecordingType.CHUNK, "world", Path.of("b.zip"), 2L, 30L, true);
        IndexedRecording sameTime = new IndexedRecording("c", RecordingType.PLAYER, "world", Path.of("c.zip"), 3L, 10L, false);
        store.add(first);
        store.add(newest);
        store.add(sameTime);
        // The list sorts by the sixth field, highest first: newest with 30 leads. Of the two with
        // 10, first stays ahead of sameTime.
        assertEquals(List.of(newest, first, sameTime), store.list());
        RecordingIndexStore loaded = new RecordingIndexStore(root);
        loaded.load();
        // A second store on the same root reads the same order back from disk.
        assertEquals(List.of(newest, first, sameTime), loaded.list());
    }

    private Path manifest(String name) throws IOException {
        Path recordings = root.resolve("recordings");
        String id = UUID.randomUUID().toString();
        Path directory = recordings.resolve(".in-progress").resolve(id);
        // Passes null as the first argument and relies on writeManifest to create recovery.json in
        // the directory. The target chunks/<name>/<name>.zip decides where a recovered zip goes.
        new RecoveryService(null, recordings).writeManifest(new RecoveryManifest(id, name, RecordingType.CHUNK, "world", directory, recordings.resolve("chunks/" + name + "/" + name + ".zip"), 1L));
        return directory;
    }

    private byte[] chunk(int ticks) throws IOException {
        // Each call gets its own temp directory under root, so the partial files don't collide.
        Path directory = Files.createTempDirectory(root, "chunk");
        FlashbackReplayWriter writer = new FlashbackReplayWriter(directory, directory.resolve("x.zip"), 1, UUID.randomUUID(), "", "", "", 0, 0);
        for (int tick = 0; tick < ticks; tick++) {
            writer.writeNextTick();
        }
        writer.checkpointCurrentChunk(ticks);
        // The checkpointed partial is a standalone chunk file with the given number of ticks,
        // which the test copies in as c1, c2 and the other chunk files.
        return Files.readAllBytes(directory.resolve("current.partial.flashback"));
    }

    private static FlashbackMeta meta(Path zip) throws IOException {
        return FlashbackMeta.fromJson(new String(TestServer.entry(zip, "metadata.json"), StandardCharsets.UTF_8));
    }
}
