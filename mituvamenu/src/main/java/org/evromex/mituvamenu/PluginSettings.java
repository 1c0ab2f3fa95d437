/*
 * Reads plugin options once from the loaded configuration into an immutable value object and
 * replaces bad numbers with built-in defaults. fromConfig is the only way to build it. It
 * lowercases the language code, falls back to the default for any count or duration that is zero
 * or negative, and accepts a submenu search depth only from 1 to 16. Durations are configured in
 * seconds but stored in milliseconds.
 */
package org.evromex.mituvamenu;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public final class PluginSettings {
    /**
     * These are the fallbacks used when a configured number fails validation; the duration
     * defaults are in seconds and are converted along with configured values.
     */
    private static final int DEFAULT_ASYNC_WORKER_THREADS = 2;
    private static final long DEFAULT_SUBMENU_CACHE_EXPIRY_SECONDS = 300L;
    private static final int DEFAULT_SUBMENU_CACHE_MAX_SIZE = 100;
    private static final long DEFAULT_CACHE_CLEANUP_INTERVAL_SECONDS = 60L;
    private static final int DEFAULT_RESOLVED_PATH_CACHE_MAX_SIZE = 200;

    private static final int DEFAULT_SUBMENU_SEARCH_DEPTH = 3;

    private final String languageCode;
    private final boolean debugMode;
    private final boolean loadOnStartup;
    private final boolean precacheSubmenus;
    private final int asyncWorkerThreads;
    /**
     * Stored in milliseconds while the config key is in seconds, so the default of 300 s is held
     * as 300000 ms.
     */
    private final long submenuCacheExpiryMs;
    private final int submenuCacheMaxSize;
    private final long submenuCacheCleanupIntervalMs;
    private final int resolvedPathCacheMaxSize;
    private final int submenuSearchDepth;

    private PluginSettings(@NotNull String languageCode,
                           boolean debugMode,
                           boolean loadOnStartup,
                           boolean precacheSubmenus,
                           int asyncWorkerThreads,
                           long submenuCacheExpiryMs,
                           int submenuCacheMaxSize,
                           long submenuCacheCleanupIntervalMs,
                           int resolvedPathCacheMaxSize,
                           int submenuSearchDepth) {
        this.languageCode = languageCode;
        this.debugMode = debugMode;
        this.loadOnStartup = loadOnStartup;
        this.precacheSubmenus = precacheSubmenus;
        this.asyncWorkerThreads = asyncWorkerThreads;
        this.submenuCacheExpiryMs = submenuCacheExpiryMs;
        this.submenuCacheMaxSize = submenuCacheMaxSize;
        this.submenuCacheCleanupIntervalMs = submenuCacheCleanupIntervalMs;
        this.resolvedPathCacheMaxSize = resolvedPathCacheMaxSize;
        this.submenuSearchDepth = submenuSearchDepth;
    }

    @NotNull
    public static PluginSettings fromConfig(@NotNull FileConfiguration config) {
        String configuredLanguage = config.getString("language", "en_us");
        // The code is trimmed and lowercased with Locale.ROOT, so " EN_US " becomes "en_us"; the
        // null branch keeps the result non-null if getString yields null.
        String normalizedLanguage = configuredLanguage == null ? "en_us" : configuredLanguage.trim().toLowerCase(Locale.ROOT);
        int asyncWorkerThreads = sanitizePositive(config.getInt("async.worker-threads", DEFAULT_ASYNC_WORKER_THREADS),
                DEFAULT_ASYNC_WORKER_THREADS);
        // The value is checked before it is converted: a configured 0 or -5 falls back to 300
        // seconds, which gives 300000 ms.
        long submenuCacheExpiryMs = secondsToMillis(sanitizePositiveLong(
                config.getLong("cache.submenu-expiry-seconds", DEFAULT_SUBMENU_CACHE_EXPIRY_SECONDS),
                DEFAULT_SUBMENU_CACHE_EXPIRY_SECONDS));
        int submenuCacheMaxSize = sanitizePositive(config.getInt("cache.submenu-max-size", DEFAULT_SUBMENU_CACHE_MAX_SIZE),
                DEFAULT_SUBMENU_CACHE_MAX_SIZE);
        long cleanupIntervalMs = secondsToMillis(sanitizePositiveLong(
                config.getLong("cache.cleanup-interval-seconds", DEFAULT_CACHE_CLEANUP_INTERVAL_SECONDS),
                DEFAULT_CACHE_CLEANUP_INTERVAL_SECONDS));
        int resolvedPathCacheMaxSize = sanitizePositive(config.getInt("cache.resolved-path-max-size", DEFAULT_RESOLVED_PATH_CACHE_MAX_SIZE),
                DEFAULT_RESOLVED_PATH_CACHE_MAX_SIZE);
        // An out-of-range depth is replaced by the default, not clamped, so 20 gives 3 rather than
        // 16.
        int submenuSearchDepth = sanitizeRange(config.getInt("submenu.search-depth", DEFAULT_SUBMENU_SEARCH_DEPTH),
                1,
                16,
                DEFAULT_SUBMENU_SEARCH_DEPTH);
        return new PluginSettings(
                normalizedLanguage,
                config.getBoolean("debug", false),
                config.getBoolean("load-on-startup", true),
                config.getBoolean("precache-submenus", true),
                asyncWorkerThreads,
                submenuCacheExpiryMs,
                submenuCacheMaxSize,
                cleanupIntervalMs,
                resolvedPathCacheMaxSize,
                submenuSearchDepth
        );
    }

    @NotNull
    public String getLanguageCode() {
        return languageCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isLoadOnStartup() {
        return loadOnStartup;
    }

    public boolean isPrecacheSubmenus() {
        return precacheSubmenus;
    }

    public int getAsyncWorkerThreads() {
        return asyncWorkerThreads;
    }

    public long getSubmenuCacheExpiryMs() {
        return submenuCacheExpiryMs;
    }

    public int getSubmenuCacheMaxSize() {
        return submenuCacheMaxSize;
    }

    public long getSubmenuCacheCleanupIntervalMs() {
        return submenuCacheCleanupIntervalMs;
    }

    public int getResolvedPathCacheMaxSize() {
        return resolvedPathCacheMaxSize;
    }

    public int getSubmenuSearchDepth() {
        return submenuSearchDepth;
    }

    /**
     * Zero counts as invalid, so a configured 0 worker threads becomes the fallback 2 at the call
     * site.
     */
    private static int sanitizePositive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private static long sanitizePositiveLong(long value, long fallback) {
        return value > 0L ? value : fallback;
    }

    /**
     * Both bounds are inclusive, and any value outside them returns the fallback instead of the
     * nearest bound.
     */
    private static int sanitizeRange(int value, int min, int max, int fallback) {
        if (value < min || value > max) {
            return fallback;
        }
        return value;
    }

    /**
     * The multiplication is unchecked, so seconds above Long.MAX_VALUE / 1000 wrap around to a
     * wrong value that may be negative.
     */
    private static long secondsToMillis(long seconds) {
        return seconds * 1000L;
    }
}
