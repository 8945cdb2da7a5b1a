/*
 * Handles the /flashrec command and its tab completion, turning subcommand arguments into calls on
 * the plugin's recorder manager, doctor service, reload and debug toggles. onCommand checks the
 * root permission, routes on the first argument to a handler, and each handler checks its own
 * permission node before acting. Handlers report bad input by throwing CommandUsageException,
 * which onCommand turns into a message plus the matching usage lines; any other exception becomes
 * a generic error and a logged stack trace. Permission checks everywhere go through hasPermission,
 * which also accepts an admin node and legacy "flashrec." names.
 */
package dev.marc.flashbackrecorder.command;

import dev.marc.flashbackrecorder.FlashbackRecorderPlugin;
import dev.marc.flashbackrecorder.config.Messages;
import dev.marc.flashbackrecorder.recording.IndexedRecording;
import dev.marc.flashbackrecorder.recording.RecorderManager;
import dev.marc.flashbackrecorder.recording.RecordingStatus;
import dev.marc.flashbackrecorder.service.ChunkArea;
import dev.marc.flashbackrecorder.util.ByteSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/**
 * Implements both executor and completer so one instance can be registered for both; the Messages
 * it uses can be swapped at runtime.
 */
public final class FlashrecCommand implements CommandExecutor, TabCompleter {
    private static final String ROOT_USE_PERMISSION = "paperflashback.use";

    private final FlashbackRecorderPlugin plugin;
    /**
     * Not final because reloadMessages replaces it; each send uses whichever instance is current
     * at the time of the call.
     */
    private Messages messages;

    public FlashrecCommand(FlashbackRecorderPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void reloadMessages(Messages messages) {
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The root check runs before help, so a sender without it sees neither usage lines nor
        // completions.
        if (!hasPermission(sender, ROOT_USE_PERMISSION)) {
            messages.send(sender, "no_permission");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Every handler either returns true or throws, so Bukkit never falls back to printing the
        // plugin.yml usage text that a false result would trigger.
        try {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help" -> {
                showHelp(sender);
                yield true;
            }
            case "start" -> handleStart(sender, args);
            case "stop" -> handleStop(sender, args);
            case "status" -> handleStatus(sender);
            case "list" -> handleList(sender);
            case "reload" -> handleReload(sender);
            case "doctor" -> handleDoctor(sender);
            case "debug" -> handleDebug(sender, args);
            default -> {
                messages.send(sender, "unknown_subcommand");
                sendUsage(sender, FlashrecCommandSupport.helpLines(permission -> hasPermission(sender, permission)));
                yield true;
            }
            };
        } catch (CommandUsageException exception) {
            messages.send(sender, exception.messageKey());
            if (!exception.usageLines().isEmpty()) {
                sendUsage(sender, exception.usageLines());
            }
            return true;
        } catch (Exception exception) {
            messages.send(sender, "internal_error");
            plugin.getLogger().log(Level.SEVERE, "Command failure", exception);
            return true;
        }
    }

