package org.evromex.mituvamenu;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Scheduler abstraction required by EasyMenu. */
public interface EasyScheduler {

    /** Schedules work on the global/main thread. */
    void runGlobal(@NotNull Runnable task);

    /** Schedules work on an asynchronous worker thread. */
    void runAsync(@NotNull Runnable task);

    /** Schedules work on a player's scheduler. */
    void runForPlayer(@NotNull Player player, @NotNull Runnable task);

    /**
     * Schedules delayed work on a player's scheduler.
     *
     * @return a handle that can cancel the task when supported by the platform
     */
    @NotNull
    ScheduledHandle runLaterForPlayer(@NotNull Player player, long delayTicks, @NotNull Runnable task);
}
