/*
 * Caches paths by key in an access-ordered LinkedHashMap whose removeEldestEntry drops the least
 * recently read or written entry once the size passes maxSize. Every method locks the cache,
 * because in access order even get reorders the map.
 */
package org.evromex.mituvamenu;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Thread-safe cache of resolved submenu file paths that drops the least recently used path when full. */
public final class ResolvedPathCache {
    private final Map<String, Path> paths;

    public ResolvedPathCache(int maxSize) {
        this.paths = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Path> eldest) {
                // With maxSize 2, putting a third key evicts whichever of the other two was
                // touched least recently.
                return size() > maxSize;
            }
        };
    }

    @Nullable
    public synchronized Path get(@NotNull String key) {
        return paths.get(key);
    }

    public synchronized void put(@NotNull String key, @NotNull Path path) {
        paths.put(key, path);
    }

    public synchronized void clear() {
        paths.clear();
    }
}
