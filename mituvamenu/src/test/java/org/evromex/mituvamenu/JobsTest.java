/*
 * Runs the plug-in inside the test server, one test per user-facing job. The jobs cover file setup
 * and upgrade, the /menu and /submenu commands, clicks, chat input and reload. They also cover
 * languages, PlaceholderAPI, settings, quit and stop handling, the public API and the Paper and
 * Spigot platforms. Each test starts the server with its files, drives players through commands,
 * clicks and chat, and asserts on titles, items, messages, commands, sounds, logs and threads.
 */
package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInInventory;
import standin.StandInPlayer;
import standin.StandInServer;

/** One test for each job in JOBS.md, run as players and admins use the plug-in. */
class JobsTest extends ServerHarness {

    /**
     * A one-item menu whose INTEGER input times out after one second, used by the quit test.
     */
    private static final String INPUT_MENU = """
            menu-title: Input
            menu-size: 9
            menu-items:
              - location: "1,1"
                material: DIAMOND
                actions:
                  - input: {prompt: "How many?", type: INTEGER, timeout: 1, then: {command: "/give {player} diamond {input}"}}
            """;

    @Test
    void j01_startPreparesFilesAndActivatesEveryMenu() throws Exception {
        // A config that sets only debug must end up with every key of the bundled config.yml.
        write("config.yml", "debug: false\n");
        start();
        // Start must create the main menu, the shop submenu and the three language files.
        for (String file : List.of("main.yml", "sub/shop.yml", "lang/en_us.yml", "lang/ja_jp.yml", "lang/ru_ru.yml")) {
            assertTrue(Files.isRegularFile(data(file)), file);
        }
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        assertTrue(YamlConfiguration.loadConfiguration(data("config.yml").toFile()).getKeys(true)
                .containsAll(bundled.getKeys(true)));
        assertTrue(logged("INFO [EasyMenu] EasyMenu has been enabled! Platform=PAPER"));

        // Deleting both menu files after start must not stop either command from opening its menu
        // with the usual title.
        Files.delete(data("main.yml"));
        Files.delete(data("sub/shop.yml"));
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/submenu shop");
        assertEquals(color("&2Shop"), menu(alex).title());
        alex.command("/menu");
        awaitTitle(alex, color("&6&lEasyMenu"));
    }

    @Test
    void j02_upgradeMovesLegacyFolderAndMenuKeys() {
        writeAt(root.resolve("plugins/EasyMenuPlugin/config.yml"), """
                language: en_us
                menu-title: "&cOld menu"
                menu-size: 9
                menu-items:
                  - {location: "1,1", material: STONE, command: "/spawn"}
                """);
        writeAt(root.resolve("plugins/EasyMenuPlugin/sub/old.yml"), "menu-title: Old sub\n");
        start();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml").toFile());
        assertFalse(config.contains("menu-title") || config.contains("menu-items"));
        assertEquals("en_us", config.getString("language"));
        assertEquals("&cOld menu", YamlConfiguration.loadConfiguration(data("main.yml").toFile()).getString("menu-title"));
        assertTrue(Files.exists(data("sub/old.yml")));

        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        StandInInventory menu = menu(alex);
        assertEquals(color("&cOld menu"), menu.title());
        // An item without a name shows its material name after a reset code, here Stone.
        assertEquals("Stone", menu.getItem(0).getItemMeta().getDisplayName().replace(color("&r"), ""));
    }

