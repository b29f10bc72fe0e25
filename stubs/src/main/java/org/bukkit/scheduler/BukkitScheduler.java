// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Paper API's scheduler: tasks run on the server's main thread, counted in ticks of 1/20 s.
 * Safe to call from any thread.
 */
public class BukkitScheduler {

    private static final class Task {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick = 0;

    /** On the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        add(plugin, task, delay, -1);
    }

    /**
     * Paper returns a BukkitTask here; this stub returns nothing, so only cancelTasks can stop a
     * timer.
     */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        add(plugin, task, delay, Math.max(1, period));
    }

    /**
     * Paper throws IllegalPluginAccessException when a disabled plugin schedules a task; this stub
     * accepts it and tick skips it.
     */
    private synchronized void add(Plugin plugin, Runnable body, long delay, long period) {
        tasks.add(new Task(plugin, body, currentTick + Math.max(1, delay), period));
    }

    /** Drops every task of a plugin, as disabling it does. */
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** One tick of the main thread: runs every task that is due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) if (task.due <= currentTick) due.add(task);
            tasks.removeIf(t -> t.due <= currentTick && t.period < 0);
            for (Task task : due) if (task.period > 0) task.due = currentTick + task.period;
        }
        for (Task task : due) {
            if (!task.plugin.isEnabled()) continue;
            try {
                task.body.run();
            } catch (RuntimeException e) {
                task.plugin.getLogger().log(Level.SEVERE, "Task of " + task.plugin.getName() + " failed", e);
            }
        }
    }
}
