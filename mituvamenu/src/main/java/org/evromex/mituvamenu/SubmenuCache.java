/*
 * Kept only for compatibility: every call forwards to a MenuDefinitionCache built in the
 * constructor, and the logger argument is never stored or used.
 */
package org.evromex.mituvamenu;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated(forRemoval = true)
public final class SubmenuCache {
    private final MenuDefinitionCache delegate;

    public SubmenuCache(@NotNull Logger logger) {
        // The defaults are 300000 ms expiry, 100 entries and a cleanup every 60000 ms, the same
        // values PluginSettings falls back to.
        this(logger, 5L * 60L * 1000L, 100, 60L * 1000L);
    }

    public SubmenuCache(@NotNull Logger logger, long expiryMs, int maxSize, long cleanupIntervalMs) {
        this.delegate = new MenuDefinitionCache(expiryMs, maxSize, cleanupIntervalMs);
    }

    @Nullable
    public MenuDefinition get(@NotNull String key) {
        return delegate.get(key);
    }

    public void put(@NotNull String key, @NotNull MenuDefinition definition) {
        delegate.put(key, definition);
    }

    public void clear() {
        delegate.clear();
    }

    public void shutdown() {
        delegate.close();
    }
}