    @Test
    void j03_menuCommandOpensTheMainMenu() {
        start();
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        StandInInventory menu = menu(alex);
        assertEquals(color("&6&lEasyMenu"), menu.title());
        assertEquals(27, menu.getSize());
        // Slots 0 and 25 hold no configured item in the default menu, so they show the background
        // pane.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(0).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(25).getType());
        ItemMeta compass = menu.getItem(10).getItemMeta();
        assertEquals(Material.COMPASS, menu.getItem(10).getType());
        assertEquals(color("&aSpawn"), compass.getDisplayName());
        assertEquals(List.of(color("&7Welcome to the server!"), color("&7Takes you to the spawn.")), compass.getLore());
        assertTrue(compass.isUnbreakable() && compass.getItemFlags().contains(ItemFlag.HIDE_ATTRIBUTES));
        // The bundled main menu gives the item at slot 12 custom model data 1001.
        assertEquals(1001, menu.getItem(12).getItemMeta().getCustomModelData());
        assertEquals(List.of(Sound.BLOCK_CHEST_OPEN), alex.sounds());

        // /menu from the console is refused, and an unknown argument gets the usage line.
        server.console("/menu");
        assertEquals(List.of("This command can only be run by a player."), server.consoleSender().messages());
        alex.command("/menu open now");
        assertTrue(alex.messages().contains("/menu [reload]"));
    }

    @Test
    void j04_submenuCommandOpensSubmenus() {
        start();
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/submenu shop");
        StandInInventory shop = menu(alex);
        assertEquals(color("&2Shop"), shop.title());
        assertEquals(Material.APPLE, shop.getItem(0).getType());
        // A missing submenu is reported with the file name that was looked for.
        alex.command("/submenu nothing");
        awaitMessage(alex, color("&cMenu file not found: nothing.yml"));
        alex.command("/submenu");
        assertTrue(alex.messages().contains("/submenu <menu>"));
    }

    @Test
    void j05_clickingAnItemRunsItsActions() {
        start();
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        menu(alex);
        // The spawn compass runs /spawn, plays the click sound and closes the menu. The shop's
        // first item then runs its give command with the player name filled in.
        alex.click(10, ClickType.LEFT);
        awaitCommand(alex, "spawn");
        assertTrue(alex.sounds().contains(Sound.UI_BUTTON_CLICK));
        assertNull(alex.view());

        alex.command("/submenu shop");
        menu(alex);
        alex.click(0, ClickType.LEFT);
        awaitCommand(alex, "give Alex apple 1");
        assertTrue(server.await(() -> alex.view() == null));
    }

    @Test
    void j06_inputTakesTheNextChatLine() {
        start();
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer bob = server.join("Bob", false);
        alex.command("/menu");
        menu(alex);
        // Slot 16 holds an input item: the menu closes, the prompt and cancel hint are shown, and
        // the answer 5 goes into the command instead of public chat.
        alex.click(16, ClickType.LEFT);
        awaitMessage(alex, color("&eHow many diamonds? (1-64)"));
        assertTrue(alex.messages().contains(color("&7Type 'cancel' to cancel.")));
        assertNull(alex.view());
        alex.chat("5");
        awaitCommand(alex, "give Alex diamond 5");
        assertFalse(bob.messages().contains("<Alex> 5"));
    }

    @Test
    void j07_reloadActivatesNewMenusAndClosesOpenOnes() {
        start();
        StandInPlayer admin = server.join("Admin", true);
        StandInPlayer bob = server.join("Bob", false);
        bob.command("/menu");
        menu(bob);
        // Editing main.yml and reloading must close Bob's open menu with a notice, and the next
        // /menu shows the new title.
        write("main.yml", read(data("main.yml")).replace("&6&lEasyMenu", "&9New menu"));
        admin.command("/menu reload");
        awaitMessage(admin, color("&aEasyMenu has been reloaded!"));
        assertNull(bob.view());
        assertTrue(bob.messages().contains(color("&eThe menu was closed because it has been updated.")));
        bob.command("/menu");
        assertEquals(color("&9New menu"), menu(bob).title());

        // A player without the permission is refused reload and gets no tab suggestions, while the
        // admin player is offered reload.
        bob.command("/menu reload");
        assertTrue(bob.messages().contains(color("&cYou don't have permission to use this command.")));
        assertEquals(List.of("reload"), server.tabComplete(admin, "/menu re"));
        assertEquals(List.of(), server.tabComplete(bob, "/menu re"));
    }

