/*
 * Reads menu YAML files from disk and turns them into menu definitions, reporting every outcome as
 * a Result instead of throwing. Single loads (the main menu, one submenu by id, or any path) run
 * in lenient mode, while loadAllDefinitions loads the main file plus every .yml file under the
 * submenu directory in strict mode, where any parser error fails the whole batch. Submenu ids are
 * resolved to files by a direct lookup and then a bounded directory walk. Successful resolutions
 * are remembered in a path cache keyed by id and directory until clearPathCache is called.
 */
package org.evromex.mituvamenu;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * YAML file entry point for standalone EasyMenu definitions.
 *
 * <p>This loader finds menu files, caches resolved submenu paths, and delegates
 * schema handling to {@link MenuDefinitionParser}. Non-strict loads keep partial
 * definitions, while strict loads reject files that contain invalid menu structures.</p>
 */
public final class MenuConfigLoader {
    private final EasyMenuMain plugin;
    private final MenuDefinitionParser parser;
    /**
     * Maps keys of the form lowercased id, a bar, then the absolute directory, to normalized
     * submenu file paths; it is built with the size limit from the settings.
     */
    private final ResolvedPathCache pathCache;
    private final PluginSettings settings;
    private final LanguageManager languageManager;

    public MenuConfigLoader(@NotNull EasyMenuMain plugin) {
        this(plugin, plugin.getSettings(), plugin.getLanguageManager());
    }

    public MenuConfigLoader(@NotNull EasyMenuMain plugin, @NotNull PluginSettings settings, @NotNull LanguageManager languageManager) {
        this.plugin = plugin;
        this.settings = settings;
        this.languageManager = languageManager;
        this.parser = new MenuDefinitionParser(plugin, languageManager, plugin.getPlatform().textRenderer());
        this.pathCache = new ResolvedPathCache(settings.getResolvedPathCacheMaxSize());
    }

    @NotNull
    public Result<MenuDefinition, String> loadMainMenuDefinition() {
        return loadMenuDefinition(plugin.getMainMenuFile().toPath(), "main", "&6&lEasyMenu");
    }

    @NotNull
    public Result<MenuDefinition, String> loadSubmenuDefinition(@NotNull String submenuId) {
        Path submenuFile = findSubmenuFile(plugin.getSubmenuDirectory().toPath(), submenuId);
        if (submenuFile == null) {
            // findSubmenuFile returns null for an unsafe id, a missing directory, no match or an
            // I/O error, so all of these report the same not-found message naming the id plus
            // .yml.
            return Result.failure(languageManager.getMessage("error.menu-file-not-found", submenuId + ".yml"));
        }
        return loadMenuDefinition(submenuFile, submenuId, "&6EasyMenu: " + submenuId);
    }

    @NotNull
    public Result<MenuDefinition, String> loadMenuDefinition(@NotNull Path menuFile, @NotNull String menuId, @NotNull String defaultTitle) {
        // Passes strict as false, so only missing, unreadable, empty or unloadable files fail
        // here; parser errors do not.
        return loadMenuDefinition(menuFile, menuId, defaultTitle, false);
    }

    @NotNull
    private Result<MenuDefinition, String> loadMenuDefinition(@NotNull Path menuFile, @NotNull String menuId, @NotNull String defaultTitle, boolean strict) {
        // Existence and readability are checked first so these cases get their own messages rather
        // than the generic parse-failed message from the catch below.
        if (!Files.exists(menuFile)) {
            return Result.failure(languageManager.getMessage("error.menu-file-not-found", menuFile));
        }
        if (!Files.isReadable(menuFile)) {
            return Result.failure(languageManager.getMessage("error.menu-file-not-readable", menuFile));
        }

        try {
            YamlConfiguration configuration = new YamlConfiguration();
            configuration.load(menuFile.toFile());
            // A file with no top-level keys, such as an empty or comment-only file, is reported as
            // an error instead of being handed to the parser.
            if (configuration.getKeys(false).isEmpty()) {
                return Result.failure(languageManager.getMessage("error.config-empty", menuFile));
            }
            MenuParseResult parsed = parser.parseResult(configuration, menuId, defaultTitle);
            // In strict mode every parser error is reported in one message, e.g. errors "a" and
            // "b" become "a; b".
            if (strict && !parsed.isValid()) {
                return Result.failure(String.join("; ", parsed.errors()));
            }
            return Result.success(parsed.definition());
        } catch (Exception ex) {
            return Result.failure(languageManager.getMessage("error.config-parse-failed", ex.getMessage()));
        }
    }

