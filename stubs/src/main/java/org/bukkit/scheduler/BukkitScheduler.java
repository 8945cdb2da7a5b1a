// Stand-in for Bukkit's scheduler: repeating tasks run on the server thread as the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();

    public void runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        tasks.add(new Task(plugin, runnable, Math.max(1L, period), new long[]{Math.max(1L, delay)}));
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    /**
     * Called once per server tick. A task that throws is logged and keeps its schedule.
     */
    public void tick() {
        for (Task task : new ArrayList<>(tasks)) {
            if (--task.countdown()[0] > 0) {
                continue;
            }
            task.countdown()[0] = task.period();
            try {
                task.runnable().run();
            } catch (RuntimeException exception) {
                task.plugin().getLogger().log(Level.WARNING, "Task threw an exception", exception);
            }
        }
    }

    private record Task(Plugin plugin, Runnable runnable, long period, long[] countdown) {
    }
}
