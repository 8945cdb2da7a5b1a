/*
 * Holds replay-level metadata (identifier, name, world, version details, per-chunk entries and the
 * total tick count) and converts it to and from a JSON object. withChunk returns a new instance
 * with one chunk added or replaced and leaves this one unchanged. Parsing fills any absent key
 * with a default. Serializing leaves out blank strings and non-positive numbers, so those defaults
 * go back to being absent keys.
 */
package dev.marc.flashbackrecorder.flashback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FlashbackMeta {

    private final UUID replayIdentifier;
    private final String name;
    private final String worldName;
    private final String versionString;
    private final int dataVersion;
    private final int protocolVersion;
    /**
     * Insertion order is kept, and toJson writes chunks in that order. The constructor stores the
     * given map without copying it, so the caller's map and this object share the same entries.
     */
    private final LinkedHashMap<String, FlashbackChunkMeta> chunks;
    private final int totalTicks;

    public FlashbackMeta(
            UUID replayIdentifier,
            String name,
            String worldName,
            String versionString,
            int dataVersion,
            int protocolVersion,
            LinkedHashMap<String, FlashbackChunkMeta> chunks,
            int totalTicks
    ) {
        this.replayIdentifier = replayIdentifier;
        this.name = name;
        this.worldName = worldName;
        this.versionString = versionString;
        this.dataVersion = dataVersion;
        this.protocolVersion = protocolVersion;
        this.chunks = chunks;
        this.totalTicks = totalTicks;
    }

    public UUID replayIdentifier() {
        return this.replayIdentifier;
    }

    public String name() {
        return this.name;
    }

    public String worldName() {
        return this.worldName;
    }

    public String versionString() {
        return this.versionString;
    }

    public int dataVersion() {
        return this.dataVersion;
    }

    public int protocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public LinkedHashMap<String, FlashbackChunkMeta> chunks() {
        return this.chunks;
    }

    public int totalTicks() {
        return this.totalTicks;
    }

    /**
     * The map is copied before the put, so this instance is left unchanged. Putting an existing
     * file name replaces its entry but keeps its original position. The total comes from the
     * argument and is not recomputed from the chunk durations.
     */
    public FlashbackMeta withChunk(String fileName, FlashbackChunkMeta chunkMeta, int totalTicks) {
        LinkedHashMap<String, FlashbackChunkMeta> copy = new LinkedHashMap<>(this.chunks);
        copy.put(fileName, chunkMeta);
        return new FlashbackMeta(
                this.replayIdentifier,
                this.name,
                this.worldName,
                this.versionString,
                this.dataVersion,
                this.protocolVersion,
                copy,
                totalTicks
        );
    }

    /**
     * Input that parses but is not a JSON object throws IllegalArgumentException. Malformed text
     * fails inside Gson's parser.
     */
    public static FlashbackMeta fromJson(String json) {
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Flashback metadata must be a JSON object");
        }
        return fromJson(element.getAsJsonObject());
    }

    public static FlashbackMeta fromJson(JsonObject json) {
        // Without a "uuid" key, each parse makes a new random identifier, so parsing the same text
        // twice gives two different identifiers. A malformed uuid string throws
        // IllegalArgumentException from UUID.fromString.
        UUID replayIdentifier = json.has("uuid")
                ? UUID.fromString(json.get("uuid").getAsString())
                : UUID.randomUUID();
        String name = json.has("name") ? json.get("name").getAsString() : "Recovered Recording";
        String worldName = json.has("world_name") ? json.get("world_name").getAsString() : "";
        String versionString = json.has("version_string") ? json.get("version_string").getAsString() : "";
        int dataVersion = json.has("data_version") ? json.get("data_version").getAsInt() : 0;
        int protocolVersion = json.has("protocol_version") ? json.get("protocol_version").getAsInt() : 0;
        int totalTicks = json.has("total_ticks") ? json.get("total_ticks").getAsInt() : 0;
        LinkedHashMap<String, FlashbackChunkMeta> chunks = new LinkedHashMap<>();
        if (json.has("chunks") && json.get("chunks").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("chunks").entrySet()) {
                // Each chunk value must itself be a JSON object; getAsJsonObject throws
                // IllegalStateException otherwise.
                JsonObject chunkJson = entry.getValue().getAsJsonObject();
                int duration = chunkJson.has("duration") ? chunkJson.get("duration").getAsInt() : 0;
                boolean forcePlaySnapshot = chunkJson.has("forcePlaySnapshot") && chunkJson.get("forcePlaySnapshot").getAsBoolean();
                chunks.put(entry.getKey(), new FlashbackChunkMeta(duration, forcePlaySnapshot));
                // Only when "total_ticks" is absent does the total become the sum of the chunk
                // durations. Chunks of 100 and 40 ticks then give 140. A "total_ticks" value that
                // is present is kept as is, even if it disagrees with the durations.
                if (!json.has("total_ticks")) {
                    totalTicks += duration;
                }
            }
        }
        return new FlashbackMeta(replayIdentifier, name, worldName, versionString, dataVersion, protocolVersion, chunks, totalTicks);
    }

    /**
     * "uuid", "name" and the "chunks" object are always written, and "chunks" may be an empty
     * object. The other keys appear only when they hold a non-blank string or a positive number.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", this.replayIdentifier.toString());
        json.addProperty("name", this.name);
        if (this.worldName != null && !this.worldName.isBlank()) {
            json.addProperty("world_name", this.worldName);
        }
        if (this.versionString != null && !this.versionString.isBlank()) {
            json.addProperty("version_string", this.versionString);
        }
        if (this.dataVersion > 0) {
            json.addProperty("data_version", this.dataVersion);
        }
        if (this.protocolVersion > 0) {
            json.addProperty("protocol_version", this.protocolVersion);
        }
        // A total of 0 is left out, so parsing the output again recomputes the total from the
        // chunk durations. For example, a total of 0 with chunk durations summing to 50 reads back
        // as 50.
        if (this.totalTicks > 0) {
            json.addProperty("total_ticks", this.totalTicks);
        }

        JsonObject chunksJson = new JsonObject();
        for (Map.Entry<String, FlashbackChunkMeta> entry : this.chunks.entrySet()) {
            JsonObject chunkJson = new JsonObject();
            chunkJson.addProperty("duration", entry.getValue().duration());
            chunkJson.addProperty("forcePlaySnapshot", entry.getValue().forcePlaySnapshot());
            chunksJson.add(entry.getKey(), chunkJson);
        }
        json.add("chunks", chunksJson);
        return json;
    }
}
