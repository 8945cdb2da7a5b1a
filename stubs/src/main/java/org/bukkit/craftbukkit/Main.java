// Stand-in for the server's start: boots the stand-in server in the working directory, ticks it 20 times a second and runs console lines from standard input until "stop" or the end of input.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        CraftServer server = new CraftServer(Path.of("").toAbsolutePath(), System.out, true);
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (!server.isStopped()) {
            long nextTick = System.nanoTime() + CraftServer.TICK_NANOS;
            server.tick();
            for (String line = lines.poll(); line != null && !server.isStopped(); line = lines.poll()) {
                server.runCommand(line);
            }
            TimeUnit.NANOSECONDS.sleep(nextTick - System.nanoTime());
        }
    }
}
