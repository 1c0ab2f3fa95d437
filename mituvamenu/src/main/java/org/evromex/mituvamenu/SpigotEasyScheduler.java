/*
 * Implements the scheduler on plain Bukkit. Global and per-player work goes to the main-thread
 * scheduler, async work to the supplied executor, and delayed work to runTaskLater, returned as a
 * cancellable handle.
 */
package org.evromex.mituvamenu;

import java.util.concurrent.Executor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/** Spigot scheduler using the Bukkit main-thread scheduler and an async executor. */
public final class SpigotEasyScheduler implements EasyScheduler {

    private final Plugin plugin;
    private final Executor asyncExecutor;

    public SpigotEasyScheduler(@NotNull Plugin plugin, @NotNull Executor asyncExecutor) {
        this.plugin = plugin;
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public void runGlobal(@NotNull Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    @Override
    public void runAsync(@NotNull Runnable task) {
        asyncExecutor.execute(task);
    }

    @Override
    public void runForPlayer(@NotNull Player player, @NotNull Runnable task) {
        // Bukkit runs all player work on its one main thread, so the player argument is not needed
        // to choose a thread.
        runGlobal(task);
    }

    @Override
    @NotNull
    public ScheduledHandle runLaterForPlayer(@NotNull Player player, long delayTicks, @NotNull Runnable task) {
        // Delays below one tick are raised to one, so even a delay of 0 runs on a later tick.
        BukkitTask scheduled = plugin.getServer().getScheduler().runTaskLater(plugin, task, Math.max(1L, delayTicks));
        // Cancelling the returned handle cancels the underlying Bukkit task.
        return scheduled::cancel;
    }
}
