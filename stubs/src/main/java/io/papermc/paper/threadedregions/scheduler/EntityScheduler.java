// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.EntityScheduler):
// tasks that follow an entity and retire when it leaves.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Runs the task after the delay, or retired instead when the entity is gone; false if it is gone already. */
    boolean execute(Plugin plugin, Runnable task, Runnable retired, long delayTicks);

    /** Runs the task after the delay; null if the entity is gone already. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
