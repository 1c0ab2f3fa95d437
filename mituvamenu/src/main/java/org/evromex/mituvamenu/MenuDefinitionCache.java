/*
 * Keeps parsed menu definitions in memory under string keys, and all access to the map, including
 * the background sweep, runs under the cache's own lock. Expiry is measured from when put stored
 * the entry, so reads do not extend its life.
 */
package org.evromex.mituvamenu;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread-safe cache for parsed menu definitions.
 *
 * <p>It supports both age-based eviction (configurable expiration time) and
 * size-based eviction (LRU when max size is reached).</p>
 *
 * <p>The cache uses a {@code LinkedHashMap} with access-order to implement LRU
 * eviction. Expired entries are removed both on access and during a periodic
 * cleanup sweep.</p>
 *
 * @see MenuDefinition
 */
public final class MenuDefinitionCache implements AutoCloseable {
    /**
     * The access-order flag makes get and put move a key to the end, so the iterator's first key
     * is the least recently used one.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    private final long expiryMs;
    private final int maxSize;
    private final LongSupplier clock;
    private final ScheduledExecutorService cleanupExecutor;

    public MenuDefinitionCache(long expiryMs, int maxSize, long cleanupIntervalMs) {
        this(expiryMs, maxSize, cleanupIntervalMs, System::currentTimeMillis, true);
    }

    MenuDefinitionCache(long expiryMs, int maxSize, long cleanupIntervalMs, @NotNull LongSupplier clock,
                        boolean scheduleCleanup) {
        // Zero or negative settings are clamped to 1, so an expiry of 0 ms expires entries after 1
        // ms and a max size of 0 still keeps one entry.
        this.expiryMs = Math.max(1L, expiryMs);
        this.maxSize = Math.max(1, maxSize);
        this.clock = clock;
        if (scheduleCleanup) {
            this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "EasyMenuCacheCleanup");
                // A daemon thread, so a cache that is never closed does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            });
            long interval = Math.max(1L, cleanupIntervalMs);
            // The first sweep runs one interval after construction.
            this.cleanupExecutor.scheduleAtFixedRate(this::cleanExpired, interval, interval, TimeUnit.MILLISECONDS);
        } else {
            cleanupExecutor = null;
        }
    }

    @Nullable
    public synchronized MenuDefinition get(@NotNull String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (isExpired(entry)) {
            entries.remove(key);
            return null;
        }
        return entry.definition();
    }

    public synchronized void put(@NotNull String key, @NotNull MenuDefinition definition) {
        // Re-putting a key resets its timestamp and makes it the most recently used.
        entries.put(key, new Entry(definition, clock.getAsLong()));
        // Removes keys from the head until at most maxSize remain; with maxSize 2, putting a and
        // b, reading a, then putting c evicts b.
        while (entries.size() > maxSize) {
            Iterator<String> iterator = entries.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    synchronized void cleanExpired() {
        entries.values().removeIf(this::isExpired);
    }

    synchronized int size() {
        return entries.size();
    }

    public synchronized void clear() {
        entries.clear();
    }

    private boolean isExpired(Entry entry) {
        // Uses >=, so with an expiry of 1000 an entry stored at 5000 counts as expired at exactly
        // 6000.
        return clock.getAsLong() - entry.createdAtMs() >= expiryMs;
    }

    @Override
    public synchronized void close() {
        clear();
        if (cleanupExecutor != null) {
            // shutdownNow stops future sweeps; the map was already emptied above.
            cleanupExecutor.shutdownNow();
        }
    }

    private record Entry(MenuDefinition definition, long createdAtMs) {
    }
}
