/*
 * Salvages interrupted recordings. Each temp directory under the in-progress root that holds a
 * recovery.json manifest is rebuilt into a "-recovered-partial.zip" next to its intended output,
 * added to the index store, and then deleted. recoverPending loads the manifests through
 * loadPending and passes each one to recoverPendingManifest, counting the outcomes into one
 * report. The metadata comes from metadata.json, then metadata.json.old, or else is built fresh.
 * It is then extended with any unlisted .flashback chunk files and with the partial file as a last
 * chunk. One shared Gson instance reads manifests and writes metadata.
 */
package dev.marc.flashbackrecorder.recording;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import dev.marc.flashbackrecorder.flashback.FlashbackChunkCheckpoint;
import dev.marc.flashbackrecorder.flashback.FlashbackChunkInspector;
import dev.marc.flashbackrecorder.flashback.FlashbackChunkMeta;
import dev.marc.flashbackrecorder.flashback.FlashbackMeta;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.SharedConstants;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class RecoveryService {
    /**
     * Both the exact and the hierarchy registration are made so that concrete Path
     * implementations, not only the Path interface, serialise as their plain string form.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(Path.class, new PathJsonAdapter())
        .registerTypeHierarchyAdapter(Path.class, new PathJsonAdapter())
        .create();
    private static final Type MANIFEST_TYPE = new TypeToken<RecoveryManifest>() {}.getType();

    private final JavaPlugin plugin;
    private final Path root;

    public RecoveryService(JavaPlugin plugin, Path root) {
        this.plugin = plugin;
        this.root = root;
    }

    /**
     * loadPending scans only the direct subdirectories of this path, so a manifest whose temp
     * directory lies elsewhere is never picked up.
     */
    public Path inProgressRoot() {
        return root.resolve(".in-progress");
    }

    /**
     * The directories are created first because the temp directory may not exist yet; an existing
     * manifest is overwritten by the default write options.
     */
    public void writeManifest(RecoveryManifest manifest) throws IOException {
        Path file = manifest.tempDirectory().resolve("recovery.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(manifest, MANIFEST_TYPE));
    }

    /**
     * Removing only the manifest keeps the temp files on disk but stops loadPending from treating
     * the directory as pending.
     */
    public void clearManifest(Path tempDirectory) throws IOException {
        Files.deleteIfExists(tempDirectory.resolve("recovery.json"));
    }

    /**
     * Returns an empty list when the in-progress root is absent; I/O errors from listing or
     * reading propagate to the caller.
     */
    public List<RecoveryManifest> loadPending() throws IOException {
        List<RecoveryManifest> manifests = new ArrayList<>();
        Path inProgress = inProgressRoot();
        if (!Files.isDirectory(inProgress)) {
            return manifests;
        }
        try (Stream<Path> stream = Files.list(inProgress)) {
            // Directories without recovery.json are skipped, an empty manifest file parses to null
            // and is dropped, and a malformed one is skipped with a warning.
            for (Path directory : stream.filter(Files::isDirectory).toList()) {
                Path manifestFile = directory.resolve("recovery.json");
                if (!Files.exists(manifestFile)) {
                    continue;
                }
                RecoveryManifest manifest;
                try {
                    manifest = GSON.fromJson(Files.readString(manifestFile), MANIFEST_TYPE);
                } catch (JsonParseException exception) {
                    plugin.getLogger().warning("Skipping malformed recovery manifest " + manifestFile + ": " + exception.getMessage());
                    continue;
                }
                if (manifest != null) {
                    manifests.add(manifest);
                }
            }
        }
        return manifests;
    }

    /**
     * The report's first flag is true on every path. Per-manifest errors are caught inside
     * recoverPendingManifest, so this catch only sees a failure of the initial scan. Example: one
     * salvaged directory, one with no chunks and one that throws gives recovered 1, skipped 1,
     * failed 1.
     */
    public RecoveryReport recoverPending(RecordingIndexStore indexStore) {
        int recovered = 0;
        int skipped = 0;
        int failed = 0;
        try {
            for (RecoveryManifest manifest : loadPending()) {
                RecoveryOutcome outcome = recoverPendingManifest(manifest, indexStore);
                switch (outcome) {
                    case RECOVERED -> recovered++;
                    case SKIPPED -> skipped++;
                    case FAILED -> failed++;
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed during startup recovery: " + exception.getMessage());
            // A failed listing counts as exactly one failure, however many directories it would
            // have covered.
            failed++;
        }
        return new RecoveryReport(true, recovered, skipped, failed, "Recovery scan completed");
    }

    /**
     * Any exception yields FAILED before the temp directory is deleted, so a later startup scan
     * retries the same directory.
     */
    private RecoveryOutcome recoverPendingManifest(RecoveryManifest manifest, RecordingIndexStore indexStore) {
        try {
            Path partial = manifest.tempDirectory().resolve("current.partial.flashback");
            // The partial file's tick count becomes a checkpoint with no forced snapshot; without
            // the file there is no checkpoint and no synthetic chunk.
            FlashbackChunkCheckpoint checkpoint = Files.exists(partial)
                ? new FlashbackChunkCheckpoint(
                    "current.partial.flashback",
                    FlashbackChunkInspector.countTicks(partial),
                    false
                )
                : null;
            FlashbackMeta meta = loadOrCreateMetadata(manifest);
            meta = mergeRecoveredChunks(meta, manifest, checkpoint);
            // A skipped directory keeps its manifest, so it will be reported as skipped again on
            // every later scan.
            if (meta.chunks().isEmpty()) {
                plugin.getLogger().warning("Skipping unsalvageable recording temp directory " + manifest.tempDirectory());
                return RecoveryOutcome.SKIPPED;
            }

            // Every ".zip" in the file name is replaced, for example "session.zip" becomes
            // "session-recovered-partial.zip" in the same folder.
            Path recoveredPath = manifest.finalOutputPath().resolveSibling(
                manifest.finalOutputPath().getFileName().toString().replace(".zip", "-recovered-partial.zip")
            );
            Files.createDirectories(recoveredPath.getParent());
            // Opening the stream with default options truncates any earlier recovered zip of the
            // same name.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(recoveredPath))) {
                zip.setLevel(Deflater.BEST_SPEED);
                writeZipEntry(zip, "metadata.json", GSON.toJson(meta.toJson()).getBytes());

                Path caches = manifest.tempDirectory().resolve("level_chunk_caches");
                if (Files.isDirectory(caches)) {
                    try (Stream<Path> cacheStream = Files.walk(caches)) {
                        for (Path cachedFile : cacheStream.filter(Files::isRegularFile).toList()) {
                            // Relativizing keeps the cache subfolder layout inside the archive
                            // under a fixed "level_chunk_caches/" prefix.
                            writeZipEntry(zip, "level_chunk_caches/" + caches.relativize(cachedFile), Files.readAllBytes(cachedFile));
                        }
                    }
                }

                // Chunk names listed in the metadata whose files no longer exist are left out of
                // the zip without a warning.
                for (String fileName : meta.chunks().keySet()) {
                    // The synthetic chunk name has no file of its own; its bytes come from the
                    // partial file.
                    if ("recovered-current.flashback".equals(fileName)) {
                        if (checkpoint != null && Files.exists(partial)) {
                            writeZipEntry(zip, fileName, Files.readAllBytes(partial));
                        }
                        continue;
                    }
                    Path chunkPath = manifest.tempDirectory().resolve(fileName);
                    if (Files.exists(chunkPath)) {
                        writeZipEntry(zip, fileName, Files.readAllBytes(chunkPath));
                    }
                }
            }

            // The start time comes from the manifest, but the end time is the moment of recovery,
            // not when recording actually stopped.
            indexStore.add(new IndexedRecording(
                manifest.name(),
                manifest.type(),
                manifest.world(),
                recoveredPath,
                manifest.startedAtEpochMilli(),
                System.currentTimeMillis(),
                true
            ));
            // The manifest is removed before the directory, so if recursive deletion stops
            // partway, the leftovers are no longer picked up as pending.
            clearManifest(manifest.tempDirectory());
            deleteRecursively(manifest.tempDirectory());
            return RecoveryOutcome.RECOVERED;
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed recovering " + manifest.tempDirectory() + ": " + exception.getMessage());
            return RecoveryOutcome.FAILED;
        }
    }

    /**
     * Priority is metadata.json, then metadata.json.old, then fresh metadata built from the
     * manifest and the running server.
     */
    private FlashbackMeta loadOrCreateMetadata(RecoveryManifest manifest) throws IOException {
        Path metadata = manifest.tempDirectory().resolve("metadata.json");
        if (Files.exists(metadata)) {
            return FlashbackMeta.fromJson(Files.readString(metadata));
        }
        Path oldMetadata = manifest.tempDirectory().resolve("metadata.json.old");
        if (Files.exists(oldMetadata)) {
            return FlashbackMeta.fromJson(Files.readString(oldMetadata));
        }

        UUID replayId;
        try {
            // A manifest id that is not a valid UUID gets a random replay id, which differs on
            // each attempt.
            replayId = UUID.fromString(manifest.id());
        } catch (IllegalArgumentException ignored) {
            replayId = UUID.randomUUID();
        }
        return new FlashbackMeta(
            replayId,
            manifest.name(),
            manifest.world(),
            Bukkit.getMinecraftVersion(),
            SharedConstants.getCurrentVersion().dataVersion().version(),
            SharedConstants.getProtocolVersion(),
            new LinkedHashMap<>(),
            0
        );
    }

    /**
     * Adds each on-disk .flashback file not already listed, adding its tick count to the total.
     * Example: the metadata lists a.flashback with total 100, b.flashback has 40 ticks, and the
     * partial has 25; the result has total 165, with "recovered-current.flashback" last.
     */
    private FlashbackMeta mergeRecoveredChunks(
        FlashbackMeta initialMeta,
        RecoveryManifest manifest,
        FlashbackChunkCheckpoint checkpoint
    ) throws IOException {
        FlashbackMeta meta = initialMeta;
        try (Stream<Path> files = Files.list(manifest.tempDirectory())) {
            for (Path path : files
                .filter(Files::isRegularFile)
                .filter(candidate -> candidate.getFileName().toString().endsWith(".flashback"))
                .filter(candidate -> !"current.partial.flashback".equals(candidate.getFileName().toString()))
                .sorted()
                .toList()) {
                String fileName = path.getFileName().toString();
                if (meta.chunks().containsKey(fileName)) {
                    continue;
                }
                int duration = FlashbackChunkInspector.countTicks(path);
                meta = meta.withChunk(
                    fileName,
                    new FlashbackChunkMeta(duration, false),
                    meta.totalTicks() + duration
                );
            }
        }

        // A partial with zero ticks is not added, so a directory holding only an empty partial
        // ends up skipped.
        if (checkpoint != null && checkpoint.durationTicks() > 0) {
            meta = meta.withChunk(
                "recovered-current.flashback",
                new FlashbackChunkMeta(checkpoint.durationTicks(), checkpoint.forcePlaySnapshot()),
                meta.totalTicks() + checkpoint.durationTicks()
            );
        }
        return meta;
    }

    private static void writeZipEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        // Backslashes from Windows relative paths become the forward slashes used in zip entry
        // names.
        ZipEntry entry = new ZipEntry(name.replace('\\', '/'));
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse ordering puts every descendant before its parent, so each directory is
            // already empty when it is deleted.
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    private enum RecoveryOutcome {
        RECOVERED,
        SKIPPED,
        FAILED
    }

    /**
     * Deserialising resolves the string on the default file system via Path.of.
     */
    private static final class PathJsonAdapter implements JsonSerializer<Path>, JsonDeserializer<Path> {
        @Override
        public JsonElement serialize(Path src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

        @Override
        public Path deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Path.of(json.getAsString());
        }
    }
}
