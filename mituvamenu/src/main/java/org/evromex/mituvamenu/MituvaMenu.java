/*
 * Implements a Bukkit plugin that shows a configurable chest-style menu whose slots run player
 * commands or open submenus. Settings are parsed from the plugin config on a small worker pool,
 * then published to volatile fields and the slot map on the server main thread, after which /menu
 * can build the inventory. Click, drag and close events recognise the menu only by comparing the
 * view title with the current menu title. openMenus records which title each player was shown, so
 * a reload or shutdown can close stale views. runSync and ensureMainThread move Bukkit calls made
 * on worker threads back onto the main thread.
 */
package org.evromex.mituvamenu;

import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class MituvaMenu extends JavaPlugin implements Listener {

    /**
     * Two worker threads run config parsing; onDisable shuts them down, waiting up to five seconds
     * before forcing it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final ResourceManager resourceManager = new ResourceManager();
    /**
     * Built lazily on the main thread by createMenuBackground and reset to null whenever new
     * settings are applied, so a changed background material is picked up on the next open.
     */
    private volatile ItemStack cachedBackgroundItem = null;
    private final PerformanceMonitor performanceMonitor = new PerformanceMonitor();
    private final Map<String, LoadedSubmenuData> submenuCache = new ConcurrentHashMap<>();
    private final Map<String, Path> resolvedPathCache = new ConcurrentHashMap<>();

    /**
     * init records that the first load has been started; configLoaded becomes true once parsed
     * settings have been applied on the main thread, and /menu refuses to open until then.
     */
    private volatile boolean init = false;
    private volatile boolean configLoaded = false;

    private volatile String menuTitle = "Default Menu Title";
    private volatile Sound menuOpenSound = null;
    private volatile Material menuBackgroundMaterial = Material.GRAY_STAINED_GLASS_PANE;
    private volatile int menuSize = 54;
    /**
     * Maps a 0-based inventory slot to its entry; its contents are replaced wholesale on each
     * successful load.
     */
    private final Map<Integer, MenuItemData> menuItems = new ConcurrentHashMap<>();

    /**
     * Player id to the menu title shown to that player, used to decide which views to close on
     * reload and shutdown.
     */
    private final Map<UUID, String> openMenus = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config to the data folder if none exists there yet, so the later
        // reload has a file to read.
        saveDefaultConfig();

        registerCommand("menu", (sender, command, label, args) -> {
            if (sender instanceof Player p) {
                // The first /menu starts the initial config load; the load runs asynchronously, so
                // the flag check below usually fails on that first call.
                ensureInitialized();
                if (!configLoaded) {
                    p.sendMessage(ChatColor.YELLOW + "メニューはまだロード中です。少々お待ちください...");
                    getLogger().info("メニュー設定読込中: プレイヤー " + p.getName() + " が待機しています");
                    // Poll once per second (up to 10 times) and notify the player when loading finishes
                    new BukkitRunnable() {
                        // With the 20-tick delay and period, ten attempts give the loader about
                        // ten seconds before the player gets the timeout message; either outcome
                        // cancels the task.
                        private int attempts = 0;
                        @Override
                        public void run() {
                            if (configLoaded) {
                                p.sendMessage(ChatColor.GREEN + "メニューの準備ができました！ /menu を実行してください。");
                                cancel();
                            } else if (++attempts >= 10) {
                                p.sendMessage(ChatColor.RED + "メニュー読込みに時間がかかっています。後でもう一度お試しください。");
                                cancel();
                            }
                        }
                    }.runTaskTimer(this, 20L, 20L);
                    return true;
                }
                // Command executors run on the main thread, so runSync invokes openMainMenu
                // immediately here.
                runSync(() -> openMainMenu(p));
                return true;
            }
            sender.sendMessage("このコマンドはプレイヤーのみ実行できます。");
            // Returning false makes Bukkit show the command's usage text from plugin.yml.
            return false;
        });
        registerCommand("menureload", (sender, command, label, args) -> {
            if (!sender.hasPermission("menu.reload")) {
                sender.sendMessage(ChatColor.RED + "このコマンドを使用する権限がありません。");
                return true;
            }
            // Clearing the flag first makes /menu answer with the loading message until the
            // reloaded settings are applied.
            configLoaded = false;
            loadConfigAsync(true, sender);
            return true;
        });

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("MituvaMenuプラグインが有効化されました！");
    }

    @Override
    public void onDisable() {
        getLogger().info("MituvaMenuプラグインを無効化しています...");

        // On the main thread this runs inline, so views are closed before listeners are
        // unregistered and the pool stops.
        runSync(() -> {
            List<UUID> playerIds = new ArrayList<>(openMenus.keySet());
            playerIds.forEach(uuid -> {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    String openTitle = openMenus.get(uuid);
                    // Only views whose title still matches the one recorded for the player are
                    // closed, leaving any other inventory the player has open alone.
                    if (p.getOpenInventory() != null && p.getOpenInventory().getTitle().equals(openTitle)) {
                        p.closeInventory();
                    }
                }
            });
            openMenus.clear();
        });

        HandlerList.unregisterAll((Plugin) this);
        executor.shutdown();
        try {
            // Gives a running config load up to five seconds to finish before the workers are
            // interrupted.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
        resourceManager.closeAll();
        submenuCache.clear();
        resolvedPathCache.clear();
        cachedBackgroundItem = null;
        getLogger().info("MituvaMenuプラグインが無効化されました！");
    }

    /**
     * synchronized so two players issuing /menu at once start only one load; the load itself is
     * asynchronous, so this returns immediately.
     */
    private synchronized void ensureInitialized() {
        if (!init) {
            loadConfigAsync(false, null);
            init = true;
        }
    }

    private void registerCommand(String commandName, CommandExecutor executor) {
        // getCommand returns null when the name is not declared in plugin.yml; the command then
        // stays unhandled and only an error is logged.
        PluginCommand command = getCommand(commandName);
        if (command != null) {
            command.setExecutor(executor);
        } else {
            getLogger().severe("コマンド「" + commandName + "」の登録に失敗しました！plugin.ymlを確認してください。");
        }
    }

    private void loadConfigAsync(boolean isReload, CommandSender sender) {
        if (isReload && sender != null) sender.sendMessage(ChatColor.YELLOW + "MituvaMenu設定をリロードしています...");
        // The timing is ended either in the main-thread apply step or in the failure path,
        // whichever runs.
        performanceMonitor.startTiming("ConfigLoad");

        CompletableFuture.runAsync(() -> {
            // Locals collect the new settings so nothing the main thread reads changes until all
            // parsing has finished.
            String loadedTitle = "&cエラー: タイトル読み込み失敗";
            Sound loadedOpenSound = null;
            Material loadedBackgroundMaterial = Material.BARRIER;
            int loadedSize = 9;
            Map<Integer, MenuItemData> loadedItems = new HashMap<>();

            try {
                // reloadConfig re-reads the file from disk on this worker thread, so edits made
                // since the last load take effect.
                saveDefaultConfig(); reloadConfig();

                loadedTitle = ChatColor.translateAlternateColorCodes('&', getConfig().getString("menu-title", "&cエラーメニュー"));
                String soundName = getConfig().getString("menu-opensound", null);
                if (soundName != null) {
                    try { loadedOpenSound = Sound.valueOf(soundName.toUpperCase()); }
                    catch (IllegalArgumentException e) { getLogger().warning("無効なサウンド名: '" + soundName + "'"); }
                }

                String materialName = getConfig().getString("menu-background-item", "GRAY_STAINED_GLASS_PANE");
                try {
                    loadedBackgroundMaterial = Material.valueOf(materialName.toUpperCase());
                    if (!loadedBackgroundMaterial.isItem()) { getLogger().warning("無効な背景アイテム: '" + materialName + "'"); loadedBackgroundMaterial = Material.GRAY_STAINED_GLASS_PANE; }
                } catch (IllegalArgumentException e) { getLogger().warning("無効なマテリアル名: '" + materialName + "'"); loadedBackgroundMaterial = Material.GRAY_STAINED_GLASS_PANE; }

                loadedSize = getConfig().getInt("menu-size", 54);
                // Inventories must hold a positive multiple of 9 up to 54 slots; for example 27 is
                // kept, while 30 or 63 fall back to 54.
                if (loadedSize <= 0 || loadedSize > 54 || loadedSize % 9 != 0) { getLogger().warning("無効なmenu-size: " + loadedSize); loadedSize = 54; }

                // Each list entry is a map for one slot; bad entries are logged and skipped, and a
                // later entry with the same slot replaces an earlier one in loadedItems.
                List<?> itemsList = getConfig().getList("menu-items", Collections.emptyList());
                for (Object itemObject : itemsList) {
                    if (!(itemObject instanceof Map)) { getLogger().warning("無効なエントリ: " + itemObject); continue; }
                    Map<?, ?> itemMap = (Map<?, ?>) itemObject;
                    try {
                        Optional<Map.Entry<Integer, MenuItemData>> parsedItem = parseMenuItemData(itemMap, loadedSize);
                        parsedItem.ifPresent(e -> loadedItems.put(e.getKey(), e.getValue()));
                    } catch (Exception e) { getLogger().log(Level.WARNING, "解析エラー: " + itemMap, e); }
                }

                // Effectively final copies so the main-thread lambda can capture them.
                String title = loadedTitle; Sound openSound = loadedOpenSound; Material backgroundMaterial = loadedBackgroundMaterial;
                int size = loadedSize;

                // Apply the loaded settings on the main thread
                runSync(() -> {
                    try {
                        String oldTitle = menuTitle;
                        menuTitle = title; menuOpenSound = openSound; menuBackgroundMaterial = backgroundMaterial; menuSize = size;
                        // configLoaded is set only after every field and the slot map hold the new
                        // values, and the background cache is cleared so the next open rebuilds it
                        // with the new material.
                        menuItems.clear(); menuItems.putAll(loadedItems); cachedBackgroundItem = null; configLoaded = true;
                        if (sender != null) sender.sendMessage(ChatColor.GREEN + "MituvaMenu設定が正常にリロードされました！");
                        getLogger().info("設定ロード完了");
                        // On a reload, players viewing a menu under the previous title are closed,
                        // so nobody keeps a view built from the old items.
                        if (isReload && oldTitle != null) {
                            closeOpenMenusByTitle(oldTitle, ChatColor.YELLOW + "メインメニューが更新されたため閉じられました。");
                        }
                        performanceMonitor.endTiming("ConfigLoad", getLogger());
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "設定適用エラー！", e);
                        if (sender != null) sender.sendMessage(ChatColor.RED + "設定適用エラー。コンソール確認。");
                    }
                });
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "設定ロードエラー！", e);
                // After a failure, the menu counts as loaded again only for a reload once init is
                // set, so whatever settings were last applied keep serving /menu; otherwise it
                // stays unloaded.
                configLoaded = isReload && init;
                runSync(() -> { if (sender != null) sender.sendMessage(ChatColor.RED + "設定リロードに失敗しました。コンソール確認。"); performanceMonitor.endTiming("ConfigLoad", getLogger()); });
            }
        }, executor);
    }

    /**
     * Turns one config map into a slot/item pair, or logs why and returns empty; size bounds the
     * allowed rows. location, material and command are required; name, sound, lore, close-menu
     * (default true) and custom-model-data (default -1, meaning unset) are optional.
     */
    private Optional<Map.Entry<Integer, MenuItemData>> parseMenuItemData(Map<?, ?> itemMap, int size) {
        String location = getStr(itemMap, "location"); String materialName = getStr(itemMap, "material");
        String name = getStr(itemMap, "name"); String command = getStr(itemMap, "command");
        String soundName = getStr(itemMap, "sound"); boolean closeMenu = getBool(itemMap, "close-menu", true);
        List<String> lore = getStrList(itemMap, "lore"); int customModelData = getInt(itemMap, "custom-model-data", -1);

        if (location == null || materialName == null || command == null) { getLogger().warning("必須項目不足: " + itemMap); return Optional.empty(); }
        if (location.isEmpty() || materialName.isEmpty() || command.isEmpty()) { getLogger().warning("必須項目が空: " + itemMap); return Optional.empty(); }

        // Location is "column,row", both 1-based
        String[] locationParts = location.split(",");
        if (locationParts.length != 2) { getLogger().warning("無効な位置形式 '" + location + "'"); return Optional.empty(); }
        int column; int row;
        try {
            column = Integer.parseInt(locationParts[0].trim()); row = Integer.parseInt(locationParts[1].trim());
            int maxRows = size / 9;
            // With size 27, maxRows is 3, so rows 1 to 3 and columns 1 to 9 are accepted.
            if (row < 1 || row > maxRows || column < 1 || column > 9) { getLogger().warning("範囲外の位置 '" + location + "'"); return Optional.empty(); }
        } catch (NumberFormatException e) { getLogger().warning("位置に数値以外: '" + location + "'"); return Optional.empty(); }

        int slot; Material material;
        try {
            // Converts to a row-major 0-based slot; "3,2" gives (2-1)*9 + (3-1) = 11.
            slot = (row - 1) * 9 + (column - 1); material = Material.valueOf(materialName.toUpperCase());
            if (!material.isItem()) { getLogger().warning("配置できないマテリアル: '" + materialName + "'"); return Optional.empty(); }
        } catch (IllegalArgumentException e) { getLogger().warning("無効なマテリアル名: '" + materialName + "'"); return Optional.empty(); }

        // A bad item sound is only logged; the item still loads and plays nothing on click.
        Sound sound = null; if (soundName != null && !soundName.isEmpty()) { try { sound = Sound.valueOf(soundName.toUpperCase()); } catch (IllegalArgumentException e) { getLogger().warning("無効なサウンド名: '" + soundName + "'"); } }

        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta(); List<String> coloredLore = new ArrayList<>();
        if (meta != null) {
            // Without a name, the material id is turned into words; for example
            // GRAY_STAINED_GLASS_PANE becomes "Gray Stained Glass Pane".
            String displayName = (name != null && !name.isEmpty()) ? ChatColor.translateAlternateColorCodes('&', name) : ChatColor.RESET + capitalize(material.name().toLowerCase().replace('_', ' '));
            meta.setDisplayName(displayName);
            for (String line : lore) { if (line != null) coloredLore.add(ChatColor.translateAlternateColorCodes('&', line)); }
            meta.setLore(coloredLore);
            // NoSuchMethodError is caught so servers whose API lacks setCustomModelData still load
            // the item without it.
            if (customModelData >= 0) { try { meta.setCustomModelData(customModelData); } catch (NoSuchMethodError e) { getLogger().warning("CustomModelData非対応"); } }
            // Unbreakable plus the two hidden flags keep attribute and unbreakable lines out of
            // the tooltip.
            meta.setUnbreakable(true); meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);
            item.setItemMeta(meta);
        } else { getLogger().warning("ItemMeta取得失敗: " + materialName); }

        MenuItemData data = new MenuItemData(item, command, sound, closeMenu, coloredLore);
        return Optional.of(new AbstractMap.SimpleEntry<>(slot, data));
    }

    /**
     * getStr yields null for missing or non-string values; getBool falls back to def for anything
     * that is not a real boolean, so the string "false" gives def.
     */
    private String getStr(Map<?, ?> map, String key) { Object val = map.get(key); return val instanceof String ? (String) val : null; }
    private boolean getBool(Map<?, ?> map, String key, boolean def) { Object val = map.get(key); return val instanceof Boolean ? (Boolean) val : def; }
    /**
     * Accepts numbers, truncated by intValue so 2.9 gives 2, and numeric strings; anything else
     * yields def.
     */
    private int getInt(Map<?, ?> map, String key, int def) {
        Object val = map.get(key);
        if (val instanceof Number) return ((Number) val).intValue(); if (val instanceof String) { try { return Integer.parseInt((String) val); } catch (NumberFormatException ignored) { getLogger().warning("数値変換失敗: " + val); } } return def;
    }
    /**
     * Returns the list itself when every element is a string or null, otherwise an empty list;
     * null elements are skipped later when the lore is built.
     */
    @SuppressWarnings("unchecked")
    private List<String> getStrList(Map<?, ?> map, String key) {
        Object val = map.get(key); if (val instanceof List) { try { List<?> rawList = (List<?>) val; for (Object e : rawList) { if (!(e instanceof String) && e != null) { getLogger().warning("リストに文字列以外: " + e); return Collections.emptyList(); } } return (List<String>) rawList; } catch (ClassCastException e) { getLogger().warning("リストキャストエラー"); } }
        return Collections.emptyList();
    }
    /**
     * Splits on whitespace, upper-cases each word's first letter, lower-cases the rest and trims
     * the trailing space.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str; String[] words = str.split("\\s+"); StringBuilder sb = new StringBuilder();
        for (String w : words) { if (w.length() > 0) { sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1).toLowerCase()).append(" "); } }
        return sb.toString().trim();
    }

    /**
     * Rebuilt from the current settings on every open: every slot gets a background copy first,
     * then configured items overwrite their slots.
     */
    public void openMainMenu(Player p) {
        ensureMainThread("openMainMenu", () -> {
            Inventory inventory = Bukkit.createInventory(null, menuSize, menuTitle);
            if (menuOpenSound != null) { try { p.playSound(p.getLocation(), menuOpenSound, 1.0f, 1.0f); } catch (Exception e) { getLogger().warning("サウンド再生エラー: " + e.getMessage()); } }
            ItemStack backgroundItem = createMenuBackground();
            for (int i = 0; i < menuSize; i++) { inventory.setItem(i, backgroundItem); }
            // Slots outside the current size are logged and skipped instead of being passed to
            // setItem.
            menuItems.forEach((slot, menuItem) -> { if (slot >= 0 && slot < menuSize) { inventory.setItem(slot, menuItem.getItem()); } else { getLogger().warning("無効なスロット " + slot); } });
            // The title is recorded after opening so closeOpenMenusByTitle can later match it.
            p.openInventory(inventory); addOpenMenu(p.getUniqueId(), menuTitle);
        });
    }

    /**
     * Value for one slot whose item is cloned on the way in and out, so callers cannot alter the
     * stored stack.
     */
    public static class MenuItemData {
        private final ItemStack item; private final String command; private final Sound sound;
        private final boolean closeMenu; private final List<String> lore;
        public MenuItemData(ItemStack item, String command, Sound sound, boolean closeMenu, List<String> lore) {
            this.item = Objects.requireNonNull(item, "ItemStack不可").clone();
            this.command = Objects.requireNonNull(command, "コマンド不可");
            this.sound = sound; this.closeMenu = closeMenu;
            this.lore = lore != null ? new ArrayList<>(lore) : Collections.emptyList();
        }
        public ItemStack getItem() { return item.clone(); }
        public String getCommand() { return command; }
        public Sound getSound() { return sound; }
        public boolean shouldCloseMenu() { return closeMenu; }
        public List<String> getLore() { return new ArrayList<>(lore); }
    }

    /**
     * Returns a clone so each slot holds its own stack; off the main thread it logs and returns a
     * barrier without caching anything.
     */
    private ItemStack createMenuBackground() {
        if (cachedBackgroundItem == null) {
            if (!Bukkit.isPrimaryThread()) { getLogger().severe("非同期でcreateMenuBackground呼び出し"); return new ItemStack(Material.BARRIER); }
            ItemStack background = new ItemStack(menuBackgroundMaterial); ItemMeta meta = background.getItemMeta();
            if (meta != null) { meta.setDisplayName(" "); meta.setUnbreakable(true); meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ATTRIBUTES); background.setItemMeta(meta); }
            cachedBackgroundItem = background;
        }
        return cachedBackgroundItem.clone();
    }

    /**
     * True only for a non-empty stack in a slot with a configured entry; background panes fail the
     * second test.
     */
    private boolean isMenuItem(ItemStack item, int slot) {
        return item != null && item.getType() != Material.AIR && menuItems.containsKey(slot);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        Inventory clickedInventory = e.getClickedInventory();
        Inventory topInventory = e.getView().getTopInventory();

        // Clicks in the top inventory of a view with the menu title are cancelled outright, so
        // items can neither be taken nor placed there.
        if (clickedInventory != null && clickedInventory == topInventory) {
            if (!e.getView().getTitle().equals(menuTitle)) return;
            e.setCancelled(true);

            // Only PICKUP_ALL triggers an action; other click types are cancelled and otherwise
            // ignored.
            if (e.getAction() != InventoryAction.PICKUP_ALL) return;
            if (!(e.getWhoClicked() instanceof Player)) return;

            Player p = (Player) e.getWhoClicked();
            int slot = e.getSlot();
            ItemStack clickedItem = e.getCurrentItem();

            if (!isMenuItem(clickedItem, slot)) return;

            MenuItemData menuItem = menuItems.get(slot);
            if (menuItem == null) { getLogger().warning("MenuItemData不在: " + slot); return; }

            String command = menuItem.getCommand();
            // "sub_<name>" opens a submenu, "/<command>" runs a command as the player
            if (command.startsWith("sub_")) {
                // For example, "sub_shop" gives submenuName "shop"; a bare "sub_" is rejected.
                String submenuName = command.substring(4);
                if (submenuName.isEmpty()) { p.sendMessage(ChatColor.RED + "無効なサブメニュー設定"); getLogger().warning("空のサブメニュー名: " + command); return; }
                // The main menu is closed before the submenu loader is started.
                p.closeInventory();
                Submenu submenu = new Submenu(this, p.getUniqueId(), submenuName);
                submenu.loadAndOpenSubmenuAsync(p, submenuName);
            } else if (command.startsWith("/")) {
                // Event handlers run on the main thread, so runSync runs this inline; the leading
                // slash is stripped because performCommand takes the command without it.
                runSync(() -> {
                    try {
                        p.performCommand(command.substring(1));
                        if (menuItem.getSound() != null) p.playSound(p.getLocation(), menuItem.getSound(), 1.0f, 1.0f);
                        // The menu closes after the command and sound only when close-menu is
                        // true, which is the default.
                        if (menuItem.shouldCloseMenu()) p.closeInventory();
                    } catch (Exception ex) { p.sendMessage(ChatColor.RED + "メニュー実行エラー"); getLogger().log(Level.SEVERE, "コマンド実行エラー: " + command, ex); }
                });
            } else { p.sendMessage(ChatColor.RED + "無効なコマンド設定"); getLogger().warning("無効なコマンド形式: " + command); }
            return;
        }

        // Shift-clicks from the player's own inventory are cancelled so nothing can be moved into
        // the menu.
        if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && e.getInventory() == topInventory) {
            if (e.getView().getTitle().equals(menuTitle)) e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        // Drags are blocked for the whole view whenever the title matches, including drags that
        // only touch the player's own inventory.
        if (e.getView().getTopInventory() == e.getInventory() && e.getView().getTitle().equals(menuTitle)) e.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Untracks the player on close; a view is recognised only while its title equals the
        // current menuTitle.
        if (e.getPlayer() instanceof Player && e.getView().getTitle().equals(menuTitle)) removeOpenMenu(e.getPlayer().getUniqueId());
    }

    public void addOpenMenu(UUID playerId, String title) {
        // Off the main thread the call is re-posted to it, so these writes to openMenus happen on
        // the main thread.
        if (!Bukkit.isPrimaryThread()) { getLogger().warning("非同期でaddOpenMenu呼び出し"); runSync(() -> addOpenMenu(playerId, title)); return; }
        if (playerId == null || title == null || title.isEmpty()) return; openMenus.put(playerId, title);
    }
    public void removeOpenMenu(UUID playerId) {
        if (!Bukkit.isPrimaryThread()) { getLogger().warning("非同期でremoveOpenMenu呼び出し"); runSync(() -> removeOpenMenu(playerId)); return; }
        if (playerId == null) return; openMenus.remove(playerId);
    }
    /**
     * Closes and messages each tracked player whose open view and recorded title both equal title,
     * and drops offline players from tracking. It iterates over a copy of the keys because
     * removeOpenMenu and the close events it triggers change the map.
     */
    private void closeOpenMenusByTitle(String title, String msg) {
        if (!Bukkit.isPrimaryThread()) { getLogger().warning("非同期でcloseOpenMenusByTitle呼び出し"); runSync(() -> closeOpenMenusByTitle(title, msg)); return; }
        if (title == null || title.isEmpty()) return;
        List<UUID> playerIds = new ArrayList<>(openMenus.keySet());
        playerIds.forEach(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline() && p.getOpenInventory() != null && title.equals(p.getOpenInventory().getTitle())) {
                if(title.equals(openMenus.get(uuid))) { p.closeInventory(); if(msg != null && !msg.isEmpty()) p.sendMessage(msg); }
            } else if (p == null || !p.isOnline()) { removeOpenMenu(uuid); }
        });
    }

    /**
     * On the main thread the task runs now and its exceptions are logged; elsewhere it is queued
     * for the next tick, where exceptions are left to the scheduler.
     */
    public void runSync(Runnable task) {
        if (Bukkit.isPrimaryThread()) { try { task.run(); } catch (Exception e) { getLogger().log(Level.SEVERE, "同期実行エラー", e); } }
        else { Bukkit.getScheduler().runTask(this, task); }
    }
    /**
     * Like runSync, but it logs the thread hop and re-enters itself on the main thread, so the
     * task's exceptions are logged in both cases.
     */
    private void ensureMainThread(String operation, Runnable task) {
        if (Bukkit.isPrimaryThread()) { try { task.run(); } catch (Exception e) { getLogger().log(Level.SEVERE, operation + "実行エラー", e); } }
        else { getLogger().warning(operation + "は非同期スレッドから呼ばれました"); Bukkit.getScheduler().runTask(this, () -> ensureMainThread(operation, task)); }
    }
    public Logger getPluginLogger() { return getLogger(); }
    /**
     * Returns the loaded instance of this plugin class from the plugin manager.
     */
    public static MituvaMenu getInstance() { return JavaPlugin.getPlugin(MituvaMenu.class); }
    /**
     * Keeps start times by operation name; starting an operation again overwrites its start, and
     * endTiming logs only when a start is pending, so 2,500,000 ns elapsed logs 2.5ms.
     */
    private static class PerformanceMonitor {
        private final Map<String, Long> timings = new ConcurrentHashMap<>();
        public void startTiming(String operation) { timings.put(operation, System.nanoTime()); }
        public void endTiming(String operation, Logger logger) { Long start = timings.remove(operation); if (start != null) { long duration = System.nanoTime() - start; logger.info(operation + "処理時間: " + duration / 1_000_000.0 + "ms"); } }
    }
    private static class ResourceManager {
        private final List<AutoCloseable> resources = new ArrayList<>();
        public void manage(AutoCloseable resource) { resources.add(resource); }
        public void closeAll() { for (AutoCloseable resource : resources) { try { resource.close(); } catch (Exception e) {} } resources.clear(); }
    }
    private static class LoadedSubmenuData {
        final String title; final Sound openSound; final Material backgroundMaterial; final int size; final Map<Integer, MenuItemData> items;
        LoadedSubmenuData(String title, Sound openSound, Material backgroundMaterial, int size, Map<Integer, MenuItemData> items) { this.title = title; this.openSound = openSound; this.backgroundMaterial = backgroundMaterial; this.size = size; this.items = items; }
    }
}
