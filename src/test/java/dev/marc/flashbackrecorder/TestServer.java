package dev.marc.flashbackrecorder;

import dev.marc.flashbackrecorder.flashback.FlashbackActionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;

/**
 * Runs the stand-in server in-process in a folder of its own, as org.bukkit.craftbukkit.Main does,
 * and reads what the plugin prints and writes.
 */
public final class TestServer implements AutoCloseable {
    public final Path root;
    public final CraftServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Starts without writing a config.yml first, so the plugin writes its defaults.
     */
    public TestServer(Path root, boolean withProtocolLib) throws IOException {
        this.root = root;
        this.server = new CraftServer(root, new PrintStream(output, true, StandardCharsets.UTF_8), withProtocolLib);
        server.start();
    }

    /**
     * Starts with the bundled config.yml, output_root under root and each "key: value" setting
     * replacing the default line of that key.
     */
    public static TestServer start(Path root, String... settings) throws IOException {
        String config;
        try (InputStream defaults = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
        }
        config = config.replaceAll("(?m)^output_root: .*$", "output_root: '" + root.resolve("recordings") + "'");
        for (String setting : settings) {
            config = config.replaceAll("(?m)^" + setting.substring(0, setting.indexOf(':')) + ": .*$", setting);
        }
        Files.createDirectories(root.resolve("plugins/PaperFlashback"));
        Files.writeString(root.resolve("plugins/PaperFlashback/config.yml"), config);
        return new TestServer(root, true);
    }

    public FlashbackRecorderPlugin plugin() {
        return (FlashbackRecorderPlugin) Bukkit.getPluginManager().getPlugin("PaperFlashback");
    }

    public Path recordings() {
        return root.resolve("recordings");
    }

    /**
     * Runs console lines and returns what was printed meanwhile.
     */
    public List<String> run(String... lines) {
        int start = output().size();
        for (String line : lines) {
            server.runCommand(line);
        }
        List<String> printed = output();
        return new ArrayList<>(printed.subList(start, printed.size()));
    }

    public List<String> output() {
        return output.toString(StandardCharsets.UTF_8).lines().toList();
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
        }
    }

    /**
     * Waits up to ten seconds for the condition, as recordings are written by worker threads.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10_000L; !condition.getAsBoolean(); Thread.sleep(20L)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
        }
    }

    /**
     * The zips under a folder of the output root, once there are at least count of them.
     */
    public List<Path> awaitZips(String folder, int count) throws InterruptedException {
        Path directory = recordings().resolve(folder);
        await(() -> zips(directory).size() >= count);
        return zips(directory);
    }

    public static List<Path> zips(Path directory) {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(directory)) {
            return files.filter(file -> file.toString().endsWith(".zip")).sorted().toList();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static byte[] entry(Path zip, String name) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return file.getEntry(name) == null ? null : file.getInputStream(file.getEntry(name)).readAllBytes();
        }
    }

    public static List<String> entries(Path zip) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return file.stream().map(java.util.zip.ZipEntry::getName).toList();
        }
    }

    /**
     * The actions of a chunk file in order, each named by its identifier's last part; a game or
     * configuration packet adds its packet id ("game_packet minecraft:login"), and actions of the
     * snapshot section start with "snapshot ".
     */
    public static List<String> actions(byte[] chunk) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk);
        buffer.getInt();
        List<String> identifiers = new ArrayList<>();
        for (int count = readVarInt(buffer), index = 0; index < count; index++) {
            identifiers.add(readUtf(buffer));
        }
        int snapshotEnd = buffer.getInt() + buffer.position();
        List<String> actions = new ArrayList<>();
        while (buffer.hasRemaining()) {
            boolean snapshot = buffer.position() < snapshotEnd;
            String identifier = identifiers.get(readVarInt(buffer));
            byte[] payload = new byte[buffer.getInt()];
            buffer.get(payload);
            String action = identifier.substring(identifier.lastIndexOf('/') + 1);
            if (identifier.equals(FlashbackActionType.GAME_PACKET.identifier()) || identifier.equals(FlashbackActionType.CONFIGURATION_PACKET.identifier())) {
                action += " " + readUtf(ByteBuffer.wrap(payload));
            }
            actions.add(snapshot ? "snapshot " + action : action);
        }
        return actions;
    }

    private static int readVarInt(ByteBuffer buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte current = buffer.get();
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
    }

    private static String readUtf(ByteBuffer buffer) {
        byte[] bytes = new byte[readVarInt(buffer)];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.shutdown();
    }

    public static List<String> matching(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).toList();
    }
}
