// Stand-in for Minecraft's RegistrySynchronization: packs each synchronized registry for the configuration phase.
package net.minecraft.core;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RegistrySynchronization {
    private RegistrySynchronization() {
    }

    public static void packRegistries(RegistryAccess registryAccess, BiConsumer<ResourceKey<?>, List<PackedRegistryEntry>> output) {
        // Packs every registry given, with ids only; Minecraft packs only its synchronized
        // registries.
        registryAccess.entries().forEach((registry, ids) -> output.accept(registry, ids.stream().map(PackedRegistryEntry::new).toList()));
    }

    public record PackedRegistryEntry(Identifier id) {
    }
}
