// Stand-in for Bukkit's YamlConfiguration, parsing with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> root) {
        super(root);
    }

    /**
     * A missing or unreadable file gives an empty configuration, and the error is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> root = new LinkedHashMap<>();
        // Bukkit's loader skips a missing file without logging, but here a missing file is logged
        // as an error too.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> loaded = new Yaml().load(reader);
            if (loaded != null) {
                root.putAll(loaded);
            }
        } catch (IOException | YAMLException | ClassCastException exception) {
            Logger.getLogger("Bukkit").severe("Cannot load " + file + ": " + exception.getMessage());
        }
        return new YamlConfiguration(root);
    }
}
