/*
 * Reads the plugin's config.yml into one immutable FlashbackRecorderConfig and reads messages.yml
 * into a key-to-text map. load must run before config() or message(). Until then both fields are
 * null, and calling load again rereads both files and replaces both values.
 */
package dev.marc.flashbackrecorder.config;

import dev.marc.flashbackrecorder.util.ByteSize;
import dev.marc.flashbackrecorder.util.DurationParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigService {
    private final JavaPlugin plugin;
    /**
     * Null until load succeeds. Replaced as a whole on each load, so a held reference keeps the
     * old settings.
     */
    private FlashbackRecorderConfig config;
    private Map<String, String> messages;

    public ConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Writes any missing default files, rereads config.yml from disk, then builds the record with
     * a fallback for every key. Numeric settings are clamped: load radius and edge padding are at
     * least 0, flush interval and write threads are at least 1, and compression is kept within 0
     * to 9, so 12 becomes 9 and -3 becomes 0.
     */
    public void load() throws IOException {
        plugin.saveDefaultConfig();
        ensureResource("messages.yml");
        // Rereads config.yml from disk so that getConfig below reflects the current file rather
        // than a cached copy.
        plugin.reloadConfig();

        FileConfiguration raw = plugin.getConfig();
        config = new FlashbackRecorderConfig(
                raw.getString("default_encoding_mode", "flashback_only"),
                raw.getString("world_name", ""),
                raw.getString("server_name", ""),
                Path.of(raw.getString("output_root", "recordings")),
                raw.getString("player_recording_path_pattern", "players/{uuid}/{timestamp}"),
                raw.getString("chunk_recording_path_pattern", "chunks/{name}/{timestamp}"),
                ByteSize.parse(raw.getString("max_file_size", "4GB")),
                DurationParser.parseOrDisabled(raw.getString("max_duration", "2h")),
                raw.getBoolean("restart_after_max_file_size", false),
                raw.getBoolean("restart_after_max_duration", false),
                raw.getBoolean("recover_unsaved_recordings", true),
                DurationParser.parseOrDisabled(raw.getString("delete_recordings_after", "disabled")),
                Math.max(0, raw.getInt("chunk_recorder_initial_load_radius", 2)),
                Math.max(0, raw.getInt("chunk_edge_padding", 1)),
                raw.getBoolean("include_resource_pack_reference", true),
                raw.getBoolean("ignore_custom_payloads", false),
                raw.getBoolean("ignore_sound_packets", false),
                raw.getBoolean("ignore_light_packets", false),
                raw.getBoolean("ignore_chat_packets", true),
                raw.getBoolean("ignore_action_bar_packets", true),
                raw.getBoolean("ignore_scoreboard_packets", false),
                raw.getBoolean("optimize_explosion_packets", true),
                raw.getBoolean("optimize_entity_packets", true),
                raw.getBoolean("record_hotbar_if_supported", true),
                raw.getBoolean("automatic_player_recording_enabled", false),
                raw.getString("automatic_player_recording_predicate", "permission:paperflashback.auto"),
                raw.getBoolean("all_players_mode_auto_record_new_joins", true),
                raw.getBoolean("auto_resume_player_recordings_on_rejoin", true),
                Math.max(1, raw.getInt("flush_interval_ticks", 20)),
                Math.max(1, raw.getInt("async_write_threads", 2)),
                Math.max(0, Math.min(9, raw.getInt("compression_level", 1))),
                raw.getBoolean("debug_logging", false));

        // Messages load after the settings, so a failure here leaves the new config in place with
        // the old messages.
        messages = loadMessages();
    }

    /**
     * Copies the bundled resource only when the file is absent, so edits the user made are never
     * overwritten.
     */
    private void ensureResource(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
    }

    /**
     * Reads only top-level keys; values nested under a section are not flattened into dotted keys.
     * A key whose value is not a string maps to the empty-string fallback.
     */
    private Map<String, String> loadMessages() throws IOException {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(messagesFile);
        Map<String, String> loaded = new HashMap<>();
        for (String key : yaml.getKeys(false)) {
            loaded.put(key, yaml.getString(key, ""));
        }
        return loaded;
    }

    public FlashbackRecorderConfig config() {
        return config;
    }

    /**
     * An unknown key returns the key itself, so message("no-permission") shows "no-permission"
     * when messages.yml lacks it. This throws NullPointerException if called before load.
     */
    public String message(String key) {
        return messages.getOrDefault(key, key);
    }
}
