// Part of the stand-in server: a task waiting on the main thread for its tick.
package standin;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.scheduler.BukkitTask;

final class Task implements BukkitTask, ScheduledTask {
    final long dueTick;
    final StandInPlayer owner;
    final Runnable retired;
    private final Consumer<ScheduledTask> body;
    private volatile boolean cancelled;

    Task(long dueTick, StandInPlayer owner, Consumer<ScheduledTask> body, Runnable retired) {
        this.dueTick = dueTick;
        this.owner = owner;
        this.body = body;
        this.retired = retired;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /** Runs the body, or for a player who left, the retired callback instead. */
    void run() {
        if (cancelled) {
            return;
        }
        if (owner != null && !owner.isOnline()) {
            if (retired != null) {
                retired.run();
            }
            return;
        }
        body.accept(this);
    }
}