    @NotNull
    public Result<Map<String, MenuDefinition>, String> loadAllDefinitions() {
        // Insertion-ordered, so the result lists main first and then the submenus in the order the
        // walk yields them.
        Map<String, MenuDefinition> definitions = new LinkedHashMap<>();
        // The main file is loaded strictly, and its failure aborts the whole load even if every
        // submenu would parse.
        Result<MenuDefinition, String> main = loadMenuDefinition(plugin.getMainMenuFile().toPath(), "main", "&6&lEasyMenu", true);
        if (main.isFailure() || main.getValue() == null) {
            return Result.failure(main.getError());
        }
        definitions.put("main", main.getValue());

        Path submenuDirectory = plugin.getSubmenuDirectory().toPath();
        // Without a submenu directory, the main menu alone is a successful result.
        if (!Files.isDirectory(submenuDirectory)) {
            return Result.success(definitions);
        }
        try (Stream<Path> paths = Files.walk(submenuDirectory, settings.getSubmenuSearchDepth())) {
            for (Path path : paths.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".yml"))
                    .toList()) {
                String fileName = path.getFileName().toString();
                // Drops the four-character extension, e.g. Shop.YML gives id Shop and key shop.
                String menuId = fileName.substring(0, fileName.length() - 4);
                String key = menuId.toLowerCase(Locale.ROOT);
                // Keys are lowercase, so shop.yml and Shop.yml in different folders, or a main.yml
                // inside the submenu tree, clash with an earlier entry and fail the load.
                if (definitions.containsKey(key)) {
                    return Result.failure("Duplicate menu ID: " + menuId);
                }
                // The id passed to the parser keeps the file name's original case; only the map
                // key is lowercased.
                Result<MenuDefinition, String> parsed = loadMenuDefinition(path, menuId, "&6EasyMenu: " + menuId, true);
                if (parsed.isFailure() || parsed.getValue() == null) {
                    // The first bad file stops the load and its error is returned; the definitions
                    // gathered so far are discarded.
                    return Result.failure(parsed.getError());
                }
                definitions.put(key, parsed.getValue());
            }
        } catch (Exception ex) {
            return Result.failure(languageManager.getMessage("error.config-parse-failed", ex.getMessage()));
        }
        return Result.success(definitions);
    }

    /**
     * Finds the file corresponding to a submenu identifier.
     *
     * <p>First attempts a direct lookup ({@code submenuDirectory/id.yml}).
     * Falls back to recursive search (up to {@link PluginSettings#getSubmenuSearchDepth()} levels)
     * when the direct file is not found.</p>
     *
     * <p>The method rejects identifiers containing path separators, {@code ..}
     * or {@code :} before accessing the file system.</p>
     *
     * @param submenuDirectory the root directory to search
     * @param submenuId        the identifier to locate
     * @return the file path, or {@code null} if not found
     */
    @Nullable
    private Path findSubmenuFile(@NotNull Path submenuDirectory, @NotNull String submenuId) {
        // The key combines the lowercased id with the directory, so lookups ignore id case and
        // different directories never share entries.
        String cacheKey = buildCacheKey(submenuId, submenuDirectory);
        Path cachedPath = pathCache.get(cacheKey);
        // A cached path is trusted only if it still lies inside the directory and is still a
        // regular file; a deleted or moved file falls through to a fresh lookup, whose success
        // overwrites the entry.
        if (cachedPath != null
                && cachedPath.startsWith(submenuDirectory)
                && Files.exists(cachedPath)
                && Files.isRegularFile(cachedPath)) {
            return cachedPath;
        }

        // Ids such as ../x, a/b or C:x are refused before any file system access.
        if (submenuId.isEmpty()
                || submenuId.contains("/")
                || submenuId.contains("\\")
                || submenuId.contains("..")
                || submenuId.contains(":")) {
            plugin.getLogger().warning(languageManager.getMessage("submenu.dangerous-identifier", submenuId));
            return null;
        }

        try {
            if (!Files.isDirectory(submenuDirectory)) {
                plugin.getLogger().warning(languageManager.getMessage("submenu.directory-not-found", submenuDirectory));
                return null;
            }

            String fileName = submenuId + ".yml";
            // Resolving and normalizing before the startsWith check confirms the direct file sits
            // under the submenu directory.
            Path directPath = submenuDirectory.resolve(fileName).normalize();
            if (directPath.startsWith(submenuDirectory)
                    && Files.exists(directPath)
                    && Files.isRegularFile(directPath)) {
                pathCache.put(cacheKey, directPath);
                return directPath;
            }

            // The fallback walk matches the file name case-insensitively down to the configured
            // depth and takes the first match it yields; with same-named files in several folders,
            // the choice depends on walk order.
            int searchDepth = settings.getSubmenuSearchDepth();
            try (Stream<Path> walk = Files.walk(submenuDirectory, searchDepth)) {
                Optional<Path> resolvedPath = walk
                        .filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
                        .filter(path -> path.normalize().startsWith(submenuDirectory))
                        .findFirst();
                if (resolvedPath.isPresent()) {
                    Path normalizedPath = resolvedPath.get().normalize();
                    pathCache.put(cacheKey, normalizedPath);
                    return normalizedPath;
                }
            }
            // A missing file is logged only at debug level; loadSubmenuDefinition turns the null
            // into a failure Result.
            plugin.debugLog(languageManager.getMessage("submenu.file-not-detected", fileName));
            return null;

        } catch (InvalidPathException ex) {
            plugin.getLogger().warning(languageManager.getMessage("submenu.invalid-path", submenuId, ex.getMessage()));
            return null;
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, languageManager.getMessage("submenu.io-error", submenuDirectory), ex);
            return null;
        }
    }

    @NotNull
    private String buildCacheKey(@NotNull String submenuId, @NotNull Path submenuDirectory) {
        // For id Shop this gives shop, a bar, then the absolute form of the directory, so relative
        // and absolute spellings of the same directory share a key.
        return submenuId.toLowerCase(Locale.ROOT) + "|" + submenuDirectory.toAbsolutePath();
    }

    public void clearPathCache() {
        // The next lookups go to disk again, which matters when a cached file still exists but
        // another file should now win, such as a newly added direct-path file.
        pathCache.clear();
    }
}
