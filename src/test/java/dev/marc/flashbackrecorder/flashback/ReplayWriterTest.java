/*
 * Exercises FlashbackReplayWriter's on-disk layout and the helpers that read it back. This covers
 * the snapshot and action stream of a partial chunk file, the shared chunk cache, and closing
 * chunks into numbered files with metadata.json and a rotated metadata.json.old. It also covers
 * packing everything into a zip. FlashbackChunkInspector.countTicks is fed corrupted chunk files
 * and must reject each with IOException. FlashbackMeta is checked for its JSON defaults and round
 * trip.
 */
package dev.marc.flashbackrecorder.flashback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.marc.flashbackrecorder.TestServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayWriterTest {
    @TempDir
    Path root;

    @Test
    void chunkLayoutCacheCheckpointCloseAndZip() throws Exception {
        Path dir = root.resolve("rec");
        FlashbackReplayWriter writer = new FlashbackReplayWriter(dir, root.resolve("out/r.zip"), 1, UUID.randomUUID(), "Alex", "world", "1.21", 1, 2);
        // Before anything is written there is no chunk to checkpoint or close.
        assertNull(writer.checkpointCurrentChunk(5));
        assertNull(writer.closeChunk(5, false));
        writer.beginSnapshot();
        // Snapshots cannot nest, and endSnapshot fails when no snapshot is open.
        assertThrows(IllegalStateException.class, writer::beginSnapshot);
        MinecraftByteArrayOutput login = new MinecraftByteArrayOutput();
        login.writeIdentifier("minecraft:login");
        writer.writeGamePacket(login.toByteArray());
        writer.writeCustomCreateLocalPlayer(new byte[3]);
        writer.endSnapshot();
        assertThrows(IllegalStateException.class, writer::endSnapshot);
        // An empty entity move list writes no action, as the action list below shows.
        writer.writeMoveEntities(Level.OVERWORLD, List.of());
        byte[] a = {1, 2, 3};
        // Cached chunks are deduplicated by content: a cloned equal array gets index 0 again, and
        // new content gets index 1.
        assertEquals(0, writer.writeCachedChunk(a));
        assertEquals(0, writer.writeCachedChunk(a.clone()));
        assertEquals(1, writer.writeCachedChunk(new byte[] {4}));
        writer.writeNextTick();
        writer.writeNextTick();
        // checkpointCurrentChunk(0) returns null, while an argument of 2 writes
        // current.partial.flashback with a duration of 2 and no forced snapshot playback.
        assertNull(writer.checkpointCurrentChunk(0));
        assertEquals(new FlashbackChunkCheckpoint("current.partial.flashback", 2, false), writer.checkpointCurrentChunk(2));

        byte[] partial = Files.readAllBytes(dir.resolve("current.partial.flashback"));
        ByteBuffer buffer = ByteBuffer.wrap(partial);
        // File layout: a magic int, the count of action types, then each action identifier as a
        // length-prefixed UTF-8 string in enum order.
        assertEquals(FlashbackReplayWriter.MAGIC, buffer.getInt());
        assertEquals(FlashbackActionType.values().length, buffer.get());
        for (FlashbackActionType type : FlashbackActionType.values()) {
            byte[] identifier = new byte[buffer.get()];
            buffer.get(identifier);
            assertEquals(type.identifier(), new String(identifier, StandardCharsets.UTF_8));
        }
        // Next comes the snapshot length, derived here from the login packet size, fixed overhead
        // and the 3-byte local player payload.
        assertEquals(login.size() + 5 + 3 + 5, buffer.getInt());
        // Every writeCachedChunk call adds an action, duplicates included; only the cache file is
        // deduplicated.
        assertEquals(List.of("snapshot game_packet minecraft:login", "snapshot create_local_player", "level_chunk_cached", "level_chunk_cached", "level_chunk_cached", "next_tick", "next_tick"), TestServer.actions(partial));
        assertEquals(2, FlashbackChunkInspector.countTicks(partial));
        // The cache file holds each distinct chunk once as a 4-byte big-endian length followed by
        // its bytes: length 3 then 1, 2, 3, then length 1 then 4.
        assertArrayEquals(new byte[] {0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 1, 4}, Files.readAllBytes(dir.resolve("level_chunk_caches/0")));

        // Closing moves the partial file to c0.flashback with forced snapshot playback; no old
        // metadata exists before the first close.
        assertEquals(new FlashbackChunkCheckpoint("c0.flashback", 2, true), writer.closeChunk(2, true));
        assertFalse(Files.exists(dir.resolve("current.partial.flashback")));
        assertFalse(Files.exists(dir.resolve("metadata.json.old")));
        // With no ticks since the last close there is nothing to close.
        assertNull(writer.closeChunk(3, false));
        writer.writeNextTick();
        assertEquals("c1.flashback", writer.closeChunk(1, false).fileName());
        // After the second close, metadata.json.old keeps the previous metadata with only c0,
        // while metadata.json lists both chunks with 2 + 1 = 3 ticks.
        assertEquals(Map.of("c0.flashback", new FlashbackChunkMeta(2, true)), meta(Files.readString(dir.resolve("metadata.json.old"))).chunks());
        FlashbackMeta closed = meta(Files.readString(dir.resolve("metadata.json")));
        assertEquals(List.of("c0.flashback", "c1.flashback"), List.copyOf(closed.chunks().keySet()));
        assertEquals(3, closed.totalTicks());

        writer.writeNextTick();
        // The zip adds the open chunk as recovered-current.flashback; the zip's metadata counts 4
        // ticks while the writer's own total stays at the 3 from closed chunks.
        Path zip = writer.finalizeZip(writer.checkpointCurrentChunk(1));
        assertEquals(List.of("metadata.json", "level_chunk_caches/0", "c0.flashback", "c1.flashback", "recovered-current.flashback"), TestServer.entries(zip));
        assertEquals(4, meta(new String(TestServer.entry(zip, "metadata.json"), StandardCharsets.UTF_8)).totalTicks());
        assertEquals(1, FlashbackChunkInspector.countTicks(TestServer.entry(zip, "recovered-current.flashback")));
        assertEquals(3, writer.totalTicks());
        // The temporary .part zip does not remain after finalizing.
        assertFalse(Files.exists(root.resolve("out/r.zip.part")));
    }

    @Test
    void inspectorRejectsMalformedChunks() throws Exception {
        FlashbackReplayWriter writer = new FlashbackReplayWriter(root, root.resolve("r.zip"), 1, UUID.randomUUID(), "", "", "", 0, 0);
        writer.writeNextTick();
        writer.checkpointCurrentChunk(1);
        byte[] chunk = Files.readAllBytes(root.resolve("current.partial.flashback"));
        byte[] badMagic = chunk.clone();
        badMagic[0] = 0;
        byte[] pastEnd = chunk.clone();
        // Variants: wrong magic, the last 2 bytes cut, only the first 6 bytes kept, a changed last
        // byte, and a hand-built file whose action table holds only game_packet and whose snapshot
        // is empty, so it has no next_tick identifier.
        pastEnd[pastEnd.length - 1] = 1;
        MinecraftByteArrayOutput noNextTick = new MinecraftByteArrayOutput();
        noNextTick.writeInt(FlashbackReplayWriter.MAGIC);
        noNextTick.writeVarInt(1);
        noNextTick.writeIdentifier(FlashbackActionType.GAME_PACKET.identifier());
        noNextTick.writeInt(0);
        for (byte[] bytes : List.of(badMagic, Arrays.copyOf(chunk, chunk.length - 2), Arrays.copyOf(chunk, 6), pastEnd, noNextTick.toByteArray())) {
            assertThrows(IOException.class, () -> FlashbackChunkInspector.countTicks(bytes));
        }
    }

    @Test
    void metaJsonDefaults() {
        // Missing fields take defaults, and totalTicks is the sum of chunk durations, 100 + 40 =
        // 140; forcePlaySnapshot defaults to false.
        FlashbackMeta defaults = meta("{\"chunks\":{\"c0\":{\"duration\":100},\"c1\":{\"duration\":40,\"forcePlaySnapshot\":true}}}");
        assertEquals(List.of("Recovered Recording", "", ""), List.of(defaults.name(), defaults.worldName(), defaults.versionString()));
        assertEquals(List.of(0, 0, 140), List.of(defaults.dataVersion(), defaults.protocolVersion(), defaults.totalTicks()));
        assertEquals(Map.of("c0", new FlashbackChunkMeta(100, false), "c1", new FlashbackChunkMeta(40, true)), defaults.chunks());
        // Without a uuid, each parse makes a new identifier.
        assertNotEquals(defaults.replayIdentifier(), meta("{}").replayIdentifier());
        // An explicit total_ticks wins over the summed durations.
        assertEquals(7, meta("{\"total_ticks\":7,\"chunks\":{\"c0\":{\"duration\":100}}}").totalTicks());
        // Chunks given as an array instead of an object are ignored, leaving no chunks and 0
        // ticks.
        FlashbackMeta listChunks = meta("{\"chunks\":[{\"duration\":5}]}");
        assertEquals(List.of(0, 0), List.of(listChunks.chunks().size(), listChunks.totalTicks()));
        // A top-level array is rejected.
        assertThrows(IllegalArgumentException.class, () -> meta("[]"));

        // With the other text fields blank or empty and the numbers zero or negative, only uuid,
        // name and chunks are written.
        JsonObject sparse = new FlashbackMeta(UUID.randomUUID(), "n", " ", "", 0, -1, new LinkedHashMap<>(), 0).toJson();
        assertEquals(Set.of("uuid", "name", "chunks"), sparse.keySet());
        LinkedHashMap<String, FlashbackChunkMeta> chunks = new LinkedHashMap<>(Map.of("c0", new FlashbackChunkMeta(5, true)));
        JsonObject full = new FlashbackMeta(UUID.randomUUID(), "n", "w", "v", 3, 4, chunks, 5).toJson();
        // Full metadata survives a JSON round trip unchanged.
        assertEquals(full, meta(full.toString()).toJson());
    }

    private static FlashbackMeta meta(String json) {
        return FlashbackMeta.fromJson(json);
    }
}