    /**
     * Accepts four shapes: "allplayers", "player <target>", "chunks from <x1> <z1> to <x2> <z2>
     * [world] [name]" and "chunks around <cx> <cz> radius <r> [world] [name]"; anything else falls
     * through to the usage error at the end.
     */
    private boolean handleStart(CommandSender sender, String[] args) {
        if (args.length < 2) {
            throw usage(sender, "invalid_arguments", args);
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("allplayers")) {
            require(sender, "paperflashback.command.start.allplayers");
            // Read before arming so the message reflects whether the mode was already on before
            // this call, not after it.
            boolean alreadyArmed = plugin.recorderManager().isAllPlayersModeArmed();
            int started = plugin.recorderManager().armAllPlayersMode();
            messages.send(sender, alreadyArmed ? "armed_allplayers_already" : "armed_allplayers", Map.of(
                    "started", Integer.toString(started),
                    "active_players", Integer.toString(plugin.recorderManager().activePlayerRecordingCount())
            ));
            return true;
        }

        if (args.length >= 3 && args[1].equalsIgnoreCase("player")) {
            require(sender, "paperflashback.command.start.player");
            // A selector can match several players; each one is started on its own and gets its
            // own success or "already recording" reply.
            List<Player> targets = resolvePlayers(sender, args[2], args);
            if (targets.isEmpty()) {
                messages.send(sender, "selector_no_players");
                return true;
            }

            for (Player target : targets) {
                if (plugin.recorderManager().startPlayerRecording(target)) {
                    messages.send(sender, "started_player", Map.of("target", target.getName()));
                } else {
                    messages.send(sender, "already_recording_player");
                }
            }
            return true;
        }

        // Needs at least eight arguments, because the fixed words "chunks", "from" and "to" sit
        // between the four coordinates; for example "start chunks from 0 0 4 4" yields the default
        // name "chunks_0_0_4_4".
        if (args.length >= 8 && args[1].equalsIgnoreCase("chunks") && args[2].equalsIgnoreCase("from")) {
            require(sender, "paperflashback.command.start.chunks");
            int x1 = parseInt(args[3], sender, args);
            int z1 = parseInt(args[4], sender, args);
            if (!args[5].equalsIgnoreCase("to")) {
                throw usage(sender, "invalid_arguments", args);
            }
            int x2 = parseInt(args[6], sender, args);
            int z2 = parseInt(args[7], sender, args);
            // An explicit world name that does not match a loaded world gives null here, which
            // becomes "invalid_world" below rather than falling back to the default world.
            World world = args.length >= 9 ? Bukkit.getWorld(args[8]) : defaultWorld(sender);
            String name = args.length >= 10 ? args[9] : "chunks_" + x1 + "_" + z1 + "_" + x2 + "_" + z2;
            if (world == null) {
                throw usage(sender, "invalid_world", args);
            }
            if (plugin.recorderManager().startChunkRecording(ChunkArea.of(world, x1, z1, x2, z2), name)) {
                messages.send(sender, "started_chunks", Map.of("name", name));
            } else {
                messages.send(sender, "already_recording_chunks");
            }
            return true;
        }

        // The radius form needs seven arguments; "start chunks around 10 -3 radius 2" with no name
        // yields "chunks_10_-3_r2".
        if (args.length >= 7 && args[1].equalsIgnoreCase("chunks") && args[2].equalsIgnoreCase("around")) {
            require(sender, "paperflashback.command.start.chunks");
            int cx = parseInt(args[3], sender, args);
            int cz = parseInt(args[4], sender, args);
            if (!args[5].equalsIgnoreCase("radius")) {
                throw usage(sender, "invalid_arguments", args);
            }
            int radius = parseInt(args[6], sender, args);
            World world = args.length >= 8 ? Bukkit.getWorld(args[7]) : defaultWorld(sender);
            String name = args.length >= 9 ? args[8] : "chunks_" + cx + "_" + cz + "_r" + radius;
            if (world == null) {
                throw usage(sender, "invalid_world", args);
            }
            if (plugin.recorderManager().startChunkRecording(ChunkArea.around(world, cx, cz, radius), name)) {
                messages.send(sender, "started_chunks", Map.of("name", name));
            } else {
                messages.send(sender, "already_recording_chunks");
            }
            return true;
        }

        throw usage(sender, "invalid_arguments", args);
    }