    @Test
    void j08_configuredLanguageGivesEveryMessage() {
        // With language ja_jp, the enable log, the console refusal and the permission message all
        // come from the Japanese file.
        write("config.yml", "language: ja_jp\n");
        start();
        assertTrue(logged("EasyMenuプラグインが有効化されました！ Platform=PAPER"));
        server.console("/menu");
        assertEquals(List.of("このコマンドはプレイヤーのみ実行できます。"), server.consoleSender().messages());
        StandInPlayer bob = server.join("Bob", false);
        bob.command("/menu reload");
        assertTrue(bob.messages().contains(color("&cこのコマンドを使用する権限がありません。")));
    }

    @Test
    void j09_placeholderApiFillsPlaceholdersWhenPresent() {
        write("main.yml", """
                menu-title: "Menu of %player_name%"
                menu-items:
                  - {location: "1,1", material: STONE, lore: ["%player_name%"], command: "/say %player_name%"}
                """);
        // Runs once with PlaceholderAPI present and once without. Without it, %player_name% stays
        // as written in the title, lore and command.
        for (boolean placeholderApi : new boolean[] {true, false}) {
            start("Paper", placeholderApi);
            String expected = placeholderApi ? "Alex" : "%player_name%";
            StandInPlayer alex = server.join("Alex", false);
            alex.command("/menu");
            StandInInventory menu = menu(alex);
            assertEquals("Menu of " + expected, menu.title());
            assertEquals(List.of(expected), menu.getItem(0).getItemMeta().getLore());
            alex.click(0, ClickType.LEFT);
            awaitCommand(alex, "say " + expected);
            stopServer();
        }
    }

