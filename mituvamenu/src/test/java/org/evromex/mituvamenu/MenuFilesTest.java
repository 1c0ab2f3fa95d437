package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInInventory;
import standin.StandInPlayer;

/** How menu files are parsed, found and reloaded. */
class MenuFilesTest extends ServerHarness {

    @Test
    void parserLeavesOutBadItemsAndFallsBackWithWarnings() {
        // A size of 10 and a WATER background are both rejected; the stub Material marks WATER as
        // no item, and the checks below show a fallback to 54 slots and a gray pane.
        write("sub/odd.yml", "menu-size: 10\nmenu-background-item: WATER\n");
        // Entries are numbered from 1 in the log; 18 slots make two rows of nine, and a location
        // is read column first, so "8,1" lands in slot 7 while "10,1" and "1,3" fall outside.
        write("main.yml", """
                menu-size: 18
                menu-opensound: NO_SUCH_SOUND
                menu-items:
                  - just text
                  - {location: "10,1", material: STONE, command: /a}
                  - {location: "1,3", material: STONE, command: /a}
                  - {location: "x", material: STONE, command: /a}
                  - {location: "2,1", material: NO_SUCH_MATERIAL, command: /a}
                  - {location: "3,1", material: WATER, command: /a}
                  - {location: "4,1", material: STONE, command: hello}
                  - {location: "5,1", material: STONE, actions: [{teleport: spawn}]}
                  - {location: "6,1", material: STONE}
                  - {location: "7,1", material: STONE, actions: [{input: {prompt: p, min: 5, max: 1, then: {close: true}}}]}
                  - {location: "8,1", material: STONE, command: /ok, sound: NO_SUCH_SOUND, click: MIDDLE}
                """);
        start();
        StandInPlayer admin = server.join("Admin", true);
        admin.command("/menu");
        StandInInventory menu = menu(admin);
        assertEquals(18, menu.getSize());
        // Entries 5 to 10 target slots 1 to 6 and are all dropped, so only the last entry's slot 7
        // holds stone and the empty slots show the default gray pane.
        for (int slot = 0; slot < 9; slot++) {
            assertEquals(slot == 7 ? Material.STONE : Material.GRAY_STAINED_GLASS_PANE, menu.getItem(slot).getType());
        }
        // The unknown open sound is skipped with a warning rather than failing the menu.
        assertTrue(admin.sounds().isEmpty());
        // The last entry keeps its item despite an unknown sound and click, so those two problems
        // only warn, while the others drop their entry.
        for (String problem : List.of(
                "Invalid sound name 'NO_SUCH_SOUND'",
                "Item 1: not a map", "Item 2: invalid location '10,1'", "Item 3: invalid location '1,3'",
                "Item 4: invalid location 'x'", "Item 5: invalid material 'NO_SUCH_MATERIAL'",
                "Item 6: invalid material 'WATER'", "Item 7: invalid action hello", "Item 8: invalid action {teleport=spawn}",
                "Item 9: has no command or actions", "Item 10: invalid action", "Item 11: invalid click 'MIDDLE'")) {
            // The assert message names the problem whose log line is missing.
            assertTrue(logged("[main] " + problem), problem);
        }

        admin.command("/submenu odd");
        awaitTitle(admin, color("&6EasyMenu: odd"));
        assertEquals(54, admin.view().top().getSize());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, admin.view().top().getItem(0).getType());
        assertTrue(logged("[odd] Invalid menu-size 10") && logged("[odd] Invalid background item 'WATER'"));

        // The same files that loaded with warnings at start make an explicit reload report
        // failure.
        admin.command("/menu reload");
        awaitMessage(admin, color("&cReloading failed; the menus in use were kept. See the console."));
    }

    /**
     * A reload that meets any file it cannot read, a submenu or config.yml, fails as a whole, and
     * the menus loaded before stay in use.
     */
    @Test
    void reloadOntoABrokenFileKeepsTheActiveMenus() {
        start();
        StandInPlayer admin = server.join("Admin", true);
        // The main.yml generated at start carries the title &6&lEasyMenu; changing it makes a
        // successful reload visible.
        write("main.yml", read(data("main.yml")).replace("&6&lEasyMenu", "&9New menu"));
        // An unclosed flow mapping, so this submenu cannot be parsed even though nobody opens it.
        write("sub/broken.yml", "menu-items: [ {location: \n");
        admin.command("/menu reload");
        awaitMessage(admin, color("&cReloading failed; the menus in use were kept. See the console."));
        admin.command("/menu");
        // main still shows its old title, so the edit to main.yml was not applied either.
        assertEquals(color("&6&lEasyMenu"), menu(admin).title());

        write("sub/broken.yml", "menu-title: Fixed\n");
        // Keeps the generated config so it can be restored after being broken.
        String config = read(data("config.yml"));
        write("config.yml", "language: [en_us\n");
        admin.command("/menu reload");
        // Waits for a second failure message so the first one cannot satisfy the wait; with the
        // submenu fixed, the broken config.yml alone fails this reload.
        assertTrue(server.await(() -> admin.messages().stream().filter(message -> message.contains("Reloading failed")).count() == 2));
        write("config.yml", config);
        admin.command("/menu reload");
        awaitMessage(admin, color("&aEasyMenu has been reloaded!"));
        admin.command("/menu");
        awaitTitle(admin, color("&9New menu"));
    }

    /**
     * Submenu ids are found by file name in folders under sub, two levels down but not four; ids
     * holding a slash, a backslash, a colon or .. are refused and logged, and every failing id
     * gets the same not-found message.
     */
    @Test
    void submenuIdsAreSearchedInSubFoldersAndDangerousOnesRefused() {
        start();
        // Written after start, so the lookup also finds files that appear on disk later.
        write("sub/a/b/deep.yml", "menu-title: Deep\n");
        write("sub/a/b/c/d/toodeep.yml", "menu-title: Too deep\n");
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/submenu deep");
        assertEquals("Deep", menu(alex).title());
        // Closing the view lets the later null checks show that the refused ids open nothing.
        alex.close();

        for (String id : List.of("toodeep", "..", "a/b/deep", "a\\b", "c:deep")) {
            alex.command("/submenu " + id);
            awaitMessage(alex, color("&cMenu file not found: " + id + ".yml"));
            assertNull(alex.view());
        }
        // toodeep is left out here because it is only not found, not refused.
        for (String id : List.of("..", "a/b/deep", "a\\b", "c:deep")) {
            assertTrue(logged("Refused a dangerous submenu ID: " + id), id);
        }
    }
}
