package dev.marc.flashbackrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
    @TempDir
    Path root;

    @Test
    void enableWritesDefaultsLoadsIndexRecoversAndStartsTap() throws Exception {
        Files.createDirectories(root.resolve("recordings"));
        Files.writeString(root.resolve("recordings/index.json"), "[{\"name\":\"Old\",\"type\":\"CHUNK\",\"world\":\"world\",\"path\":\"old.zip\","
                + "\"startedAtEpochMilli\":1,\"finishedAtEpochMilli\":2,\"partial\":true}]");
        try (TestServer server = TestServer.start(root)) {
            assertEquals(resource("messages.yml"), Files.readString(root.resolve("plugins/PaperFlashback/messages.yml")));
            assertEquals(List.of("[INFO] ProtocolLib 5.4.0-stand-in detected.",
                    "[INFO] Packet tap registered 22 PLAY server packet types and 4 CONFIGURATION server packet types.",
                    "[WARNING] Packet capture categories unavailable on this runtime: sounds and particles, custom payloads, resource packs",
                    "[INFO] Recovery ran: recovered=0, skipped=0, failed=0", "[INFO] Paper version: Paper stand-in 1.21.11-stand-in (Minecraft 1.21.11)",
                    "[INFO] Packet capture initialized: true", "[INFO] Registered packet types: PLAY=22, CONFIGURATION=4",
                    "[INFO] Output root: " + server.recordings()), server.output().subList(2, 10).stream().map(line -> line.replace(" [PaperFlashback]", "")).toList());
            assertEquals(List.of("Saved recordings:", " - CHUNK Old | old.zip | partial"), server.run("paperflashback list"));
        }
    }

    @Test
    void enableFailsWithoutProtocolLib() throws Exception {
        try (TestServer server = new TestServer(root, false)) {
            assertEquals(resource("config.yml"), Files.readString(root.resolve("plugins/PaperFlashback/config.yml")));
            assertTrue(server.output().contains("[SEVERE] [PaperFlashback] Failed to enable Paper Flashback: ProtocolLib is required but was not found. "
                    + "Install a ProtocolLib build compatible with Paper 1.21.11."));
            assertEquals(List.of("Unknown command: paperflashback"), server.run("paperflashback status"));
        }
    }

    @Test
    void reloadRereadsFilesSavesRecordingsAndRestartsServices() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex", "paperflashback start player Alex");
            server.tick(5);
            edit("messages.yml", "Configuration reloaded.", "Reloaded again.");
            edit("config.yml", "recover_unsaved_recordings: true", "recover_unsaved_recordings: false");
            edit("config.yml", "players/{uuid}/{timestamp}", "again/{username}");
            List<String> reply = server.run("paperflashback reload");
            assertEquals(List.of("[INFO] [PaperFlashback] Recovery skipped: disabled by config", "Reloaded again."),
                    List.of(reply.get(reply.size() - 6), reply.getLast()));
            assertEquals(1, TestServer.zips(server.recordings().resolve("players")).size());
            assertEquals("No recordings are running.", server.run("paperflashback status").getLast());
            server.run("paperflashback start player Alex", "paperflashback stop player Alex");
            assertEquals(server.recordings().resolve("again/Alex.zip"), server.awaitZips("again", 1).getFirst());
            TestServer.await(() -> TestServer.matching(server.run("paperflashback list"), " - PLAYER Alex | ").size() == 2);
        }
    }

    @Test
    void reloadFailsWhenTheIndexCannotBeRead() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex", "paperflashback start player Alex");
            Files.createDirectories(server.recordings().resolve("index.json"));
            List<String> reply = server.run("paperflashback reload");
            assertTrue(reply.getFirst().startsWith("[WARNING] [PaperFlashback] Reload failed: "), reply.getFirst());
            assertEquals(List.of("Reload failed. See the server log for details."), reply.subList(1, reply.size()));
            assertEquals(" - active player recordings: 1", server.run("paperflashback status").get(4));
        }
    }

    @Test
    void doctorReportsCaptureStorageModesAndCounters() throws Exception {
        try (TestServer server = TestServer.start(root, "all_players_mode_auto_record_new_joins: false")) {
            server.run("paperflashback start allplayers");
            assertEquals(Stream.concat(Stream.of("Paper Flashback diagnostics:"), Stream.of("ProtocolLib detected: yes",
                    "ProtocolLib version: 5.4.0-stand-in", "Packet tap initialized: yes", "Registered PLAY packet types: 22",
                    "Registered CONFIGURATION packet types: 4", "Output root: " + server.recordings(), "Output root writable: yes",
                    "Recovery status: recovered=0, skipped=0, failed=0", "All-players mode armed: yes", "All-players auto-record new joins while armed: no",
                    "All-players auto-resume on rejoin active: yes", "Active player recordings: 0", "Active recordings: 0", "Active recording degraded: no",
                    "Compatibility packets written: 0", "Compatibility packets skipped: 0", "Compatibility bundles unwrapped: 0",
                    "Compatibility packets translated: 0", "Compatibility failures: 0", "Unsupported packet types encountered: none",
                    "Degraded feature categories: sounds and particles, custom payloads, resource packs").map(line -> " - " + line)).toList(),
                    server.run("paperflashback doctor"));
            Files.delete(server.recordings());
            Files.createFile(server.recordings());
            assertTrue(server.run("paperflashback doctor").contains(" - Output root writable: no"));
        }
    }

    @Test
    void stoppingTheServerSavesEveryRunningRecording() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alex", "paperflashback start player Alex", "paperflashback start chunks around 0 0 radius 1 world arena");
            server.tick(10);
            server.run("stop");
            assertEquals(1, TestServer.zips(server.recordings().resolve("players")).size());
            assertEquals(1, TestServer.zips(server.recordings().resolve("chunks/arena")).size());
        }
    }

    private void edit(String file, String from, String to) throws IOException {
        Path path = root.resolve("plugins/PaperFlashback").resolve(file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    private static String resource(String name) throws IOException {
        try (InputStream input = PluginLifecycleTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
