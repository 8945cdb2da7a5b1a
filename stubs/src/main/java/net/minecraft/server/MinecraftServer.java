// Stand-in for Minecraft's MinecraftServer: the levels, the registry access and the settings the plugin reads.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public final class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet(Set.of(Identifier.withDefaultNamespace("vanilla")));

    public MinecraftServer() {
        Identifier dimensionType = Identifier.withDefaultNamespace("dimension_type");
        Identifier biome = Identifier.withDefaultNamespace("worldgen/biome");
        Identifier overworld = Identifier.withDefaultNamespace("overworld");
        Identifier nether = Identifier.withDefaultNamespace("the_nether");
        Identifier plains = Identifier.withDefaultNamespace("plains");
        Identifier netherWastes = Identifier.withDefaultNamespace("nether_wastes");
        this.registryAccess = new RegistryAccess(
                Map.of(ResourceKey.create(Identifier.withDefaultNamespace("root"), dimensionType), List.of(overworld, nether),
                        ResourceKey.create(Identifier.withDefaultNamespace("root"), biome), List.of(plains, netherWastes)),
                Map.of(ResourceKey.create(Identifier.withDefaultNamespace("root"), biome),
                        Map.of(Identifier.withDefaultNamespace("is_overworld"), List.of(plains), Identifier.withDefaultNamespace("is_nether"), List.of(netherWastes))));
        levels.put(Level.OVERWORLD, new ServerLevel(this, "world", Level.OVERWORLD));
        // Only the overworld and the nether are made here, while a default Minecraft server also
        // loads the end.
        levels.put(Level.NETHER, new ServerLevel(this, "world_nether", Level.NETHER));
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /**
     * Always false in this stub, unlike Minecraft, where it follows the world's hardcore setting.
     */
    public boolean isHardcore() {
        return false;
    }

    /**
     * Fixed at 20 in this stub, unlike Minecraft, which returns the player list's configured
     * maximum.
     */
    public int getMaxPlayers() {
        return 20;
    }
}
