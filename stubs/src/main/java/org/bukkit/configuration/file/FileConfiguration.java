// Stand-in for Bukkit's FileConfiguration: values read by dotted path from nested maps.
package org.bukkit.configuration.file;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FileConfiguration {
    private final Map<String, Object> root;

    protected FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    /**
     * Numbers and booleans are given as text too.
     */
    public String getString(String path, String defaultValue) {
        Object value = get(path);
        return value == null || value instanceof Map ? defaultValue : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean value ? value : defaultValue;
    }

    public int getInt(String path, int defaultValue) {
        return get(path) instanceof Number value ? value.intValue() : defaultValue;
    }

    /**
     * Only the top-level keys; this stand-in does not list nested ones.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(root.keySet());
    }
}
