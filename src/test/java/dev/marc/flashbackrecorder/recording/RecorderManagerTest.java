/*
 * Checks how the recording manager answers start and stop commands and applies limits and rejoin
 * rules, all through commands on an in-process server. An unsaved stop must leave its directory
 * under .in-progress with a manifest and a partial chunk. Saved stops, limit stops and quits
 * produce zips that the tests wait for. Limit tests pair each limit with a restart flag: only the
 * flag of the limit actually hit starts the recording again under the same name.
 */
package dev.marc.flashbackrecorder.recording;

import static dev.marc.flashbackrecorder.recording.PlayerRecordingTest.recorded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.marc.flashbackrecorder.TestServer;
import dev.marc.flashbackrecorder.flashback.FlashbackChunkInspector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecorderManagerTest {
    @TempDir
    Path root;

    @Test
    void stopRepliesAndUnsavedStopLeavesTheCheckpoint() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // A player recording and a chunk recording run side by side, so both stop paths can be
            // checked.
            server.run("join Alex", "paperflashback start player Alex", "paperflashback start chunks around 0 0 radius 0 world arena");
            assertTrue(server.run("paperflashback start player Alex").contains("That player is already being recorded."));
            server.tick(25);
            // save=false here and a bare false on the chunk stop both mean stopping without
            // saving.
            assertTrue(server.run("paperflashback stop player Alex save=false").contains("Stopped recording Alex."));
            assertTrue(server.run("paperflashback stop player Alex").contains("That player is not being recorded."));
            assertTrue(server.run("paperflashback stop chunks named arena false").contains("Stopped chunk recording arena."));
            assertTrue(server.run("paperflashback stop chunks named arena").contains("No chunk recording with that name is running."));
            // The unsaved stops finish asynchronously, so waiting for both log lines keeps
            // .in-progress from being read too early.
            TestServer.await(() -> TestServer.matching(server.output(), "Recording stopped without save for").size() == 2);
            List<Path> kept;
            try (Stream<Path> directories = Files.list(server.recordings().resolve(".in-progress"))) {
                kept = directories.toList();
            }
            // Each unsaved recording keeps its own directory, with recovery.json and a partial
            // chunk holding all 25 ticks.
            assertEquals(2, kept.size());
            for (Path directory : kept) {
                assertTrue(Files.exists(directory.resolve("recovery.json")));
                assertEquals(25, FlashbackChunkInspector.countTicks(directory.resolve("current.partial.flashback")));
            }
            assertEquals(List.of(), TestServer.zips(server.recordings()));
            // Alex is still online, so arming all-players starts a recording for him again.
            server.run("paperflashback start allplayers");
            // The first stop all also disarms all-players mode and says so. The second finds it
            // already disarmed. Alex's recording is saved as the one zip.
            assertTrue(server.run("paperflashback stop all").contains("Stopped all recordings and disarmed all-players mode."));
            assertTrue(server.run("paperflashback stop all").contains("Stopped all recordings."));
            server.awaitZips("players", 1);
        }
    }

    @Test
    void limitsStopWithSaveAndRestart() throws Exception {
        try (TestServer server = TestServer.start(root, "max_duration: 1s", "restart_after_max_duration: true")) {
            server.run("join Alex", "paperflashback start player Alex", "paperflashback start chunks around 0 0 radius 0 world arena");
            // The limit is checked on a tick: the 1100 ms sleep passes the 1 s limit, and the next
            // tick stops both recordings with a save.
            server.tick(1);
            Thread.sleep(1100);
            server.tick(1);
            server.awaitZips("players", 1);
            server.awaitZips("chunks/arena", 1);
            // With the restart flag set, both targets are recording again after their zips are
            // saved.
            assertTrue(recorded(server, "PLAYER Alex"));
            assertTrue(recorded(server, "CHUNK arena"));
        }
        try (TestServer server = TestServer.start(root.resolve("size"), "max_file_size: 1KB", "restart_after_max_file_size: true")) {
            server.run("join Alex", "paperflashback start player Alex");
            // A single tick of a player recording already exceeds 1 KB.
            server.tick(1);
            server.awaitZips("players", 1);
            assertTrue(recorded(server, "PLAYER Alex"));
        }
    }

    @Test
    void aRestartNeedsTheFlagOfTheLimitThatWasHit() throws Exception {
        // The duration limit is hit but only the size flag is set, so the recording stays stopped.
        try (TestServer server = TestServer.start(root, "max_duration: 1s", "restart_after_max_file_size: true")) {
            server.run("join Alex", "paperflashback start player Alex");
            Thread.sleep(1100);
            server.tick(1);
            server.awaitZips("players", 1);
            assertFalse(recorded(server, "PLAYER Alex"));
        }
        // The reverse case: the size limit is hit with only the duration flag set.
        try (TestServer server = TestServer.start(root.resolve("size"), "max_file_size: 1KB", "restart_after_max_duration: true")) {
            server.run("join Alex", "paperflashback start player Alex");
            server.tick(1);
            server.awaitZips("players", 1);
            assertFalse(recorded(server, "PLAYER Alex"));
        }
    }

    @Test
    void rejoinsResumeUntilStopAllForgetsEveryTarget() throws Exception {
        // With this option, players who join after arming are not recorded. Only Alex, online at
        // arming, becomes a target.
        try (TestServer server = TestServer.start(root, "all_players_mode_auto_record_new_joins: false")) {
            server.run("join Alex", "paperflashback start allplayers", "join Bea", "join Cy");
            assertFalse(recorded(server, "PLAYER Bea"));
            // Bea and Cy become explicit targets. Stopping Cy removes him, so his rejoin is not
            // recorded, while Alex's rejoin resumes.
            server.run("paperflashback start player Bea", "paperflashback start player Cy", "paperflashback stop player Cy",
                    "quit Alex", "join Alex", "quit Cy", "join Cy");
            assertTrue(recorded(server, "PLAYER Alex"));
            assertFalse(recorded(server, "PLAYER Cy"));
            // stop all forgets every target, so neither Alex nor Bea is recorded on rejoining.
            server.run("quit Alex", "quit Bea", "paperflashback stop all", "join Alex", "join Bea");
            assertFalse(recorded(server, "PLAYER Alex"));
            assertFalse(recorded(server, "PLAYER Bea"));
            // Four zips: Alex's from each of his two quits, Cy's explicit stop and Bea's quit.
            server.awaitZips("players", 4);
        }
    }
}
