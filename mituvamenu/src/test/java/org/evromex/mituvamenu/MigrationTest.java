/*
 * Starts EasyMenu with a file in the legacy folder plugins/EasyMenuPlugin next to an existing
 * config.yml and main.yml in the current folder, then reads back what the current folder holds.
 */
package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Files of earlier versions are carried over only where the new ones are missing. */
class MigrationTest extends ServerHarness {

    @Test
    void existingFilesWinOverLegacyOnes() {
        writeAt(root.resolve("plugins/EasyMenuPlugin/sub/legacy.yml"), "menu-title: Legacy\n");
        write("config.yml", "language: ru_ru\nmenu-title: \"&cLegacy title\"\ncache:\n  submenu-max-size: 7\n");
        write("main.yml", "menu-title: Kept\n");
        start();
        // The legacy submenu is not copied into the current folder.
        assertFalse(Files.exists(data("sub/legacy.yml")));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml").toFile());
        assertEquals("ru_ru", config.getString("language"));
        // 0 as the fallback makes a missing key fail the check; the user's 7 survives and the
        // expiry key is added with 300.
        assertEquals(7, config.getInt("cache.submenu-max-size", 0));
        assertEquals(300, config.getInt("cache.submenu-expiry-seconds", 0));
        // The top-level menu-title key of the old config is removed.
        assertFalse(config.contains("menu-title"));
        // An exact text match, so main.yml was not rewritten at all.
        assertEquals("menu-title: Kept\n", read(data("main.yml")));
        // The enable message in Russian shows that the kept ru_ru setting took effect.
        assertTrue(logged("Плагин EasyMenu включён!"));
    }
}
