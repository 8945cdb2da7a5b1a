// Stand-in for Minecraft's FeatureFlags and its registry of flag names.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class FeatureFlags {
    public static final Registry REGISTRY = new Registry();

    private FeatureFlags() {
    }

    public static final class Registry {
        public Set<Identifier> toNames(FeatureFlagSet flags) {
            return Set.copyOf(flags.names());
        }
    }
}
