/*
 * Sets up the plugin's data folder at startup. It copies an older sibling data folder into place,
 * writes default files from the plugin jar, moves the main-menu keys out of config.yml into their
 * own file, merges bundled defaults into config.yml, and makes sure the submenu folder holds a
 * sample shop.yml. Each step logs a warning on I/O failure and carries on rather than throwing.
 * preparePluginFiles fixes the order of these steps, and synchronizePrimaryConfig is public so it
 * can also run alone.
 */
package org.evromex.mituvamenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginFileBootstrapper {
    /**
     * Top-level config.yml keys that belong to the main menu. They are copied into the main menu
     * file during migration and are stripped from config.yml once that file exists.
     */
    private static final List<String> LEGACY_MAIN_MENU_KEYS = List.of(
            "menu-title",
            "menu-opensound",
            "menu-background-item",
            "menu-size",
            "menu-items"
    );

    private final EasyMenuMain plugin;

    public PluginFileBootstrapper(@NotNull EasyMenuMain plugin) {
        this.plugin = plugin;
    }

    public void preparePluginFiles() {
        // This must run first because it only acts while the new data folder is absent; saving the
        // default config would create that folder and the copy would be skipped.
        migrateLegacyDataFolderIfNeeded();
        plugin.saveDefaultConfig();
        // This reads the legacy keys before synchronizePrimaryConfig can strip them, and it
        // creates the main menu file whose existence triggers that stripping.
        migrateLegacyMainMenuIfNeeded();
        synchronizePrimaryConfig();
        ensureSubDirectoryExists();
    }

    public void synchronizePrimaryConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration defaults = loadBundledYaml("config.yml");
        if (defaults != null) {
            currentConfig.setDefaults(defaults);
            // With copyDefaults on, saving writes any bundled keys that config.yml lacks and keeps
            // the values already set.
            currentConfig.options().copyDefaults(true);
        }
        for (String key : LEGACY_MAIN_MENU_KEYS) {
            // Keys are removed only when the main menu file exists, so after a failed migration
            // they stay in config.yml for the next start.
            if (currentConfig.contains(key) && plugin.getMainMenuFile().exists()) {
                currentConfig.set(key, null);
            }
        }

        try {
            currentConfig.save(configFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to synchronize config.yml: " + ex.getMessage());
        }
    }

    private void migrateLegacyMainMenuIfNeeded() {
        File mainMenuFile = plugin.getMainMenuFile();
        // If a main menu file already exists it wins, and config.yml is not read at all.
        if (mainMenuFile.exists()) {
            return;
        }

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // Any single legacy key is enough, and only the keys present are copied; a config holding
        // just menu-title yields a main menu file containing only menu-title.
        if (hasLegacyMainMenuConfig(config)) {
            YamlConfiguration mainMenuConfig = new YamlConfiguration();
            for (String key : LEGACY_MAIN_MENU_KEYS) {
                if (config.contains(key)) {
                    mainMenuConfig.set(key, config.get(key));
                }
            }

            try {
                ensureParentDirectory(mainMenuFile);
                mainMenuConfig.save(mainMenuFile);
                plugin.getLogger().info("Migrated legacy main menu settings from config.yml to main.yml");
                return;
            } catch (IOException ex) {
                plugin.getLogger().warning("Failed to migrate legacy main menu settings: " + ex.getMessage());
                // On failure the bundled main.yml is not written either, so the file stays absent
                // and the migration is tried again on the next start.
                return;
            }
        }

        // With no legacy keys present, the bundled main.yml is used instead.
        saveResourceIfMissing("main.yml", mainMenuFile);
    }

    private void migrateLegacyDataFolderIfNeeded() {
        File currentDataFolder = plugin.getDataFolder();
        File parentDirectory = currentDataFolder.getParentFile();
        // Migration runs only when the new folder does not exist yet; a null parent leaves no
        // sibling folder to look in.
        if (parentDirectory == null || currentDataFolder.exists()) {
            return;
        }

        File legacyDataFolder = new File(parentDirectory, "EasyMenuPlugin");
        if (!legacyDataFolder.isDirectory()) {
            return;
        }

        // Files.walk yields the root first, and relativizing the root gives an empty path, so the
        // first step creates the new data folder itself. The stream is closed by
        // try-with-resources.
        try (Stream<Path> sources = Files.walk(legacyDataFolder.toPath())) {
            sources.forEach(source -> {
                try {
                    Path relativePath = legacyDataFolder.toPath().relativize(source);
                    Path target = currentDataFolder.toPath().resolve(relativePath);
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                    } else if (!Files.exists(target)) {
                        Files.createDirectories(target.getParent());
                        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (IOException ex) {
                    // The lambda cannot throw a checked IOException, so the exception is wrapped
                    // and handled by the outer catch. Files copied before the failure remain, and
                    // because the new folder now exists, later starts skip this migration.
                    throw new IllegalStateException("Failed to migrate legacy data folder", ex);
                }
            });
            // The legacy folder is left in place.
            plugin.getLogger().info("Migrated legacy data from EasyMenuPlugin to EasyMenu");
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to migrate legacy data folder: " + ex.getMessage());
        }
    }

    private boolean hasLegacyMainMenuConfig(@NotNull YamlConfiguration config) {
        for (String key : LEGACY_MAIN_MENU_KEYS) {
            if (config.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private void ensureSubDirectoryExists() {
        File submenuDirectory = plugin.getSubmenuDirectory();
        // If the folder cannot be created, shop.yml is not written.
        if (!submenuDirectory.exists() && !submenuDirectory.mkdirs()) {
            plugin.getLogger().warning("Failed to create submenu directory: " + submenuDirectory.getAbsolutePath());
            return;
        }

        saveResourceIfMissing("sub/shop.yml", new File(submenuDirectory, "shop.yml"));
    }

    private void saveResourceIfMissing(@NotNull String resourcePath, @NotNull File targetFile) {
        if (targetFile.exists()) {
            return;
        }

        // A null resource is allowed here, because try-with-resources skips close for a null
        // value.
        try (InputStream resourceStream = plugin.getResource(resourcePath)) {
            if (resourceStream == null) {
                plugin.getLogger().warning("Bundled resource not found: " + resourcePath);
                return;
            }
            ensureParentDirectory(targetFile);
            // REPLACE_EXISTING also covers a file that appears after the exists check.
            Files.copy(resourceStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save bundled resource " + resourcePath + ": " + ex.getMessage());
        }
    }

    @Nullable
    private YamlConfiguration loadBundledYaml(@NotNull String resourcePath) {
        try (InputStream resourceStream = plugin.getResource(resourcePath)) {
            if (resourceStream == null) {
                // A null result makes synchronizePrimaryConfig save config.yml as loaded, without
                // bundled defaults.
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(resourceStream, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to read bundled YAML resource " + resourcePath + ": " + ex.getMessage());
            return null;
        }
    }

    private void ensureParentDirectory(@NotNull File file) throws IOException {
        File parent = file.getParentFile();
        // A path with no parent component gives null and needs no directory.
        if (parent != null && !parent.exists()) {
            Files.createDirectories(parent.toPath());
        }
    }
}
