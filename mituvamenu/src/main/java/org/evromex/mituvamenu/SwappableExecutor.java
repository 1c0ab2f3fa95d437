/*
 * Lets the target pool be replaced while running. Each task goes to whichever ExecutorService the
 * atomic reference holds when execute runs. swap installs the new pool before shutting down the
 * old one, and close waits only for the current pool.
 */
package org.evromex.mituvamenu;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public final class SwappableExecutor implements Executor, AutoCloseable {
    private final AtomicReference<ExecutorService> delegate;

    public SwappableExecutor(@NotNull ExecutorService initial) {
        this.delegate = new AtomicReference<>(Objects.requireNonNull(initial, "initial"));
    }

    @Override
    public void execute(@NotNull Runnable command) {
        this.delegate.get().execute(command);
    }

    public void swap(@NotNull ExecutorService replacement) {
        // getAndSet switches pools in one atomic step, so new tasks reach the replacement. The old
        // pool is shut down without a wait, which lets its queued tasks finish while it refuses
        // new ones.
        ExecutorService previous = this.delegate.getAndSet(Objects.requireNonNull(replacement, "replacement"));
        previous.shutdown();
    }

    @NotNull
    public ExecutorService current() {
        return this.delegate.get();
    }

    @Override
    public void close() {
        shutdown(this.delegate.get());
    }

    private void shutdown(ExecutorService executor) {
        executor.shutdown();
        try {
            // Waits up to 5 seconds for tasks to finish, then interrupts the rest through
            // shutdownNow.
            if (!executor.awaitTermination(5L, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            executor.shutdownNow();
            // Restores the interrupt flag, which catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
