// Stand-in for Bukkit's JavaPlugin: data folder, bundled resources, config.yml, plugin.yml commands and the logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Called by the server that loads the plugin, before onEnable.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        for (String command : description.getCommands()) {
            commands.put(command, new PluginCommand(command));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        // Only the flag changes here, while Bukkit's setEnabled also calls onEnable or onDisable
        // when the state flips.
        this.enabled = enabled;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * Null for a command that plugin.yml does not declare.
     */
    public final PluginCommand getCommand(String name) {
        // Lookup is by exact, case-sensitive name with no aliases, unlike Bukkit, which
        // lower-cases the name and also tries the plugin-prefixed form.
        return commands.get(name);
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a resource bundled with the plugin into the data folder; an existing file is only
     * replaced when replace is true.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        if (target.exists() && !replace) {
            logger.warning("Could not save " + path + " to " + target + " because it already exists.");
            return;
        }
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream(path)) {
            if (resource == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            // Only the data folder itself is created, so a path inside a subfolder fails and is
            // logged, unlike Bukkit, which creates parent folders.
            Files.createDirectories(dataFolder.toPath());
            Files.write(target.toPath(), resource.readAllBytes());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + path + " to " + target, exception);
        }
    }

    public void reloadConfig() {
        // Only the file on disk is read, whereas Bukkit also applies the bundled config.yml as
        // defaults.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
