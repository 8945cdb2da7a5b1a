// Stand-in for Minecraft's FeatureFlagSet: the enabled feature flags of a world.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

public record FeatureFlagSet(Set<Identifier> names) {
}
