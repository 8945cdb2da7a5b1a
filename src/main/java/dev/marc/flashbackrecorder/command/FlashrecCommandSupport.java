/*
 * Builds the help text, usage hints and tab-completion suggestions for the /paperflashback command
 * from raw argument arrays. It never queries the server itself: permissions come through
 * PermissionView, and candidate names come in a CompletionContext. tabComplete dispatches on the
 * first word, then on the second word and the argument count, and every suggestion list passes
 * through filterPrefix. usageLines falls back to the permission-filtered helpLines when there are
 * no arguments or the first word is unknown.
 */
package dev.marc.flashbackrecorder.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class FlashrecCommandSupport {
    /**
     * Prefix of every help and usage line, so changing the command label only needs this constant.
     */
    private static final String ROOT_COMMAND = "/paperflashback";
    /**
     * Candidates for the optional trailing flag on each stop form; offered only at the last
     * argument position of that form.
     */
    private static final List<String> SAVE_ARGUMENTS = List.of("save=true", "save=false");

    private FlashrecCommandSupport() {
    }

    /**
     * Lists "help" unconditionally and each other form only when the matching permission is held,
     * in a fixed order. Both chunk start forms share one permission, so they appear or vanish
     * together.
     */
    public static List<String> helpLines(PermissionView permissions) {
        List<String> lines = new ArrayList<>();
        lines.add(ROOT_COMMAND + " help");
        if (permissions.has("paperflashback.command.status")) {
            lines.add(ROOT_COMMAND + " status");
        }
        if (permissions.has("paperflashback.command.list")) {
            lines.add(ROOT_COMMAND + " list");
        }
        if (permissions.has("paperflashback.command.doctor")) {
            lines.add(ROOT_COMMAND + " doctor");
        }
        if (permissions.has("paperflashback.command.reload")) {
            lines.add(ROOT_COMMAND + " reload");
        }
        if (permissions.has("paperflashback.command.debug")) {
            lines.add(ROOT_COMMAND + " debug <on|off>");
        }
        if (permissions.has("paperflashback.command.start.player")) {
            lines.add(ROOT_COMMAND + " start player <player|selector>");
        }
        if (permissions.has("paperflashback.command.start.allplayers")) {
            lines.add(ROOT_COMMAND + " start allplayers  (arms all-players mode for current players and future joins)");
        }
        if (permissions.has("paperflashback.command.start.chunks")) {
            lines.add(ROOT_COMMAND + " start chunks from <x1> <z1> to <x2> <z2> [world] [name]");
            lines.add(ROOT_COMMAND + " start chunks around <cx> <cz> radius <r> [world] [name]");
        }
        if (permissions.has("paperflashback.command.stop.player")) {
            lines.add(ROOT_COMMAND + " stop player <player|selector> [save=true|false]");
        }
        if (permissions.has("paperflashback.command.stop.chunks")) {
            lines.add(ROOT_COMMAND + " stop chunks named <name> [save=true|false]");
        }
        if (permissions.has("paperflashback.command.stop.all")) {
            lines.add(ROOT_COMMAND + " stop all [save=true|false]");
        }
        return lines;
    }

    /**
     * Matches the first word case-insensitively, so "STOP" and "stop" give the same hint. The
     * start, stop and debug hints do not consult permissions; only the help fallback does.
     */
    public static List<String> usageLines(String[] args, PermissionView permissions) {
        if (args.length == 0) {
            return helpLines(permissions);
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> usageForStart(args);
            case "stop" -> usageForStop(args);
            case "debug" -> List.of(ROOT_COMMAND + " debug <on|off>");
            default -> helpLines(permissions);
        };
    }

    /**
     * The last element of args is treated as the token being typed, so args.length is the position
     * being completed. For example, ["start","chunks","around","1","2",""] has length 6 and yields
     * "radius".
     */
    public static List<String> tabComplete(CompletionContext context) {
        String[] args = context.args();
        if (args.length == 0) {
            return List.of();
        }
        // A single argument means the subcommand name itself is being typed.
        if (args.length == 1) {
            return completeRoot(context, args[0]);
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            // These subcommands take no arguments, so nothing is suggested after them.
            case "help", "status", "list", "reload", "doctor" -> List.of();
            case "debug" -> completeDebug(context);
            case "start" -> completeStart(context);
            case "stop" -> completeStop(context);
            // An unknown first word with more arguments still returns root names that match that
            // first word, not suggestions for the later position.
            default -> completeRoot(context, args[0]);
        };
    }

    /**
     * With no second word, or an unrecognised one, all four start forms are returned so the user
     * sees every variant.
     */
    private static List<String> usageForStart(String[] args) {
        if (args.length < 2) {
            return List.of(
                    ROOT_COMMAND + " start player <player|selector>",
                    ROOT_COMMAND + " start allplayers  (arms all-players mode for current players and future joins)",
                    ROOT_COMMAND + " start chunks from <x1> <z1> to <x2> <z2> [world] [name]",
                    ROOT_COMMAND + " start chunks around <cx> <cz> radius <r> [world] [name]");
        }
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "player" -> List.of(ROOT_COMMAND + " start player <player|selector>");
            case "allplayers" -> List.of(ROOT_COMMAND + " start allplayers  (arms all-players mode for current players and future joins)");
            case "chunks" -> List.of(
                    ROOT_COMMAND + " start chunks from <x1> <z1> to <x2> <z2> [world] [name]",
                    ROOT_COMMAND + " start chunks around <cx> <cz> radius <r> [world] [name]");
            default -> List.of(
                    ROOT_COMMAND + " start player <player|selector>",
                    ROOT_COMMAND + " start allplayers  (arms all-players mode for current players and future joins)",
                    ROOT_COMMAND + " start chunks from <x1> <z1> to <x2> <z2> [world] [name]",
                    ROOT_COMMAND + " start chunks around <cx> <cz> radius <r> [world] [name]");
        };
    }

    /**
     * Mirrors usageForStart: one line for a known stop target, all three lines otherwise.
     */
    private static List<String> usageForStop(String[] args) {
        if (args.length < 2) {
            return List.of(
                    ROOT_COMMAND + " stop player <player|selector> [save=true|false]",
                    ROOT_COMMAND + " stop chunks named <name> [save=true|false]",
                    ROOT_COMMAND + " stop all [save=true|false]");
        }
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "player" -> List.of(ROOT_COMMAND + " stop player <player|selector> [save=true|false]");
            case "chunks" -> List.of(ROOT_COMMAND + " stop chunks named <name> [save=true|false]");
            case "all" -> List.of(ROOT_COMMAND + " stop all [save=true|false]");
            default -> List.of(
                    ROOT_COMMAND + " stop player <player|selector> [save=true|false]",
                    ROOT_COMMAND + " stop chunks named <name> [save=true|false]",
                    ROOT_COMMAND + " stop all [save=true|false]");
        };
    }

    /**
     * "help" is always offered. "start" and "stop" appear when at least one of their three
     * sub-permissions is held, so a sender allowed only "stop all" still sees "stop".
     */
    private static List<String> completeRoot(CompletionContext context, String current) {
        List<String> options = new ArrayList<>();
        options.add("help");
        if (context.permissions().has("paperflashback.command.status")) {
            options.add("status");
        }
        if (context.permissions().has("paperflashback.command.list")) {
            options.add("list");
        }
        if (context.permissions().has("paperflashback.command.reload")) {
            options.add("reload");
        }
        if (context.permissions().has("paperflashback.command.doctor")) {
            options.add("doctor");
        }
        if (context.permissions().has("paperflashback.command.debug")) {
            options.add("debug");
        }
        if (context.permissions().has("paperflashback.command.start.player")
                || context.permissions().has("paperflashback.command.start.allplayers")
                || context.permissions().has("paperflashback.command.start.chunks")) {
            options.add("start");
        }
        if (context.permissions().has("paperflashback.command.stop.player")
                || context.permissions().has("paperflashback.command.stop.chunks")
                || context.permissions().has("paperflashback.command.stop.all")) {
            options.add("stop");
        }
        return filterPrefix(options, current);
    }

    private static List<String> completeDebug(CompletionContext context) {
        // Only the word right after "debug" is completed. Later positions get nothing.
        if (context.args().length == 2) {
            return filterPrefix(List.of("on", "off"), context.args()[1]);
        }
        return List.of();
    }

    /**
     * At length 2 it offers only the start targets the sender may use. A player target gets online
     * names at position 3. "allplayers" takes no arguments. "chunks" branches on "from" or
     * "around" at position 3.
     */
    private static List<String> completeStart(CompletionContext context) {
        String[] args = context.args();
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            if (context.permissions().has("paperflashback.command.start.player")) {
                options.add("player");
            }
            if (context.permissions().has("paperflashback.command.start.allplayers")) {
                options.add("allplayers");
            }
            if (context.permissions().has("paperflashback.command.start.chunks")) {
                options.add("chunks");
            }
            return filterPrefix(options, args[1]);
        }
        // Guards the args[2] reads below when this is called with fewer than three arguments.
        if (args.length < 3) {
            return List.of();
        }
        if ("player".equalsIgnoreCase(args[1])) {
            return args.length == 3 ? filterPrefix(context.onlinePlayers(), args[2]) : List.of();
        }
        if ("allplayers".equalsIgnoreCase(args[1])) {
            return List.of();
        }
        if (!"chunks".equalsIgnoreCase(args[1])) {
            return List.of();
        }
        if (args.length == 3) {
            return filterPrefix(List.of("from", "around"), args[2]);
        }
        if ("from".equalsIgnoreCase(args[2])) {
            return completeStartChunksFrom(context);
        }
        if ("around".equalsIgnoreCase(args[2])) {
            return completeStartChunksAround(context);
        }
        return List.of();
    }

    /**
     * Positions for the "from" form: 3 and 4 hold x1 z1, 5 holds "to", 6 and 7 hold x2 z2, 8 holds
     * the world and 9 holds the name. Only the keyword at length 6 and the world at length 9 get
     * suggestions. Coordinates and the free-form name get none.
     */
    private static List<String> completeStartChunksFrom(CompletionContext context) {
        String[] args = context.args();
        return switch (args.length) {
            case 6 -> filterPrefix(List.of("to"), args[5]);
            case 9 -> filterPrefix(context.worlds(), args[8]);
            default -> List.of();
        };
    }

    /**
     * Positions for the "around" form: 3 and 4 hold cx cz, 5 holds "radius", 6 holds r, 7 holds
     * the world and 8 holds the name. This is why the world slot is length 8 here but 9 in the
     * "from" form.
     */
    private static List<String> completeStartChunksAround(CompletionContext context) {
        String[] args = context.args();
        return switch (args.length) {
            case 6 -> filterPrefix(List.of("radius"), args[5]);
            case 8 -> filterPrefix(context.worlds(), args[7]);
            default -> List.of();
        };
    }

    /**
     * Each stop target has its own layout. "player" takes a name, then the save flag. "chunks"
     * takes "named", an active chunk recorder name, then the save flag. "all" takes the save flag
     * at position 3.
     */
    private static List<String> completeStop(CompletionContext context) {
        String[] args = context.args();
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            if (context.permissions().has("paperflashback.command.stop.player")) {
                options.add("player");
            }
            if (context.permissions().has("paperflashback.command.stop.chunks")) {
                options.add("chunks");
            }
            if (context.permissions().has("paperflashback.command.stop.all")) {
                options.add("all");
            }
            return filterPrefix(options, args[1]);
        }
        if (args.length < 3) {
            return List.of();
        }
        if ("player".equalsIgnoreCase(args[1])) {
            if (args.length == 3) {
                return filterPrefix(context.onlinePlayers(), args[2]);
            }
            if (args.length == 4) {
                return filterPrefix(SAVE_ARGUMENTS, args[3]);
            }
            return List.of();
        }
        if ("chunks".equalsIgnoreCase(args[1])) {
            if (args.length == 3) {
                return filterPrefix(List.of("named"), args[2]);
            }
            if (args.length == 4) {
                return filterPrefix(context.activeChunkRecorders(), args[3]);
            }
            if (args.length == 5) {
                return filterPrefix(SAVE_ARGUMENTS, args[4]);
            }
            return List.of();
        }
        // A save flag is suggested for "stop all" only at the third argument. Longer inputs fall
        // through to an empty list.
        if ("all".equalsIgnoreCase(args[1]) && args.length == 3) {
            return filterPrefix(SAVE_ARGUMENTS, args[2]);
        }
        return List.of();
    }

    /**
     * Matches case-insensitively but returns the options in their original case, drops duplicates
     * and sorts in natural String order, where uppercase sorts first. For example, options
     * ["Steve","alex","sam"] with current "S" give the prefix "s" and the result ["Steve","sam"].
     * A null current matches every option. The result of Stream.toList is unmodifiable.
     */
    private static List<String> filterPrefix(Collection<String> options, String current) {
        String prefix = current == null ? "" : current.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix))
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * A single-method interface, so a lambda or method reference can supply the permission check
     * and tests can pass fixed answers.
     */
    @FunctionalInterface
    public interface PermissionView {
        boolean has(String permission);
    }

    /**
     * Carries everything completion needs. onlinePlayers fills player slots, worlds fills world
     * slots, and activeChunkRecorders fills the slot after "stop chunks named".
     */
    public record CompletionContext(
            String[] args,
            PermissionView permissions,
            List<String> onlinePlayers,
            List<String> worlds,
            List<String> activeChunkRecorders) {
    }
}
