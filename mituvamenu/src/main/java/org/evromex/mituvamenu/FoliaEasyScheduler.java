/*
 * EasyScheduler for Folia: global work goes to the global region scheduler, async work to the
 * supplied executor, and player work to each entity's own scheduler.
 */
package org.evromex.mituvamenu;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.Executor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Folia scheduler using the global region scheduler, an async executor, and entity schedulers. */
public final class FoliaEasyScheduler implements EasyScheduler {

    private final Plugin plugin;
    private final Executor asyncExecutor;

    public FoliaEasyScheduler(@NotNull Plugin plugin, @NotNull Executor asyncExecutor) {
        this.plugin = plugin;
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public void runGlobal(@NotNull Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public void runAsync(@NotNull Runnable task) {
        asyncExecutor.execute(task);
    }

    @Override
    public void runForPlayer(@NotNull Player player, @NotNull Runnable task) {
        // Runs after a 1-tick delay with no retired callback, so nothing runs if the entity is
        // removed first.
        player.getScheduler().execute(plugin, task, null, 1L);
    }

    @Override
    @NotNull
    public ScheduledHandle runLaterForPlayer(@NotNull Player player, long delayTicks, @NotNull Runnable task) {
        ScheduledTask scheduled = player.getScheduler()
                .runDelayed(plugin, ignored -> task.run(), null, Math.max(1L, delayTicks));
        // The returned handle cancels the underlying Folia task.
        return scheduled::cancel;
    }
}
