/*
 * Loads and serves translated messages from layered YAML sources: bundled English, then the
 * bundled file of the selected language, then the user's file in the lang folder. Loading also
 * copies the bundled official files into that folder when absent. The merged map backs lookups
 * that fall back to the key itself, and formatted lookups that fall back to the unformatted text.
 */
package org.evromex.mituvamenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Multi-language text manager
 */
public class LanguageManager {
    private static final String ENGLISH = "en_us";
    /**
     * Bundled languages copied into the lang folder on each load when the file there is missing.
     */
    private static final Set<String> OFFICIAL_LANGUAGES = Set.of("en_us", "ja_jp", "ru_ru");

    private final EasyMenuMain plugin;
    private final Logger logger;
    /**
     * Concurrent map, updated in place on reload so readers on other threads never see it empty.
     */
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    /**
     * Normalized code of the language last loaded, reused by reload.
     */
    private String currentLanguage = ENGLISH;

    public LanguageManager(@NotNull EasyMenuMain plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.logger = plugin.getLogger();
    }

    /** Loads bundled English defaults and overlays the selected official/custom language. */
    public void loadLanguage(@NotNull String languageCode) {
        // e.g. " JA_JP " becomes "ja_jp"; null or blank selects English.
        String selected = normalize(languageCode);
        File languageDirectory = new File(plugin.getDataFolder(), "lang");
        // A failure here is only logged; later reads then find no user file and fall back to
        // bundled text.
        try {
            Files.createDirectories(languageDirectory.toPath());
        } catch (IOException ex) {
            logger.warning("Failed to create language directory: " + ex.getMessage());
        }
        for (String officialLanguage : OFFICIAL_LANGUAGES) {
            copyBundledLanguageIfMissing(officialLanguage, languageDirectory);
        }
        Map<String, String> englishDefaults = loadBundledMessages(ENGLISH);
        // English is skipped here because it is already the base layer.
        Map<String, String> selectedDefaults = selected.equals(ENGLISH)
                ? Map.of()
                : loadBundledMessages(selected);
        File userFile = new File(languageDirectory, selected + ".yml");
        // Falls back to English only when neither a bundled nor a user file exists for the
        // requested code, e.g. "xx_yy" with no lang/xx_yy.yml.
        if (selectedDefaults.isEmpty() && !userFile.isFile() && !selected.equals(ENGLISH)) {
            logger.warning("Language '" + selected + "' was not found; using bundled English.");
            selected = ENGLISH;
            userFile = new File(languageDirectory, ENGLISH + ".yml");
        }
        // Later layers win per key: a user value for reload.start overrides both bundled values,
        // while keys the user omits keep the bundled text.
        Map<String, String> layered = new HashMap<>(englishDefaults);
        layered.putAll(selectedDefaults);
        layered.putAll(loadUserMessages(userFile));
        // putAll then retainAll replaces the contents in place, so keys missing from the new
        // layers are dropped without the map ever being empty.
        messages.putAll(layered);
        messages.keySet().retainAll(layered.keySet());
        currentLanguage = selected;
        logger.info("Loaded language: " + currentLanguage);
    }

    /**
     * Gets a message for the current language
     * @param key message key
     * @return message text
     */
    @NotNull
    public String getMessage(@NotNull String key) {
        // A missing key returns the key itself, e.g. "reload.start" when no file defines it.
        return messages.getOrDefault(key, key);
    }

    /**
     * Gets a formatted message
     * @param key message key
     * @param args format arguments
     * @return formatted message
     */
    @NotNull
    public String getMessage(@NotNull String key, @Nullable Object... args) {
        String message = getMessage(key);
        // With no arguments the text is returned as is, so a stray % in a message cannot cause a
        // format error.
        if (args == null || args.length == 0) {
            return message;
        }

        try {
            return String.format(message, args);
        } catch (IllegalFormatException ex) {
            logger.warning("Format error for language key '" + key + "': " + ex.getMessage());
            return message;
        }
    }

    /**
     * Gets the current language.
     * @return language code
     */
    @NotNull
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Reloads the current language from disk.
     */
    public void reload() {
        // Uses the stored code, so the same language is reloaded from disk.
        loadLanguage(currentLanguage);
    }

    @NotNull
    private String normalize(@Nullable String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return ENGLISH;
        }
        return languageCode.trim().toLowerCase(Locale.ROOT);
    }

    @NotNull
    private Map<String, String> loadBundledMessages(@NotNull String languageCode) {
        String resourcePath = "lang/" + languageCode + ".yml";
        // A resource missing from the plugin jar yields an empty map rather than an error.
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                return Map.of();
            }
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            );
            return flatten(configuration);
        } catch (IOException ex) {
            logger.warning("Failed to read bundled language " + resourcePath + ": " + ex.getMessage());
            return Map.of();
        }
    }

    @NotNull
    private Map<String, String> loadUserMessages(@NotNull File languageFile) {
        // A missing user file is normal and gives an empty layer; a file that fails to parse is
        // logged and also gives an empty layer.
        if (!languageFile.isFile()) {
            return Map.of();
        }
        try {
            YamlConfiguration configuration = new YamlConfiguration();
            configuration.load(languageFile);
            return flatten(configuration);
        } catch (Exception ex) {
            logger.warning("Failed to load language file " + languageFile.getName() + ": " + ex.getMessage());
            return Map.of();
        }
    }

    @NotNull
    private Map<String, String> flatten(@NotNull YamlConfiguration configuration) {
        Map<String, String> flattened = new HashMap<>();
        // Deep keys are full dot paths, e.g. reload: start: becomes "reload.start"; section nodes
        // are skipped and only leaves with a string value are kept.
        for (String key : configuration.getKeys(true)) {
            if (configuration.isConfigurationSection(key)) {
                continue;
            }
            String value = configuration.getString(key);
            if (value != null) {
                flattened.put(key, value);
            }
        }
        return flattened;
    }

    private void copyBundledLanguageIfMissing(@NotNull String languageCode, @NotNull File directory) {
        File target = new File(directory, languageCode + ".yml");
        // An existing file is never overwritten, so user edits survive every load.
        if (target.exists()) {
            return;
        }
        try (InputStream stream = plugin.getResource("lang/" + languageCode + ".yml")) {
            if (stream != null) {
                Files.copy(stream, target.toPath());
            }
        } catch (IOException ex) {
            logger.warning("Failed to copy bundled language " + languageCode + ": " + ex.getMessage());
        }
    }
}
