// Stand-in for Bukkit's World.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

/**
 * Of Bukkit's parent interfaces, this stub extends WorldInfo alone.
 */
public interface World extends WorldInfo {
    List<Entity> getEntities();

    Block getBlockAt(int x, int y, int z);

    long getFullTime();

    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    Collection<Plugin> getPluginChunkTickets(int x, int z);
}
