/*
 * Keeps the list of finished recordings in memory and mirrors it as pretty-printed JSON in
 * index.json under the output root. load replaces the memory with the file's contents, and add
 * inserts an entry, sorts newest-finished first and rewrites the whole file. Every method
 * synchronizes on the store, and paths are written as plain strings.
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

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class RecordingIndexStore {
    /**
     * The hierarchy adapter covers the concrete Path classes, whose runtime types differ from Path
     * itself.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(Path.class, new PathJsonAdapter())
            .registerTypeHierarchyAdapter(Path.class, new PathJsonAdapter())
            .create();
    private static final Type INDEX_TYPE = new TypeToken<List<IndexedRecording>>() {
    }.getType();
    private final Path indexFile;
    private final List<IndexedRecording> entries = new ArrayList<>();

    public RecordingIndexStore(Path outputRoot) {
        this.indexFile = outputRoot.resolve("index.json");
    }

    /**
     * The list is cleared first, so a missing file, or a read or parse that throws, leaves it
     * empty. Gson returns null for empty content, which also leaves the list empty.
     */
    public synchronized void load() throws IOException {
        entries.clear();
        if (!Files.exists(indexFile)) {
            return;
        }
        String json = Files.readString(indexFile);
        List<IndexedRecording> loaded = GSON.fromJson(json, INDEX_TYPE);
        if (loaded != null) {
            entries.addAll(loaded);
        }
    }

    /**
     * The entry stays in memory even if writing fails, because it is added before the write. The
     * sort puts the largest finishedAtEpochMilli first.
     */
    public synchronized void add(IndexedRecording entry) throws IOException {
        entries.add(entry);
        entries.sort(Comparator.comparingLong(IndexedRecording::finishedAtEpochMilli).reversed());
        Files.createDirectories(indexFile.getParent());
        Files.writeString(indexFile, GSON.toJson(entries, INDEX_TYPE));
    }

    public synchronized List<IndexedRecording> list() {
        return List.copyOf(entries);
    }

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
