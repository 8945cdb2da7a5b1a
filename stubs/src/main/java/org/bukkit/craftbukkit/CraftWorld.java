// Stand-in for CraftBukkit's CraftWorld: the Bukkit view of a stand-in level, with plugin chunk tickets kept per chunk.
package org.bukkit.craftbukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.bukkit.World;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.plugin.Plugin;

/**
 * Plugin chunk tickets live only in this map: adding one loads the chunk once but does not keep it
 * loaded, and a disabled plugin is not refused as CraftBukkit refuses it.
 */
public final class CraftWorld implements World {
    private final ServerLevel level;
    private final String name;
    private final Map<Long, Set<Plugin>> pluginChunkTickets = new HashMap<>();

    public CraftWorld(ServerLevel level, String name) {
        this.level = level;
        this.name = name;
    }

    public ServerLevel getHandle() {
        return level;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        // Derived from the name here, whereas CraftBukkit returns the world's stored UUID.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public List<org.bukkit.entity.Entity> getEntities() {
        return level.getAllEntities().stream().<org.bukkit.entity.Entity>map(Entity::getBukkitEntity).toList();
    }

    @Override
    public CraftBlock getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, new BlockPos(x, y, z));
    }

    @Override
    public long getFullTime() {
        return level.getGameTime();
    }

    /**
     * A ticket loads the chunk. False when the plugin already holds one there.
     */
    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        level.getChunk(x, z);
        return pluginChunkTickets.computeIfAbsent(chunkKey(x, z), key -> new LinkedHashSet<>()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> plugins = pluginChunkTickets.getOrDefault(chunkKey(x, z), new LinkedHashSet<>());
        boolean removed = plugins.remove(plugin);
        if (plugins.isEmpty()) {
            pluginChunkTickets.remove(chunkKey(x, z));
        }
        return removed;
    }

    @Override
    public Set<Plugin> getPluginChunkTickets(int x, int z) {
        return Set.copyOf(pluginChunkTickets.getOrDefault(chunkKey(x, z), Set.of()));
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
