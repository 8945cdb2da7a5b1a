// Stand-in for Minecraft's TagNetworkSerialization: the tags of each registry as sent to a client.
package net.minecraft.tags;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagNetworkSerialization {
    private TagNetworkSerialization() {
    }

    public static Map<ResourceKey<?>, NetworkPayload> serializeTagsToNetwork(RegistryAccess registryAccess) {
        Map<ResourceKey<?>, NetworkPayload> payloads = new LinkedHashMap<>();
        // Copies the tags of every registry given, with none of the filtering to network-synced
        // registries that Minecraft applies.
        registryAccess.tags().forEach((registry, tags) -> payloads.put(registry, new NetworkPayload(Map.copyOf(tags))));
        return payloads;
    }

    public record NetworkPayload(Map<Identifier, List<Identifier>> tags) {
    }
}
