/*
 * Builds a configurable 54-slot chest menu for players and runs a command when a configured slot
 * is clicked. loadConfig reads config.yml into the shared title, open sound, background material
 * and slot-to-item map; /menureload rebuilds them at runtime. openMainMenu fills a fresh inventory
 * with background panes and then lays the configured items over them. The event handlers recognise
 * the menu only by comparing the view title with menuTitle. In that view they cancel clicks and
 * drags, and a pickup click on a configured slot runs that item's command and plays its sound.
 */
package org.evromex.mituvamenu;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class MituvaMenu extends JavaPlugin implements Listener {

    private String menuTitle;
    private Sound menuOpenSound;
    private Material menuBackgroundMaterial;
    /**
     * Keyed by top-inventory slot 0 to 53. When two config entries resolve to the same slot, the
     * later one replaces the earlier.
     */
    private Map<Integer, MenuItemData> menuItems = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so loadConfig below always has a
        // file to read.
        saveDefaultConfig();
        loadConfig();

        // コマンド登録
        registerCommand("menu", (sender, cmd, label, args) -> {
            // Console senders get false, which makes Bukkit print the command's usage message.
            if (sender instanceof Player) {
                openMainMenu((Player) sender);
                return true;
            }
            return false;
        });

        registerCommand("menureload", (sender, cmd, label, args) -> {
            // Only the permission check guards the reload; the menu itself needs no permission.
            if (sender.hasPermission("mituvamenu.reload")) {
                loadConfig();
                sender.sendMessage(ChatColor.GREEN + "Menu configuration reloaded!");
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return false;
            }
        });

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Easy Menu plugin has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Easy Menu plugin has been disabled!");
    }

    // コマンド登録補助メソッド
    private void registerCommand(String commandName, CommandExecutor executor) {
        // getCommand is null when the name is not declared in plugin.yml, so the executor would
        // otherwise throw.
        if (getCommand(commandName) != null) {
            getCommand(commandName).setExecutor(executor);
        } else {
            getLogger().severe("Failed to register '" + commandName + "' command!");
        }
    }

    // コンフィグの読み込み
    private void loadConfig() {
        try {
            reloadConfig();
            // The translated title is the only key the handlers use to recognise the menu, so any
            // other inventory view with the same title is treated as this menu too.
            menuTitle = ChatColor.translateAlternateColorCodes('&', getConfig().getString("menu-title", "menu"));
            menuOpenSound = loadSound("menu-opensound").orElse(null);
            loadBackgroundMaterial();
            loadMenuItems();
        } catch (Exception e) {
            getLogger().severe("Error loading config.yml: " + e.getMessage());
            menuTitle = "Default Menu Title";
            menuOpenSound = null;
            menuBackgroundMaterial = Material.GRAY_STAINED_GLASS_PANE;
            menuItems.clear();
        }
    }


    private void loadBackgroundMaterial() {
        // The name is upper-cased before lookup, so "gray_stained_glass_pane" resolves to the same
        // constant.
        String materialName = getConfig().getString("menu-background-item", "GRAY_STAINED_GLASS_PANE");
        try {
            menuBackgroundMaterial = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid material name specified for menu background: " + materialName + ", using default GRAY_STAINED_GLASS_PANE.");
            menuBackgroundMaterial = Material.GRAY_STAINED_GLASS_PANE;
        }
    }


    // サウンドの読み込み
    private Optional<Sound> loadSound(String soundPath) {
        // Returns empty both when the key is absent and when the name matches no Sound constant. A
        // missing key logs nothing; an unknown name logs a warning.
        String soundName = getConfig().getString(soundPath, null);
        if (soundName == null) {
            return Optional.empty();
        }

        try {
            return Optional.of(Sound.valueOf(soundName.toUpperCase()));
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid sound name specified for " + soundPath + ": " + soundName);
            return Optional.empty();
        }
    }

    // サウンド名からサウンドを取得
    private Optional<Sound> parseSound(String soundName) {
        // Same lookup as loadSound but for a stored item sound. It runs on every click, so an
        // invalid item sound logs a warning each time the item is clicked.
        if (soundName == null) {
            return Optional.empty();
        }

        try {
            return Optional.of(Sound.valueOf(soundName.toUpperCase()));
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid sound name specified for menu item: " + soundName);
            return Optional.empty();
        }
    }

    // メニューアイテムの読み込み
    private void loadMenuItems() {
        // Clearing first stops a reload from keeping items that were removed from the file.
        menuItems.clear();
        List<?> items = getConfig().getList("menu-items", Collections.emptyList());
        for (Object itemObj : items) {
            // Each list entry must be a YAML mapping; scalars and nested lists are skipped
            // silently.
            if (!(itemObj instanceof Map<?, ?> itemMap)) continue;

            try {
                // A non-string value throws ClassCastException, which the catch below turns into a
                // skipped item.
                String location = (String) itemMap.get("location");
                String materialName = (String) itemMap.get("material");
                String name = (String) itemMap.get("name");
                String command = (String) itemMap.get("command");
                String soundName = (String) itemMap.get("sound");
                // close-menu defaults to true when absent. A present but null or non-boolean value
                // throws and the item is skipped.
                boolean closeMenu = itemMap.containsKey("close-menu") ? (boolean) itemMap.get("close-menu") : true;

                // The name may be an empty string, but location, material and command must be
                // non-empty.
                if (location == null || location.isEmpty() || name == null || materialName == null || materialName.isEmpty() || command == null || command.isEmpty()) {
                    getLogger().warning("Skipping menu item due to missing or empty configuration values.");
                    continue;
                }

                String[] locationParts = location.split(",");
                if (locationParts.length != 2) {
                    getLogger().warning("Skipping menu item due to invalid location format: " + location);
                    continue;
                }

                int row;
                int col;
                try {
                    row = Integer.parseInt(locationParts[0].trim());
                    col = Integer.parseInt(locationParts[1].trim());
                } catch (NumberFormatException e) {
                    getLogger().warning("Skipping menu item due to invalid location format: " + location);
                    continue;
                }

                // Converts a 1-based "row,col" to a slot: "2,3" gives (2-1)*9+(3-1)=11 and "6,9"
                // gives 53. Only the final slot is range-checked, so "1,10" yields slot 9, the
                // first cell of row two.
                int slot = (row - 1) * 9 + (col - 1);
                if (slot < 0 || slot > 53) {
                    getLogger().warning("Skipping menu item due to invalid slot: " + slot + " (location: " + location + ")");
                    continue;
                }

                // An unknown material throws IllegalArgumentException; the outer catch logs it and
                // skips the item.
                Material material = Material.valueOf(materialName.toUpperCase());
                ItemStack item = new ItemStack(material);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // Names containing & get colour codes translated; others are forced to white.
                    if (name.contains("&")) {
                        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
                    } else {
                        meta.setDisplayName(ChatColor.WHITE + name);
                    }
                    item.setItemMeta(meta);
                }

                // The sound is stored as an upper-cased name and resolved only when clicked, so a
                // bad name does not stop the item from loading.
                menuItems.put(slot, new MenuItemData(item, command, soundName == null ? null : soundName.toUpperCase(), closeMenu));

            } catch (Exception e) {
                getLogger().warning("Error creating menu item: " + e.getMessage());
            }
        }
    }

    // メインメニューを開くメソッド
    private void openMainMenu(Player player) {
        // 54 slots is six rows of nine, matching the 0 to 53 range accepted in loadMenuItems; the
        // null holder ties the inventory to no block or entity.
        Inventory inventory = Bukkit.createInventory(null, 54, menuTitle);

        // サウンドを再生
        if (menuOpenSound != null) {
            player.playSound(player.getLocation(), menuOpenSound, 1.0f, 1.0f);
        }

        // 背景を設定
        ItemStack backgroundItem = createMenuBackground();
        // Every slot gets the background first, so the configured items placed next overwrite only
        // their own slots.
        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, backgroundItem);
        }

        // メニューアイテムを設定 ( Unbreakableアイテムとして登録)
        menuItems.forEach((slot, menuItemData) -> inventory.setItem(slot, addMenuItemTag(menuItemData.getItem())));

        player.openInventory(inventory);
    }

    // メニューアイテムのデータを保持するクラス
    private static class MenuItemData {
        /**
         * The sound is either an upper-cased Sound constant name or null when the item has none.
         */
        private final ItemStack item;
        private final String command;
        private final String sound;
        private final boolean closeMenu;

        MenuItemData(ItemStack item, String command, String sound, boolean closeMenu) {
            this.item = item;
            this.command = command;
            this.sound = sound;
            this.closeMenu = closeMenu;
        }

        public ItemStack getItem() {
            return item;
        }

        public String getCommand() {
            return command;
        }

        public String getSound() {
            return sound;
        }

        public boolean shouldCloseMenu() {
            return closeMenu;
        }
    }

    // アイテムを破壊不可能にするメソッド
    private ItemStack addMenuItemTag(ItemStack item) {
        // The meta change is written back into the stored ItemStack itself, and that same instance
        // is returned.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
        return item;
    }



    // 背景アイテムを生成するメソッド
    private ItemStack createMenuBackground() {
        // A new stack is built on each menu open from the material chosen at the last load. The
        // single-space name keeps the hover label blank.
        ItemStack background = new ItemStack(menuBackgroundMaterial);
        ItemMeta meta = background.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            meta.setUnbreakable(true);
            background.setItemMeta(meta);
        }
        return background;
    }

    // アイテムがメニューアイテムであるか判定するメソッド
    private boolean isMenuItem(ItemStack item) {
        // Background panes also carry meta, so this passes for them; the slot lookup in
        // onInventoryClick is what filters out non-configured slots.
        return item != null && item.hasItemMeta();
    }


    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryClick(InventoryClickEvent event) {
        // タイトルでメニューか判定
        if (!event.getView().getTitle().equals(menuTitle)) return;
        // Cancelling before any other test blocks every click in the view, including clicks in the
        // player's own inventory below the menu.
        event.setCancelled(true);
        // Only plain left or right pickups go on; shift-clicks, number keys and drops stay
        // cancelled with no effect.
        if (event.getAction() != InventoryAction.PICKUP_ALL && event.getAction() != InventoryAction.PICKUP_HALF) return;

        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        if (!isMenuItem(clickedItem)) return;

        // Raw slots 0 to 53 are the menu, and the player's inventory starts at 54, so clicks there
        // never match an entry.
        Optional.ofNullable(menuItems.get(event.getRawSlot())).ifPresent(menuItem -> {
            if (menuItem.shouldCloseMenu()) {
                // The first character is dropped, expecting a leading slash: "/spawn" runs
                // "spawn". The command runs before the sound plays and the inventory closes.
                player.performCommand(menuItem.getCommand().substring(1));
                parseSound(menuItem.getSound()).ifPresent(sound -> player.playSound(player.getLocation(), sound, 1.0f, 1.0f));
                player.closeInventory();
            } else {
                // The same command and sound as above, but the menu stays open for further clicks.
                player.performCommand(menuItem.getCommand().substring(1));
                parseSound(menuItem.getSound()).ifPresent(sound -> player.playSound(player.getLocation(), sound, 1.0f, 1.0f));
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are cancelled at highest priority so no item can be dragged into or across menu
        // slots.
        if (event.getView().getTitle().equals(menuTitle)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getView().getTitle().equals(menuTitle)) {
            // Emptying the closed menu inventory discards the background and item stacks.
            event.getInventory().clear();
        }
    }

}