    /**
     * Covers "player <target>", "chunks named <name>" and "all", each optionally followed by a
     * save flag.
     */
    private boolean handleStop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            throw usage(sender, "invalid_arguments", args);
        }

        // Parsed once up front for all forms, so a malformed "save=" value is rejected before any
        // permission check or stop takes place.
        boolean save = parseSave(args, true, sender);

        if (args.length >= 3 && args[1].equalsIgnoreCase("player")) {
            require(sender, "paperflashback.command.stop.player");
            List<Player> targets = resolvePlayers(sender, args[2], args);
            if (targets.isEmpty()) {
                messages.send(sender, "selector_no_players");
                return true;
            }
            for (Player target : targets) {
                if (plugin.recorderManager().stopPlayerRecording(target.getUniqueId(), save)) {
                    messages.send(sender, "stopped_player", Map.of("target", target.getName()));
                } else {
                    messages.send(sender, "not_recording_player");
                }
            }
            return true;
        }

        if (args.length >= 4 && args[1].equalsIgnoreCase("chunks") && args[2].equalsIgnoreCase("named")) {
            require(sender, "paperflashback.command.stop.chunks");
            // The recording is looked up by the name given or generated at start time.
            if (plugin.recorderManager().stopChunkRecording(args[3], save)) {
                messages.send(sender, "stopped_chunks", Map.of("name", args[3]));
            } else {
                messages.send(sender, "not_recording_chunks");
            }
            return true;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("all")) {
            require(sender, "paperflashback.command.stop.all");
            // Captured before stopAll so the message is chosen by the armed state as it stood
            // before the stop.
            boolean disarmingAllPlayersMode = plugin.recorderManager().isAllPlayersModeArmed();
            plugin.recorderManager().stopAll(save);
            messages.send(sender, disarmingAllPlayersMode ? "stopped_all_disarmed" : "stopped_all");
            return true;
        }

        throw usage(sender, "invalid_arguments", args);
    }

    /**
     * Prints the all-players mode flags and active counts first, then one line per recording with
     * duration, buffered size, degradation state and packet compatibility counters.
     */
    private boolean handleStatus(CommandSender sender) {
        require(sender, "paperflashback.command.status");
        RecorderManager recorderManager = plugin.recorderManager();
        List<RecordingStatus> statuses = plugin.recorderManager().statuses();
        messages.send(sender, "status_header");
        sender.sendMessage(" - all-players mode armed: " + yesNo(recorderManager.isAllPlayersModeArmed()));
        sender.sendMessage(" - auto-start new joins while armed: " + yesNo(recorderManager.allPlayersModeAutoRecordNewJoinsEnabled()));
        sender.sendMessage(" - auto-resume on rejoin because of all-players mode: " + yesNo(recorderManager.allPlayersModeRejoinAutoResumeActive()));
        sender.sendMessage(" - active player recordings: " + recorderManager.activePlayerRecordingCount());
        sender.sendMessage(" - active chunk recordings: " + recorderManager.activeChunkRecordingCount());
        if (statuses.isEmpty()) {
            messages.send(sender, "status_empty");
            return true;
        }
        for (RecordingStatus status : statuses) {
            // Unsupported packet types print as "none" when the list is empty, otherwise joined
            // with commas.
            sender.sendMessage(" - " + status.type() + " " + status.name()
                    + " | " + status.duration().toSeconds() + "s | " + ByteSize.format(status.bufferedBytes()) + " buffered"
                    + " | " + status.degradationState()
                    + " | compat skipped=" + status.compatibility().packetsSkipped()
                    + ", unwrapped=" + status.compatibility().bundlesUnwrapped()
                    + ", translated=" + status.compatibility().packetsTranslated()
                    + ", failures=" + status.compatibility().compatibilityFailures()
                    + ", unsupported=" + (status.compatibility().unsupportedPacketTypes().isEmpty() ? "none" : String.join(", ", status.compatibility().unsupportedPacketTypes()))
                    + " | " + status.targetPath());
        }
        return true;
    }

    private boolean handleList(CommandSender sender) {
        require(sender, "paperflashback.command.list");
        List<IndexedRecording> recordings = plugin.recorderManager().indexedRecordings();
        if (recordings.isEmpty()) {
            messages.send(sender, "list_empty");
            return true;
        }
        messages.send(sender, "list_header");
        // Only the first 20 entries, in the order the manager returns them, are shown.
        for (IndexedRecording recording : recordings.stream().limit(20).toList()) {
            sender.sendMessage(" - " + recording.type() + " " + recording.name()
                    + " | " + recording.path()
                    + (recording.partial() ? " | partial" : ""));
        }
        return true;
    }

    /**
     * A reload failure is reported to the sender and logged as a warning rather than reaching the
     * generic internal error path.
     */
    private boolean handleReload(CommandSender sender) throws IOException {
        require(sender, "paperflashback.command.reload");
        try {
            plugin.reloadServices();
            messages.send(sender, "reloaded");
        } catch (IOException exception) {
            plugin.getLogger().warning("Reload failed: " + exception.getMessage());
            messages.send(sender, "reload_failed");
        }
        return true;
    }

    private boolean handleDoctor(CommandSender sender) {
        require(sender, "paperflashback.command.doctor");
        messages.send(sender, "doctor_header");
        for (String line : plugin.doctorService().runChecks()) {
            sender.sendMessage(" - " + line);
        }
        return true;
    }

    /**
     * Only the exact words "on" or "off", in any case, are accepted; everything else is a usage
     * error.
     */
    private boolean handleDebug(CommandSender sender, String[] args) {
        require(sender, "paperflashback.command.debug");
        if (args.length < 2) {
            throw usage(sender, "invalid_arguments", args);
        }
        if (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off")) {
            throw usage(sender, "invalid_arguments", args);
        }
        boolean enabled = args[1].equalsIgnoreCase("on");
        plugin.setDebugLogging(enabled);
        messages.send(sender, enabled ? "debug_enabled" : "debug_disabled");
        return true;
    }

    /**
     * Thrown with no usage lines so the sender sees only the permission message.
     */
    private void require(CommandSender sender, String permission) {
        if (!hasPermission(sender, permission)) {
            throw new CommandUsageException("no_permission", List.of());
        }
    }

    /**
     * Scans every argument in order, including the subcommand and target positions, and the first
     * bare "true"/"false" or "save=" argument decides; for example "stop all false" stops without
     * saving, while "stop all" keeps the default of true.
     */
    private boolean parseSave(String[] args, boolean defaultValue, CommandSender sender) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase("true") || arg.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(arg);
            }
            if (arg.startsWith("save=")) {
                String value = arg.substring("save=".length());
                // A "save=" with any other value, such as "save=yes", is rejected instead of being
                // treated as false.
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                    throw usage(sender, "invalid_save_argument", args);
                }
                return Boolean.parseBoolean(value);
            }
        }
        return defaultValue;
    }

    /**
     * Players default to their current world; console and other senders get the first loaded
     * world, or null when none is loaded, which callers report as "invalid_world".
     */
    private World defaultWorld(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getWorld();
        }
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
    }

    private List<Player> resolvePlayers(CommandSender sender, String selectorOrName, String[] args) {
        // Arguments starting with "@" go through Bukkit's entity selector, which throws
        // IllegalArgumentException for malformed selectors; non-player entities are dropped, so a
        // selector such as "@e" can yield an empty list.
        if (selectorOrName.startsWith("@")) {
            List<Player> players = new ArrayList<>();
            try {
                for (Entity entity : Bukkit.selectEntities(sender, selectorOrName)) {
                    if (entity instanceof Player player) {
                        players.add(player);
                    }
                }
            } catch (IllegalArgumentException exception) {
                throw usage(sender, "invalid_arguments", args);
            }
            return players;
        }

        // Plain names must match an online player exactly; an unknown or offline name gives an
        // empty list, which callers report as "selector_no_players".
        Player player = Bukkit.getPlayerExact(selectorOrName);
        return player == null ? Collections.emptyList() : List.of(player);
    }

    /**
     * Any non-numeric or out-of-range coordinate becomes a usage error carrying the help for the
     * current arguments.
     */
    private int parseInt(String value, CommandSender sender, String[] args) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw usage(sender, "invalid_arguments", args);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Hidden entirely without the root permission; otherwise the support class filters
        // suggestions by per-node permission.
        if (!hasPermission(sender, ROOT_USE_PERMISSION)) {
            return List.of();
        }
        // Player, world and chunk recording names are sorted here so suggestions appear in a
        // stable alphabetical order.
        return FlashrecCommandSupport.tabComplete(new FlashrecCommandSupport.CompletionContext(
                args,
                permission -> hasPermission(sender, permission),
                Bukkit.getOnlinePlayers().stream().map(Player::getName).sorted().toList(),
                Bukkit.getWorlds().stream().map(WorldInfo::getName).sorted().toList(),
                plugin.recorderManager().activeChunkRecorderNames().stream().sorted().toList()
        ));
    }

    /**
     * Carries a message key and the usage lines to show; raised anywhere below onCommand and
     * caught there.
     */
    private static final class CommandUsageException extends RuntimeException {
        private final String messageKey;
        private final List<String> usageLines;

        private CommandUsageException(String messageKey, List<String> usageLines) {
            super(messageKey);
            this.messageKey = messageKey;
            this.usageLines = usageLines;
        }

        private String messageKey() {
            return messageKey;
        }

        private List<String> usageLines() {
            return usageLines;
        }
    }

    private void showHelp(CommandSender sender) {
        messages.send(sender, "help_header");
        sendUsage(sender, FlashrecCommandSupport.helpLines(permission -> hasPermission(sender, permission)));
    }

    private void sendUsage(CommandSender sender, List<String> usageLines) {
        for (String line : usageLines) {
            sender.sendMessage(messages.format("usage_line", Map.of("line", line)));
        }
    }

    /**
     * Usage lines are computed from the arguments typed so far and filtered by the sender's
     * permissions.
     */
    private CommandUsageException usage(CommandSender sender, String messageKey, String[] args) {
        return new CommandUsageException(messageKey, FlashrecCommandSupport.usageLines(args, permission -> hasPermission(sender, permission)));
    }

    /**
     * Falls through four checks: the exact node, then "paperflashback.admin" for the root node or
     * any "paperflashback.command." node, then the legacy name; for example
     * "paperflashback.command.stop.all" is also granted by "flashrec.command.stop.all".
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        if (ROOT_USE_PERMISSION.equals(permission) && sender.hasPermission("paperflashback.admin")) {
            return true;
        }
        if (permission.startsWith("paperflashback.command.") && sender.hasPermission("paperflashback.admin")) {
            return true;
        }
        return sender.hasPermission(legacyPermission(permission));
    }

    /**
     * Two nodes have irregular legacy names; every other node maps by replacing the
     * "paperflashback." prefix with "flashrec.".
     */
    private String legacyPermission(String permission) {
        return switch (permission) {
            case "paperflashback.use" -> "flashrec.command.use";
            case "paperflashback.auto" -> "flashrec.auto";
            default -> permission.replace("paperflashback.", "flashrec.");
        };
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
