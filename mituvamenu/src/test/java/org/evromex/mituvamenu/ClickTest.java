/*
 * Tests menu clicks end to end. Each test writes main.yml, starts the server, joins a player who
 * opens /menu, then clicks slots. It checks which commands ran, which items stayed in place and
 * whether the view closed, covering click policies, clicks that must do nothing, and the message,
 * open and close actions.
 */
package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInInventory;
import standin.StandInPlayer;

/** Which clicks run an item's actions, and what they do. */
class ClickTest extends ServerHarness {

    @Test
    void clickPoliciesDecideWhichClicksRun() {
        write("main.yml", """
                menu-title: Clicks
                menu-size: 18
                menu-items:
                  - {location: "1,1", material: STONE, command: "/primary {menu}"}
                  - {location: "2,1", material: STONE, click: LEFT, close-menu: false, command: "/left"}
                  - {location: "3,1", material: STONE, click: RIGHT, close-menu: false, command: "/right"}
                  - {location: "4,1", material: STONE, click: ANY, close-menu: false, command: "/any"}
                """);
        start();
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        menu(alex);
        // Each wrong click is sent twice, once per pass. The primary item gets RIGHT and
        // SHIFT_LEFT, the LEFT-only item gets RIGHT, and the RIGHT-only item gets LEFT; none of
        // these may run a command.
        for (ClickType click : List.of(ClickType.RIGHT, ClickType.SHIFT_LEFT)) {
            alex.click(0, click);
            alex.click(1, ClickType.RIGHT);
            alex.click(2, ClickType.LEFT);
        }
        // Shift variants still match their side: SHIFT_LEFT runs the LEFT item, and SHIFT_RIGHT
        // runs the RIGHT and ANY items. The primary item still ignored SHIFT_LEFT above.
        alex.click(1, ClickType.SHIFT_LEFT);
        alex.click(2, ClickType.SHIFT_RIGHT);
        alex.click(3, ClickType.SHIFT_RIGHT);
        server.ticks(3);
        // The first entry is the /menu that opened the menu. The rest show each accepted click ran
        // exactly once, in click order.
        assertEquals(List.of("menu", "left", "right", "any"), alex.commands());
        // All clicked items so far have close-menu: false, so the view must still be open.
        assertNotNull(alex.view());
        alex.click(0, ClickType.LEFT);
        // {menu} is filled with the menu id, so /primary {menu} runs as "primary main", and the
        // default close policy then closes the view.
        awaitCommand(alex, "primary main");
        assertTrue(server.await(() -> alex.view() == null));
    }

    @Test
    void backgroundOwnInventoryAndDragsMoveAndRunNothing() {
        write("main.yml", """
                menu-title: Clicks
                menu-size: 18
                menu-items:
                  - {location: "1,1", material: STONE, click: ANY, command: "/any"}
                """);
        start();
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        StandInInventory menu = menu(alex);
        // In an 18-slot menu, slot 9 is background and slot 18 is the first slot of the player's
        // own inventory. Neither click may run a command or put an item on the cursor.
        alex.click(9, ClickType.LEFT);
        alex.click(18, ClickType.LEFT);
        // A drag that covers menu slot 0 and own slot 20 is refused as a whole, so bottom slot 2
        // stays empty and the menu keeps its items.
        alex.drag(Material.DIAMOND, 0, 20);
        server.ticks(3);
        assertEquals(List.of("menu"), alex.commands());
        assertNull(alex.cursor());
        assertEquals(Material.STONE, menu.getItem(0).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(9).getType());
        assertNull(alex.view().bottom().getItem(2));
        // A drag over own slot 20 only is allowed and lands in bottom slot 2.
        alex.drag(Material.DIAMOND, 20);
        assertEquals(Material.DIAMOND, alex.view().bottom().getItem(2).getType());
    }

    @Test
    void itemsThatStayOpenRunMessagesAndOpenMenus() {
        write("main.yml", """
                menu-title: Book
                menu-size: 9
                menu-items:
                  - location: "1,1"
                    material: BOOK
                    close-menu: false
                    actions:
                      - message: "&bHello {player}, this is {menu}"
                  - location: "2,1"
                    material: COMPASS
                    actions:
                      - open: shop
                  - location: "3,1"
                    material: BARRIER
                    close-menu: false
                    actions:
                      - close: true
                """);
        start();
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        menu(alex);
        // The message fills {player} and {menu} with Alex and main. close-menu: false keeps the
        // Book menu open afterwards.
        alex.click(0, ClickType.LEFT);
        awaitMessage(alex, color("&bHello Alex, this is main"));
        assertEquals("Book", alex.view().top().title());
        // The BARRIER item closes the menu through its own close action even though close-menu is
        // false.
        alex.click(2, ClickType.LEFT);
        assertTrue(server.await(() -> alex.view() == null));

        alex.command("/menu");
        menu(alex);
        // The COMPASS item opens the shop submenu, recognised by its title.
        alex.click(1, ClickType.LEFT);
        awaitTitle(alex, color("&2Shop"));
    }
}