    @Test
    void j10_settingsControlLoadingCachingAndDebug() {
        // These settings are checked below: the edit after start still shows on the first /menu,
        // debug logs the open, the shop cache expires after one second, and three EasyMenuWorker
        // threads run.
        write("config.yml", """
                debug: true
                load-on-startup: false
                async:
                  worker-threads: 3
                cache:
                  submenu-expiry-seconds: 1
                """);
        start();
        write("main.yml", read(data("main.yml")).replace("&6&lEasyMenu", "&9Deferred"));
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        assertEquals(color("&9Deferred"), menu(alex).title());
        assertTrue(server.await(() -> logged("INFO [EasyMenu] Opened menu main for Alex")));

        server.ticks(5);
        // Within the expiry the cached shop is shown even though its file changed.
        write("sub/shop.yml", read(data("sub/shop.yml")).replace("&2Shop", "&3Changed"));
        alex.command("/submenu shop");
        awaitTitle(alex, color("&2Shop"));
        // After 25 ticks the one-second expiry has passed, and the changed title appears.
        server.ticks(25);
        alex.command("/submenu shop");
        awaitTitle(alex, color("&3Changed"));
        for (int load = 1; load <= 3; load++) {
            long loads = load;
            alex.command("/submenu none");
            // Each failed load must add exactly one message ending in none.yml.
            assertTrue(server.await(() -> alex.messages().stream().filter(message -> message.endsWith("none.yml")).count() == loads));
        }
        // The number of live worker threads must equal worker-threads: 3.
        assertEquals(3, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("EasyMenuWorker") && thread.isAlive()).count());
    }

    @Test
    void j11_leavingDropsPendingLoadsAndInput() {
        write("main.yml", INPUT_MENU);
        start("Spigot", false);
        StandInPlayer alex = server.join("Alex", false);
        // The command and the quit run in one server call, so the player leaves while the menu is
        // still loading, and the late load must not open a view.
        server.call(() -> {
            alex.performCommand("menu");
            alex.quit();
            return null;
        });
        server.ticks(5);
        assertNull(alex.view());

        StandInPlayer bob = server.join("Bob", false);
        bob.command("/menu");
        menu(bob);
        bob.click(0, ClickType.LEFT);
        awaitMessage(bob, "How many?");
        // Quitting during a prompt drops the input, so no timeout message arrives 30 ticks later.
        bob.quit();
        server.ticks(30);
        assertFalse(bob.messages().contains(color("&cInput timed out.")));
    }

    @Test
    void j12_stopClosesMenusAndStopsThreads() {
        start();
        StandInPlayer alex = server.join("Alex", false);
        alex.command("/menu");
        menu(alex);
        StandInServer stopped = server;
        stopServer();
        assertNull(alex.view());
        assertTrue(stopped.log().contains("INFO [EasyMenu] EasyMenu has been disabled!"));
        // Threads may need a moment to end after stop, so the test spins for up to two seconds
        // before asserting none remain.
        long deadline = System.currentTimeMillis() + 2000L;
        while (easyMenuThreadsAlive() && System.currentTimeMillis() < deadline) {
            Thread.onSpinWait();
        }
        assertFalse(easyMenuThreadsAlive());
    }

    /**
     * Finds the plug-in's worker and cache cleanup threads by name.
     */
    private static boolean easyMenuThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.isAlive()
                && (thread.getName().equals("EasyMenuWorker") || thread.getName().equals("EasyMenuCacheCleanup")));
    }

    @Test
    @SuppressWarnings("removal")
    void j13_apiOpensMenusForOtherPlugins() {
        start();
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer bob = server.join("Bob", false);
        StandInPlayer carl = server.join("Carl", false);
        StandInPlayer dora = server.join("Dora", false);
        // Four API entry points, each called for a different player, must open the main menu or
        // the shop.
        server.call(() -> {
            plugin.openMainMenu(alex);
            plugin.getMenuEngine().open(bob, "shop");
            new MainMenuController(plugin).openMenu(carl);
            new Submenu(plugin, dora.getUniqueId(), "shop").loadAndOpenSubmenuAsync(dora, "shop");
            return null;
        });
        assertEquals(color("&6&lEasyMenu"), menu(alex).title());
        assertEquals(color("&2Shop"), menu(bob).title());
        assertEquals(color("&6&lEasyMenu"), menu(carl).title());
        assertEquals(color("&2Shop"), menu(dora).title());

        // The public types also work on their own. The action executor runs an item's command, the
        // inventory builder fills empty slots with the background, and the submenu cache returns
        // what was put into it.
        MenuItemDefinition item = new MenuItemDefinition(new ItemDefinition(Material.STONE, "x", List.of(), -1),
                List.of(new PlayerCommandAction("/spawn")), ClickPolicy.ANY, ClosePolicy.NEVER, null);
        new MenuActionExecutor(plugin).execute(alex, item, "main");
        awaitCommand(alex, "spawn");
        MenuDefinition definition = new MenuDefinition("api", "Api", null, Material.BLACK_STAINED_GLASS_PANE, 9, Map.of(4, item));
        StandInInventory built = (StandInInventory) new MenuInventoryBuilder(plugin).createInventory(definition);
        assertEquals(Material.STONE, built.getItem(4).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, built.getItem(0).getType());
        SubmenuCache cache = new SubmenuCache(plugin.getLogger());
        cache.put("api", definition);
        assertEquals(definition, cache.get("api"));
        cache.shutdown();
    }

    @Test
    void j14_paperAndSpigotShowTheSameMenus() {
        // Both platforms must show the same title, name and lore. Only Paper also carries
        // Adventure components, so titleComponent and displayName are null on Spigot.
        for (String platform : List.of("Paper", "Spigot")) {
            start(platform, false);
            assertTrue(logged("Platform=" + platform.toUpperCase()));
            StandInPlayer alex = server.join("Alex", false);
            alex.command("/menu");
            StandInInventory menu = menu(alex);
            ItemMeta compass = menu.getItem(10).getItemMeta();
            assertEquals(color("&6&lEasyMenu"), menu.title());
            assertEquals(color("&aSpawn"), compass.getDisplayName());
            assertEquals(color("&7Welcome to the server!"), compass.getLore().get(0));
            boolean paper = platform.equals("Paper");
            assertEquals(paper, menu.titleComponent() != null);
            assertEquals(paper, compass.displayName() != null);
            stopServer();
        }
    }
}
