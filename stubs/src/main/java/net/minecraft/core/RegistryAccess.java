// Stand-in for Minecraft's RegistryAccess: the entry ids and tags of the registries a client is sent.
package net.minecraft.core;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record RegistryAccess(Map<ResourceKey<?>, List<Identifier>> entries, Map<ResourceKey<?>, Map<Identifier, List<Identifier>>> tags) {
}
