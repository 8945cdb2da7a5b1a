/*
 * Drives the /paperflashback command through the scripted test server and checks its exact output
 * lines. The tests cover help and usage filtered by permission, status and list formatting, the
 * debug toggle, tab completion at each argument position, admin and legacy permission nodes, and
 * the order in which argument errors and permission denials are reported. Each test starts a fresh
 * server in a temporary directory. server.run takes script lines such as join, perm, as, chat and
 * tab and returns the output they produce, with lines sent to a player prefixed by that player's
 * name in brackets.
 */
package dev.marc.flashbackrecorder.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.marc.flashbackrecorder.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    private static final String NO_PERMISSION = "You do not have permission to do that.";
    private static final String INVALID = "Invalid arguments.";
    /**
     * Usage lines carry two leading spaces; these constants are reused to build the usage expected
     * after an argument error.
     */
    private static final String START_PLAYER = "  /paperflashback start player <player|selector>";
    private static final String START_ALL = "  /paperflashback start allplayers  (arms all-players mode for current players and future joins)";
    private static final String FROM = "  /paperflashback start chunks from <x1> <z1> to <x2> <z2> [world] [name]";
    private static final String AROUND = "  /paperflashback start chunks around <cx> <cz> radius <r> [world] [name]";
    private static final String STOP_PLAYER = "  /paperflashback stop player <player|selector> [save=true|false]";
    private static final String STOP_CHUNKS = "  /paperflashback stop chunks named <name> [save=true|false]";
    private static final String STOP_ALL = "  /paperflashback stop all [save=true|false]";
    /**
     * Full usage as shown to the console, in display order.
     */
    private static final List<String> ALL_USAGE = List.of("  /paperflashback help", "  /paperflashback status", "  /paperflashback list",
            "  /paperflashback doctor", "  /paperflashback reload", "  /paperflashback debug <on|off>", START_PLAYER, START_ALL, FROM, AROUND,
            STOP_PLAYER, STOP_CHUNKS, STOP_ALL);

    @TempDir
    Path root;

    /**
     * Builds expected output: a header line followed by the given lines, each with the prefix
     * added, for example "[Bob] " for lines sent to Bob.
     */
    private static List<String> with(String first, List<String> rest, String prefix) {
        List<String> lines = new ArrayList<>();
        lines.add(first);
        lines.addAll(rest);
        return lines.stream().map(line -> prefix + line).toList();
    }

    /**
     * Runs a tab request as the given sender and returns the last output line without its
     * "Completions: " prefix, which is a comma-separated list or an empty string.
     */
    private static String complete(TestServer server, String sender, String line) {
        return server.run("tab " + sender + " paperflashback " + line).getLast().substring("Completions: ".length());
    }

    @Test
    void helpListsTheUsageTheSenderMayUse() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            List<String> help = with("Paper Flashback commands:", ALL_USAGE, "");
            // The bare command behaves like help.
            assertEquals(help, server.run("paperflashback"));
            assertEquals(help, server.run("paperflashback help"));
            // Bob gets the base use node plus only the status command node; Eve gets nothing.
            server.run("join Bob", "perm Bob paperflashback.use", "perm Bob paperflashback.command.status", "join Eve");
            List<String> bobUsage = List.of("  /paperflashback help", "  /paperflashback status");
            assertEquals(with("Paper Flashback commands:", bobUsage, "[Bob] "), server.run("as Bob paperflashback help"));
            // An unknown subcommand prints its own header but the same usage list, limited to what
            // Bob may run.
            assertEquals(with("Unknown subcommand.", bobUsage, "[Bob] "), server.run("as Bob paperflashback foo"));
            // Without the base use node even help is denied.
            assertEquals(List.of("[Eve] " + NO_PERMISSION), server.run("as Eve paperflashback help"));
        }
    }

    @Test
    void statusShowsSummaryAndOneLinePerRecording() throws Exception {
        // Chat packets are recorded here so the player recording has a chat packet to count in its
        // compatibility counters.
        try (TestServer server = TestServer.start(root, "ignore_chat_packets: false")) {
            // The summary is six lines; the two recording counts are its last two.
            List<String> summary = List.of("Recording status:", " - all-players mode armed: no", " - auto-start new joins while armed: yes",
                    " - auto-resume on rejoin because of all-players mode: no", " - active player recordings: 0", " - active chunk recordings: 0");
            List<String> empty = new ArrayList<>(summary);
            empty.add("No recordings are running.");
            assertEquals(empty, server.run("paperflashback status"));
            server.run("join Alex", "paperflashback start player Alex", "paperflashback start chunks around 0 0 radius 1 world arena");
            // Ticks are advanced around the chat so the recorders run before status is read.
            server.tick(3);
            server.run("chat Alex hello");
            server.tick(3);
            List<String> status = server.run("paperflashback status");
            assertEquals(summary.subList(0, 4), status.subList(0, 4));
            assertEquals(List.of(" - active player recordings: 1", " - active chunk recordings: 1"), status.subList(4, 6));
            var manager = server.plugin().recorderManager();
            Path player = manager.playerRecorder(server.server.getPlayerExact("Alex").getUniqueId()).orElseThrow().outputPath();
            Path chunks = manager.chunkRecorder("arena").orElseThrow().outputPath();
            // Regex for the middle of each recording line: elapsed seconds, a buffered size with
            // an optional K, M, G or T prefix, the health state and the compatibility counters,
            // with %d filled by the expected translated count.
            String counters = " \\| \\d+s \\| [\\d.]+ [KMGT]?B buffered \\| HEALTHY \\| compat skipped=0, unwrapped=0, translated=%d, failures=0, unsupported=none \\| ";
            // Six summary lines plus one line per recording.
            assertEquals(8, status.size());
            // The player recording reports translated=1 after the chat and the chunk recording
            // translated=0; the path is quoted so its characters match literally.
            assertTrue(status.get(6).matches(" - PLAYER Alex" + counters.formatted(1) + Pattern.quote(player.toString())), status.get(6));
            assertTrue(status.get(7).matches(" - CHUNK arena" + counters.formatted(0) + Pattern.quote(chunks.toString())), status.get(7));
        }
    }

    @Test
    void listShowsTwentyNewestAndMarksPartial() throws Exception {
        // Builds an index of 21 old chunk recordings e0 to e20, whose finish times 1000 to 1020
        // rise with the index; only e7 is marked partial.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i <= 20; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"e%d\",\"type\":\"CHUNK\",\"world\":\"world\",\"path\":\"/old/e%d.zip\",\"startedAtEpochMilli\":%d,\"finishedAtEpochMilli\":%d,\"partial\":%b}"
                    .formatted(i, i, i, 1000 + i, i == 7));
        }
        Files.createDirectories(root.resolve("recordings"));
        Files.writeString(root.resolve("recordings/index.json"), json.append("]"));
        try (TestServer server = TestServer.start(root)) {
            // A recording stopped now finishes later than every indexed one, so it must be listed
            // first.
            server.run("join Alex", "paperflashback start player Alex");
            server.tick(3);
            server.run("paperflashback stop player Alex");
            Path zip = server.awaitZips("players", 1).getFirst();
            // Polls until the index holds 22 entries: the 21 old ones plus the new one.
            TestServer.await(() -> server.plugin().recorderManager().indexedRecordings().size() == 22);
            List<String> expected = new ArrayList<>(List.of("Saved recordings:", " - PLAYER Alex | " + zip));
            // Twenty entries follow the header: the new recording, then e20 down to e2, so the two
            // oldest, e0 and e1, are cut; e7 gets a partial suffix.
            for (int i = 20; i >= 2; i--) {
                expected.add(" - CHUNK e" + i + " | /old/e" + i + ".zip" + (i == 7 ? " | partial" : ""));
            }
            // Log lines from the stop are filtered out before comparing.
            assertEquals(expected, server.run("paperflashback list").stream().filter(line -> !line.startsWith("[INFO]")).toList());
        }
        // A fresh root with no index reports no saved recordings.
        try (TestServer server = TestServer.start(root.resolve("empty"))) {
            assertEquals(List.of("No saved recordings."), server.run("paperflashback list"));
        }
    }

    @Test
    void debugSwitchesDebugLoggingUntilReload() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex", "join Bob", "join Cid");
            assertEquals(List.of("Debug logging enabled."), server.run("paperflashback debug on"));
            // With debug on, starting a recording emits one matching log line.
            assertEquals(1, TestServer.matching(server.run("paperflashback start player Alex"), "Starting player recording for Alex").size());
            // The on and off argument is matched case-insensitively.
            assertEquals(List.of("Debug logging disabled."), server.run("paperflashback debug OFF"));
            assertEquals(List.of("Started recording Bob."), server.run("paperflashback start player Bob"));
            List<String> invalid = List.of(INVALID, "  /paperflashback debug <on|off>");
            assertEquals(invalid, server.run("paperflashback debug maybe"));
            // A bad or missing argument shows the error and only the debug usage.
            assertEquals(invalid, server.run("paperflashback debug"));
            // Reload turns debug logging back off, so Cid's start has no debug line.
            server.run("paperflashback debug on", "paperflashback reload");
            List<String> cid = server.run("paperflashback start player Cid");
            assertTrue(cid.contains("Started recording Cid.") && TestServer.matching(cid, "Starting player recording").isEmpty(), cid::toString);
        }
    }

    @Test
    void tabCompletesEveryPositionFilteredByPermission() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // Bob gets the use node plus start.player and stop.all only, and Eve gets no node; a
            // chunk recording named arena is running so it can be completed by name.
            server.run("join Alex", "join Bob", "join Eve", "perm Bob paperflashback.use", "perm Bob paperflashback.command.start.player",
                    "perm Bob paperflashback.command.stop.all", "paperflashback start chunks around 0 0 radius 0 world arena");
            // Each pair is the text typed after the command and the console's expected
            // completions. A trailing space asks for the next argument, and a partial word is
            // matched case-insensitively, so W offers both worlds and SAVE=T gives save=true. An
            // empty result means no suggestions, as for the free-text name after the world.
            String[][] cases = {
                    {"", "debug, doctor, help, list, reload, start, status, stop"},
                    {"debug ", "off, on"},
                    {"start ", "allplayers, chunks, player"},
                    {"start player ", "Alex, Bob, Eve"},
                    {"start chunks ", "around, from"},
                    {"start chunks from 0 0 ", "to"},
                    {"start chunks from 0 0 to 1 1 ", "world, world_nether"},
                    {"start chunks from 0 0 to 1 1 world ", ""},
                    {"start chunks around 0 0 ", "radius"},
                    {"start chunks around 0 0 radius 1 W", "world, world_nether"},
                    {"stop ", "all, chunks, player"},
                    {"stop player A", "Alex"},
                    {"stop player Alex ", "save=false, save=true"},
                    {"stop chunks ", "named"},
                    {"stop chunks named ", "arena"},
                    {"stop chunks named arena SAVE=T", "save=true"},
                    {"stop all ", "save=false, save=true"},
                    {"status ", ""}};
            for (String[] entry : cases) {
                assertEquals(entry[1], complete(server, "console", entry[0]), entry[0]);
            }
            // Bob sees help plus only the subcommands and branches his nodes allow.
            assertEquals("help, start, stop", complete(server, "Bob", ""));
            assertEquals("player", complete(server, "Bob", "start "));
            assertEquals("all", complete(server, "Bob", "stop "));
            // Eve, without the use node, gets no completions at all.
            assertEquals("", complete(server, "Eve", ""));
        }
    }

    @Test
    void fullyTypedSubcommandCompletesToItself() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // A full word without a trailing space completes only to itself, so stop does not also
            // offer status.
            assertEquals("stop", complete(server, "console", "stop"));
            assertEquals("status", complete(server, "console", "status"));
        }
    }

    @Test
    void adminAndLegacyNodesGrantTheCommand() throws Exception {
        // With automatic player recording enabled, the joins below leave exactly one player
        // recording active.
        try (TestServer server = TestServer.start(root, "automatic_player_recording_enabled: true")) {
            server.run("perm Ada paperflashback.admin", "perm Max paperflashback.auto", "join Ada", "join Max");
            // The admin node alone grants every subcommand.
            assertEquals(with("Paper Flashback commands:", ALL_USAGE, "[Ada] "), server.run("as Ada paperflashback"));
            assertTrue(server.run("as Ada paperflashback status").contains("[Ada]  - active player recordings: 1"));
            // Leo holds only legacy flashrec nodes, which grant help and list and nothing else.
            server.run("join Leo", "perm Leo flashrec.command.use", "perm Leo flashrec.command.list");
            assertEquals(with("Paper Flashback commands:", List.of("  /paperflashback help", "  /paperflashback list"), "[Leo] "),
                    server.run("as Leo paperflashback"));
            assertEquals(List.of("[Leo] No saved recordings."), server.run("as Leo paperflashback list"));
            assertEquals(List.of("[Leo] " + NO_PERMISSION), server.run("as Leo paperflashback status"));
        }
    }

    @Test
    void startArgumentErrorsAndPermissionOrder() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Bob", "perm Bob paperflashback.use");
            // A malformed selector is an argument error, while @s from the console or an unknown
            // name parses but matches nobody.
            assertEquals(List.of(INVALID, START_PLAYER), server.run("paperflashback start player @x"));
            assertEquals(List.of("No players matched."), server.run("paperflashback start player @s"));
            assertEquals(List.of("No players matched."), server.run("paperflashback start player Nobody"));
            // A bare start lists all four start forms; chunk errors list only the two chunk forms.
            assertEquals(List.of(INVALID, START_PLAYER, START_ALL, FROM, AROUND), server.run("paperflashback start"));
            assertEquals(List.of(INVALID, FROM, AROUND), server.run("paperflashback start chunks from 0 x to 1 1"));
            assertEquals(List.of(INVALID, FROM, AROUND), server.run("paperflashback start chunks from 0 0 too 1 1"));
            assertEquals(List.of(INVALID, FROM, AROUND), server.run("paperflashback start chunks around 0 0 radius"));
            // A trailing argument that is not a known world gets its own message.
            assertEquals(List.of("Unknown world.", FROM, AROUND), server.run("paperflashback start chunks around 0 0 radius 1 nowhere"));
            assertEquals(List.of(INVALID, STOP_PLAYER, STOP_CHUNKS, STOP_ALL), server.run("paperflashback stop"));
            // For start player, the missing argument is reported to Bob before his missing
            // permission is checked.
            assertEquals(List.of("[Bob] " + INVALID, "[Bob] " + START_PLAYER), server.run("as Bob paperflashback start player"));
            assertEquals(List.of("[Bob] " + NO_PERMISSION), server.run("as Bob paperflashback start player Bob"));
            // For start chunks the permission check comes first: the same bad coordinate that
            // gives the console an argument error gives Bob a denial.
            assertEquals(List.of("[Bob] " + NO_PERMISSION), server.run("as Bob paperflashback start chunks from 0 x to 1 1"));
            // None of the failed commands left a recording running.
            assertTrue(server.plugin().recorderManager().statuses().isEmpty());
        }
    }

    @Test
    void saveFlagIsParsedBeforePermissionAndAnywhere() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Bob", "perm Bob paperflashback.use");
            // The save flag is validated before the permission check, so Bob sees the save error
            // for a bad value but a denial once the value is valid.
            assertEquals(List.of("The save argument must be save=true or save=false.", STOP_ALL), server.run("paperflashback stop all save=maybe"));
            assertEquals(List.of("[Bob] The save argument must be save=true or save=false.", "[Bob] " + STOP_ALL), server.run("as Bob paperflashback stop all save=maybe"));
            assertEquals(List.of("[Bob] " + NO_PERMISSION), server.run("as Bob paperflashback stop all save=true"));
            // Two chunk recordings, a and b, to be stopped with different save flags.
            server.run("paperflashback start chunks around 0 0 radius 0 world a", "paperflashback start chunks around 0 0 radius 0 world b");
            server.tick(3);
            // A bare false counts as the save flag, and save=TRUE is matched case-insensitively.
            server.run("paperflashback stop chunks named a false", "paperflashback stop chunks named b save=TRUE");
            // Only b is saved: one zip under chunks/b, one index entry, and nothing under
            // chunks/a.
            server.awaitZips("chunks/b", 1);
            TestServer.await(() -> server.plugin().recorderManager().indexedRecordings().size() == 1);
            assertEquals(List.of(), TestServer.zips(server.recordings().resolve("chunks/a")));
        }
    }
}
