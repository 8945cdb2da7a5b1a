/*
 * Records a replay as a directory of chunk files, a shared cache of chunk packets and a metadata
 * file, then packs them into one zip. Callers write actions into an in-memory current chunk. Calls
 * made between beginSnapshot and endSnapshot go to a separate snapshot buffer. closeChunk flushes
 * the chunk to a numbered file and rewrites metadata.json, while checkpointCurrentChunk saves an
 * unfinished copy. writeCachedChunk stores each distinct chunk packet once and records only its
 * index as an action. finalizeZip builds the archive from the directory and can add the partial
 * chunk under a recovered name. Methods touching writer state are synchronized on the writer.
 */
package dev.marc.flashbackrecorder.flashback;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class FlashbackReplayWriter {
    /**
     * Written as the first int of every chunk file by CurrentChunk.toByteArray.
     */
    public static final int MAGIC = -679417724;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Number of cached packets per cache file, since index / CHUNK_CACHE_SIZE picks the file:
     * index 9_999 goes to file "0", index 10_000 to file "1".
     */
    public static final int CHUNK_CACHE_SIZE = 10_000;
    /**
     * 6000 ticks; shouldRollChunk reports true once the caller's tick count reaches this value.
     */
    public static final int INTERNAL_CHUNK_LENGTH_TICKS = 20 * 60 * 5;

    private final Path recordDirectory;
    private final Path finalOutputPath;
    private final int compressionLevel;
    private FlashbackMeta meta;
    /**
     * Keyed by the SHA-256 digest of an encoded chunk packet, so byte-identical packets resolve to
     * one cache index.
     */
    private final Map<ChunkCacheFingerprint, Integer> chunkCacheIndexByFingerprint = new ConcurrentHashMap<>();
    private int nextChunkCacheIndex = 0;
    private int nextReplayChunkIndex = 0;
    /**
     * Counts bytes already written to cache and chunk files; the in-memory chunk is added
     * separately by getWrittenBytes.
     */
    private long writtenBytes = 0L;
    private CurrentChunk currentChunk = new CurrentChunk();

    public FlashbackReplayWriter(Path recordDirectory, Path finalOutputPath, int compressionLevel, UUID replayId, String displayName, String worldName, String versionString, int dataVersion, int protocolVersion) throws IOException {
        this.recordDirectory = recordDirectory;
        this.finalOutputPath = finalOutputPath;
        this.compressionLevel = compressionLevel;
        Files.createDirectories(recordDirectory);
        // Starts with no chunks and zero total ticks; meta is reassigned from withChunk each time
        // a chunk is closed.
        this.meta = new FlashbackMeta(replayId, displayName, worldName, versionString, dataVersion, protocolVersion, new LinkedHashMap<>(), 0);
    }

    public synchronized void beginSnapshot() {
        currentChunk.beginSnapshot();
    }

    public synchronized void endSnapshot() {
        currentChunk.endSnapshot();
    }

    public synchronized void writeConfigurationPacket(byte[] encodedPacket) {
        currentChunk.writeAction(FlashbackActionType.CONFIGURATION_PACKET, encodedPacket);
    }

    public synchronized void writeGamePacket(byte[] encodedPacket) {
        currentChunk.writeAction(FlashbackActionType.GAME_PACKET, encodedPacket);
    }

    public synchronized void writeCustomCreateLocalPlayer(byte[] payload) {
        currentChunk.writeAction(FlashbackActionType.CREATE_LOCAL_PLAYER, payload);
    }

    /**
     * The body is a varint 1, the dimension identifier, the frame count, then per frame the entity
     * id varint, x, y, z doubles, yaw, pitch and head-yaw floats and the on-ground flag; an empty
     * list writes no action at all.
     */
    public synchronized void writeMoveEntities(ResourceKey<Level> dimension, List<EntityMovementFrame> movements) {
        if (movements.isEmpty()) {
            return;
        }
        MinecraftByteArrayOutput output = new MinecraftByteArrayOutput();
        output.writeVarInt(1);
        output.writeIdentifier(dimension.identifier().toString());
        output.writeVarInt(movements.size());
        for (EntityMovementFrame movement : movements) {
            output.writeVarInt(movement.entityId());
            output.writeDouble(movement.x());
            output.writeDouble(movement.y());
            output.writeDouble(movement.z());
            output.writeFloat(movement.yaw());
            output.writeFloat(movement.pitch());
            output.writeFloat(movement.headYaw());
            output.writeBoolean(movement.onGround());
        }
        currentChunk.writeAction(FlashbackActionType.MOVE_ENTITIES, output.toByteArray());
    }

    public synchronized void writeNextTick() {
        // Carries an empty payload, so each tick marker costs its type varint plus a four-byte
        // zero length.
        currentChunk.writeAction(FlashbackActionType.NEXT_TICK, new byte[0]);
    }

    /**
     * Returns the cache index referenced by the written action; a repeated packet only writes that
     * reference and leaves the cache files untouched.
     */
    public synchronized int writeCachedChunk(byte[] encodedChunkPacket) throws IOException {
        ChunkCacheFingerprint fingerprint = ChunkCacheFingerprint.of(encodedChunkPacket);
        Integer existing = chunkCacheIndexByFingerprint.get(fingerprint);
        if (existing != null) {
            currentChunk.writeAction(FlashbackActionType.LEVEL_CHUNK_CACHED, encodeVarInt(existing));
            return existing;
        }

        int index = nextChunkCacheIndex;
        // Files are named by index / CHUNK_CACHE_SIZE under level_chunk_caches, so consecutive
        // indexes append to the same file until the boundary.
        Path cachePath = recordDirectory.resolve("level_chunk_caches").resolve(Integer.toString(index / CHUNK_CACHE_SIZE));
        Files.createDirectories(cachePath.getParent());
        // Big-endian four-byte length prefix; a 300-byte packet gives the bytes 0, 0, 1, 44.
        byte[] sizePrefix = new byte[] {
                (byte) (encodedChunkPacket.length >>> 24),
                (byte) (encodedChunkPacket.length >>> 16),
                (byte) (encodedChunkPacket.length >>> 8),
                (byte) encodedChunkPacket.length
        };
        // Both appends use SYNC, so each write reaches the device before the call returns.
        Files.write(cachePath, sizePrefix, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
        Files.write(cachePath, encodedChunkPacket, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
        // Registered only once both appends succeeded, so a failed append takes no index.
        nextChunkCacheIndex++;
        chunkCacheIndexByFingerprint.put(fingerprint, index);
        writtenBytes += sizePrefix.length + encodedChunkPacket.length;
        currentChunk.writeAction(FlashbackActionType.LEVEL_CHUNK_CACHED, encodeVarInt(index));
        return index;
    }

    public synchronized boolean shouldRollChunk(int currentChunkTicks) {
        return currentChunkTicks >= INTERNAL_CHUNK_LENGTH_TICKS;
    }

    /**
     * Writes a full copy of the current chunk to current.partial.flashback without clearing it, so
     * each checkpoint overwrites the previous one with a larger copy; returns null when there are
     * no ticks or no actions.
     */
    public synchronized FlashbackChunkCheckpoint checkpointCurrentChunk(int currentChunkTicks) throws IOException {
        if (currentChunkTicks <= 0 || currentChunk.isEmpty()) {
            return null;
        }
        Path partial = recordDirectory.resolve("current.partial.flashback");
        Files.write(partial, currentChunk.toByteArray());
        return new FlashbackChunkCheckpoint("current.partial.flashback", currentChunkTicks, false);
    }

    /**
     * Returns null, writing nothing, when the duration is not positive or no action was written.
     */
    public synchronized FlashbackChunkCheckpoint closeChunk(int durationTicks, boolean forcePlaySnapshot) throws IOException {
        if (durationTicks <= 0 || currentChunk.isEmpty()) {
            return null;
        }

        // Chunk files are named c0.flashback, c1.flashback and so on; the counter advances only
        // past the empty check.
        String chunkName = "c" + nextReplayChunkIndex++ + ".flashback";
        Path target = recordDirectory.resolve(chunkName);
        byte[] bytes = currentChunk.toByteArray();
        Files.write(target, bytes);
        writtenBytes += bytes.length;
        // Read before meta is updated, so it is the sum of earlier chunks plus this one: earlier
        // chunks of 6000 and 6000 with a new 1200 give 13200.
        int totalTicks = totalTicks() + durationTicks;
        meta = meta.withChunk(chunkName, new FlashbackChunkMeta(durationTicks, forcePlaySnapshot), totalTicks);
        // The chunk file is written first, so an I/O failure there throws before metadata can list
        // it.
        writeMetadata();
        // The partial copy is deleted only after the metadata lists the closed chunk.
        Files.deleteIfExists(recordDirectory.resolve("current.partial.flashback"));
        // A fresh chunk also resets the snapshot flag, so an open snapshot does not carry over.
        currentChunk = new CurrentChunk();
        return new FlashbackChunkCheckpoint(chunkName, durationTicks, forcePlaySnapshot);
    }

    /**
     * A pending checkpoint counts only when it names the partial file; it is then listed as
     * recovered-current.flashback in the archived metadata, while the writer's own meta stays
     * unchanged.
     */
    public synchronized Path finalizeZip(FlashbackChunkCheckpoint pendingChunk) throws IOException {
        FlashbackMeta effectiveMeta = meta;
        if (pendingChunk != null && "current.partial.flashback".equals(pendingChunk.fileName())) {
            int totalTicks = totalTicks() + pendingChunk.durationTicks();
            effectiveMeta = effectiveMeta.withChunk("recovered-current.flashback", new FlashbackChunkMeta(pendingChunk.durationTicks(), pendingChunk.forcePlaySnapshot()), totalTicks);
        }
        Files.createDirectories(finalOutputPath.getParent());
        // The archive is built in a ".part" sibling and moved into place atomically, so the final
        // path only receives a finished archive.
        Path tempZip = finalOutputPath.resolveSibling(finalOutputPath.getFileName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tempZip))) {
            // Clamps the level to the zip range, so 12 becomes 9 and -1 becomes 0.
            zip.setLevel(Math.max(0, Math.min(9, compressionLevel)));
            writeZipEntry(zip, "metadata.json", GSON.toJson(effectiveMeta.toJson()).getBytes());

            Path caches = recordDirectory.resolve("level_chunk_caches");
            if (Files.isDirectory(caches)) {
                // Walks nested files too; entry names keep the path relative to the cache
                // directory.
                try (Stream<Path> stream = Files.walk(caches)) {
                    for (Path cacheFile : stream.filter(Files::isRegularFile).toList()) {
                        writeZipEntry(zip, "level_chunk_caches/" + caches.relativize(cacheFile), Files.readAllBytes(cacheFile));
                    }
                }
            }

            // Listed chunks whose file is absent are skipped, except the recovered name, which
            // falls back to reading the partial file.
            for (Map.Entry<String, FlashbackChunkMeta> entry : effectiveMeta.chunks().entrySet()) {
                String fileName = entry.getKey();
                Path chunkPath = recordDirectory.resolve(fileName);
                if (Files.exists(chunkPath)) {
                    writeZipEntry(zip, fileName, Files.readAllBytes(chunkPath));
                } else if ("recovered-current.flashback".equals(fileName)) {
                    Path partial = recordDirectory.resolve("current.partial.flashback");
                    if (Files.exists(partial)) {
                        writeZipEntry(zip, fileName, Files.readAllBytes(partial));
                    }
                }
            }
        }
        Files.move(tempZip, finalOutputPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return finalOutputPath;
    }

    public synchronized long getWrittenBytes() {
        // Measures the current chunk by fully serializing it, so each call copies both buffers.
        return writtenBytes + currentChunk.size();
    }

    public synchronized int totalTicks() {
        // Sums only closed chunks in meta; ticks in the current or partial chunk are not included.
        return meta.chunks().values().stream().mapToInt(FlashbackChunkMeta::duration).sum();
    }

    public Path recordDirectory() {
        return recordDirectory;
    }

    public Path finalOutputPath() {
        return finalOutputPath;
    }

    /**
     * The previous metadata.json is moved to metadata.json.old first, so a copy of the last
     * written metadata survives if the new write fails.
     */
    private void writeMetadata() throws IOException {
        Path metaPath = recordDirectory.resolve("metadata.json");
        if (Files.exists(metaPath)) {
            Files.move(metaPath, recordDirectory.resolve("metadata.json.old"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        Files.writeString(metaPath, GSON.toJson(meta.toJson()));
    }

    private static void writeZipEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        // Backslashes become forward slashes, the separator zip entry names use, which matters for
        // relativized paths on Windows.
        ZipEntry entry = new ZipEntry(name.replace('\\', '/'));
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    private static byte[] encodeVarInt(int value) {
        MinecraftByteArrayOutput output = new MinecraftByteArrayOutput();
        output.writeVarInt(value);
        return output.toByteArray();
    }

    /**
     * Buffers one chunk in memory: snapshot actions and ordinary actions are kept apart and joined
     * only when serialized.
     */
    private static final class CurrentChunk {
        private final MinecraftByteArrayOutput snapshotBuffer = new MinecraftByteArrayOutput(4096);
        private final MinecraftByteArrayOutput actionBuffer = new MinecraftByteArrayOutput(8192);
        private boolean snapshotStarted = false;

        private void beginSnapshot() {
            // Nested snapshots are rejected, as are ends without a begin below.
            if (snapshotStarted) {
                throw new IllegalStateException("Snapshot already started");
            }
            snapshotStarted = true;
        }

        private void endSnapshot() {
            if (!snapshotStarted) {
                throw new IllegalStateException("Snapshot not started");
            }
            snapshotStarted = false;
        }

        /**
         * Each action is its type's ordinal as a varint, a four-byte payload length, then the
         * payload; the ordinal indexes the identifier table written by toByteArray.
         */
        private void writeAction(FlashbackActionType action, byte[] payload) {
            MinecraftByteArrayOutput target = snapshotStarted ? snapshotBuffer : actionBuffer;
            target.writeVarInt(action.ordinal());
            target.writeInt(payload.length);
            target.writeBytes(payload);
        }

        private boolean isEmpty() {
            return snapshotBuffer.size() == 0 && actionBuffer.size() == 0;
        }

        private int size() {
            return toByteArray().length;
        }

        /**
         * Layout is MAGIC, the action type count, every type identifier in ordinal order, the
         * snapshot length as an int, the snapshot bytes, then the action bytes, which carry no
         * length and run to the end.
         */
        private byte[] toByteArray() {
            MinecraftByteArrayOutput output = new MinecraftByteArrayOutput(8192);
            output.writeInt(MAGIC);
            output.writeVarInt(FlashbackActionType.values().length);
            for (FlashbackActionType action : FlashbackActionType.values()) {
                output.writeIdentifier(action.identifier());
            }
            output.writeInt(snapshotBuffer.size());
            output.writeBytes(snapshotBuffer.toByteArray());
            output.writeBytes(actionBuffer.toByteArray());
            return output.toByteArray();
        }
    }

    /**
     * An array component would otherwise compare by identity, so equals and hashCode use array
     * contents to let equal digests match in the map.
     */
    private record ChunkCacheFingerprint(byte[] digest) {
        private static ChunkCacheFingerprint of(byte[] bytes) {
            try {
                // A new MessageDigest per call keeps digest state from being shared between calls.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                return new ChunkCacheFingerprint(digest.digest(bytes));
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 unavailable", exception);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof ChunkCacheFingerprint other) {
                return Arrays.equals(digest, other.digest);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(digest);
        }
    }
}
