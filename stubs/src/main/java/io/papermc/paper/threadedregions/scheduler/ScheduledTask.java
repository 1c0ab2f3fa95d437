// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.ScheduledTask).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    /**
     * Returns void here; Paper's cancel returns a CancelledState.
     */
    void cancel();
}
