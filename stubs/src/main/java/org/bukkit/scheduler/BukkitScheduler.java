// Stand-in for the Bukkit/Spigot server: runs each task when its tick comes.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final class Task {
        long due;
        final long period;
        final Runnable runnable;

        Task(long due, long period, Runnable runnable) {
            this.due = due;
            this.period = period;
            this.runnable = runnable;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * This returns nothing and ignores plugin; Bukkit returns a BukkitTask for cancelling and
     * refuses a plug-in that is not enabled.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + delay, 0, task));
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(currentTick + delay, period, task));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due <= currentTick) {
                task.runnable.run();
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
