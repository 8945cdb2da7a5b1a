// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml declares.
package org.bukkit.plugin;

import java.util.Map;
import java.util.Set;

public final class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(Map<String, Object> values) {
        this.values = values;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public Set<String> getCommands() {
        return section("commands").keySet();
    }

    /**
     * The default of a declared permission ("true", "false", "op" or "not op"), or null when the
     * node is not declared.
     */
    public String getPermissionDefault(String node) {
        return section("permissions").get(node) instanceof Map<?, ?> permission && permission.get("default") != null
                ? String.valueOf(permission.get("default"))
                : null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String key) {
        return values.get(key) instanceof Map<?, ?> section ? (Map<String, Object>) section : Map.of();
    }
}
