// Stand-in for Bukkit's Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares a small part of Bukkit's Server and none of its parent interfaces.
 */
public interface Server {
    String getName();

    String getVersion();

    String getMinecraftVersion();

    World getWorld(String name);

    List<World> getWorlds();

    /**
     * Throws IllegalArgumentException for a selector it does not know.
     */
    List<Entity> selectEntities(CommandSender sender, String selector);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    int getViewDistance();

    int getSimulationDistance();
}
