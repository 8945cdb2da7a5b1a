package dev.marc.flashbackrecorder.config;

import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Player-facing texts from messages.yml. Built per reload from the freshly loaded ConfigService.
 */
public final class Messages {
    private final ConfigService configService;

    public Messages(ConfigService configService) {
        this.configService = configService;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(format(key, placeholders));
    }

    /**
     * Each {name} in the text is replaced by the value for name. A missing key gives the key
     * itself, as ConfigService.message does.
     */
    public String format(String key, Map<String, String> placeholders) {
        String text = configService.message(key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return text;
    }
}
