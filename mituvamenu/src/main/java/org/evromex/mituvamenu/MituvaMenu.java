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

    private final ExecutorService exe = Executors.newFixedThreadPool(2);
    private final RM rm = new RM();
    private volatile ItemStack cBI = null;
    private final PM pm = new PM();
    private final Map<String, LSD> smCache = new ConcurrentHashMap<>();
    private final Map<String, Path> rpCache = new ConcurrentHashMap<>();

    private volatile boolean init = false;
    private volatile boolean configLoaded = false;

    private volatile String mTitle = "Default Menu Title";
    private volatile Sound mOpenSound = null;
    private volatile Material mBgMat = Material.GRAY_STAINED_GLASS_PANE;
    private volatile int mSize = 54;
    private final Map<Integer, MID> mItems = new ConcurrentHashMap<>();

    private final Map<UUID, String> oMenus = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();

        regCmd("menu", (s, c, l, a) -> {
            if (s instanceof Player p) {
                eInit();
                if (!configLoaded) {
                    p.sendMessage(ChatColor.YELLOW + "メニューはまだロード中です。少々お待ちください...");
                    getLogger().info("メニュー設定読込中: プレイヤー " + p.getName() + " が待機しています");
                    // Poll once per second (up to 10 times) and notify the player when loading finishes
                    new BukkitRunnable() {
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
                runSync(() -> openMainMenu(p));
                return true;
            }
            s.sendMessage("このコマンドはプレイヤーのみ実行できます。");
            return false;
        });
        regCmd("menureload", (s, c, l, a) -> {
            if (!s.hasPermission("menu.reload")) {
                s.sendMessage(ChatColor.RED + "このコマンドを使用する権限がありません。");
                return true;
            }
            configLoaded = false;
            loadConfigAsync(true, s);
            return true;
        });

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("MituvaMenuプラグインが有効化されました！");
    }

    @Override
    public void onDisable() {
        getLogger().info("MituvaMenuプラグインを無効化しています...");

        runSync(() -> {
            List<UUID> pToClose = new ArrayList<>(oMenus.keySet());
            pToClose.forEach(uuid -> {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    String oTitle = oMenus.get(uuid);
                    if (p.getOpenInventory() != null && p.getOpenInventory().getTitle().equals(oTitle)) {
                        p.closeInventory();
                    }
                }
            });
            oMenus.clear();
        });

        HandlerList.unregisterAll((Plugin) this);
        exe.shutdown();
        try {
            if (!exe.awaitTermination(5, TimeUnit.SECONDS)) {
                exe.shutdownNow();
            }
        } catch (InterruptedException e) {
            exe.shutdownNow();
        }
        rm.closeAll();
        smCache.clear();
        rpCache.clear();
        cBI = null;
        getLogger().info("MituvaMenuプラグインが無効化されました！");
    }

    private synchronized void eInit() {
        if (!init) {
            loadConfigAsync(false, null);
            init = true;
        }
    }

    private void regCmd(String cmdName, CommandExecutor exe) {
        PluginCommand cmd = getCommand(cmdName);
        if (cmd != null) {
            cmd.setExecutor(exe);
        } else {
            getLogger().severe("コマンド「" + cmdName + "」の登録に失敗しました！plugin.ymlを確認してください。");
        }
    }

    private void loadConfigAsync(boolean isReload, CommandSender sender) {
        if (isReload && sender != null) sender.sendMessage(ChatColor.YELLOW + "MituvaMenu設定をリロードしています...");
        pm.startTiming("ConfigLoad");

        CompletableFuture.runAsync(() -> {
            String lTitle = "&cエラー: タイトル読み込み失敗";
            Sound lOpenSound = null;
            Material lBgMat = Material.BARRIER;
            int lSize = 9;
            Map<Integer, MID> lItems = new HashMap<>();

            try {
                saveDefaultConfig(); reloadConfig();

                lTitle = ChatColor.translateAlternateColorCodes('&', getConfig().getString("menu-title", "&cエラーメニュー"));
                String sName = getConfig().getString("menu-opensound", null);
                if (sName != null) {
                    try { lOpenSound = Sound.valueOf(sName.toUpperCase()); }
                    catch (IllegalArgumentException e) { getLogger().warning("無効なサウンド名: '" + sName + "'"); }
                }

                String matName = getConfig().getString("menu-background-item", "GRAY_STAINED_GLASS_PANE");
                try {
                    lBgMat = Material.valueOf(matName.toUpperCase());
                    if (!lBgMat.isItem()) { getLogger().warning("無効な背景アイテム: '" + matName + "'"); lBgMat = Material.GRAY_STAINED_GLASS_PANE; }
                } catch (IllegalArgumentException e) { getLogger().warning("無効なマテリアル名: '" + matName + "'"); lBgMat = Material.GRAY_STAINED_GLASS_PANE; }

                lSize = getConfig().getInt("menu-size", 54);
                if (lSize <= 0 || lSize > 54 || lSize % 9 != 0) { getLogger().warning("無効なmenu-size: " + lSize); lSize = 54; }

                List<?> itemsList = getConfig().getList("menu-items", Collections.emptyList());
                for (Object iObj : itemsList) {
                    if (!(iObj instanceof Map)) { getLogger().warning("無効なエントリ: " + iObj); continue; }
                    Map<?, ?> iMap = (Map<?, ?>) iObj;
                    try {
                        Optional<Map.Entry<Integer, MID>> miOpt = parseMenuItemData(iMap, lSize);
                        miOpt.ifPresent(e -> lItems.put(e.getKey(), e.getValue()));
                    } catch (Exception e) { getLogger().log(Level.WARNING, "解析エラー: " + iMap, e); }
                }

                String fLTitle = lTitle; Sound fLOpenSound = lOpenSound; Material fLBgMat = lBgMat;
                int fLSize = lSize; Map<Integer, MID> fLItems = lItems;

                // Apply the loaded settings on the main thread
                runSync(() -> {
                    try {
                        String oldTitle = mTitle;
                        mTitle = fLTitle; mOpenSound = fLOpenSound; mBgMat = fLBgMat; mSize = fLSize;
                        mItems.clear(); mItems.putAll(fLItems); cBI = null; configLoaded = true;
                        if (sender != null) sender.sendMessage(ChatColor.GREEN + "MituvaMenu設定が正常にリロードされました！");
                        getLogger().info("設定ロード完了");
                        if (isReload && oldTitle != null) {
                            closeOMByTitle(oldTitle, ChatColor.YELLOW + "メインメニューが更新されたため閉じられました。");
                        }
                        pm.endTiming("ConfigLoad", getLogger());
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "設定適用エラー！", e);
                        if (sender != null) sender.sendMessage(ChatColor.RED + "設定適用エラー。コンソール確認。");
                    }
                });
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "設定ロードエラー！", e);
                configLoaded = isReload && init;
                runSync(() -> { if (sender != null) sender.sendMessage(ChatColor.RED + "設定リロードに失敗しました。コンソール確認。"); pm.endTiming("ConfigLoad", getLogger()); });
            }
        }, exe);
    }

    private Optional<Map.Entry<Integer, MID>> parseMenuItemData(Map<?, ?> iMap, int curSize) {
        String loc = getStr(iMap, "location"); String matName = getStr(iMap, "material");
        String name = getStr(iMap, "name"); String cmdStr = getStr(iMap, "command");
        String sndName = getStr(iMap, "sound"); boolean closeMenu = getBool(iMap, "close-menu", true);
        List<String> lore = getStrList(iMap, "lore"); int customModelData = getInt(iMap, "custom-model-data", -1);

        if (loc == null || matName == null || cmdStr == null) { getLogger().warning("必須項目不足: " + iMap); return Optional.empty(); }
        if (loc.isEmpty() || matName.isEmpty() || cmdStr.isEmpty()) { getLogger().warning("必須項目が空: " + iMap); return Optional.empty(); }

        // Location is "column,row", both 1-based
        String[] locParts = loc.split(",");
        if (locParts.length != 2) { getLogger().warning("無効な位置形式 '" + loc + "'"); return Optional.empty(); }
        int col; int row;
        try {
            col = Integer.parseInt(locParts[0].trim()); row = Integer.parseInt(locParts[1].trim());
            int maxRows = curSize / 9;
            if (row < 1 || row > maxRows || col < 1 || col > 9) { getLogger().warning("範囲外の位置 '" + loc + "'"); return Optional.empty(); }
        } catch (NumberFormatException e) { getLogger().warning("位置に数値以外: '" + loc + "'"); return Optional.empty(); }

        int slot; Material mat;
        try {
            slot = (row - 1) * 9 + (col - 1); mat = Material.valueOf(matName.toUpperCase());
            if (!mat.isItem()) { getLogger().warning("配置できないマテリアル: '" + matName + "'"); return Optional.empty(); }
        } catch (IllegalArgumentException e) { getLogger().warning("無効なマテリアル名: '" + matName + "'"); return Optional.empty(); }

        Sound snd = null; if (sndName != null && !sndName.isEmpty()) { try { snd = Sound.valueOf(sndName.toUpperCase()); } catch (IllegalArgumentException e) { getLogger().warning("無効なサウンド名: '" + sndName + "'"); } }

        ItemStack item = new ItemStack(mat); ItemMeta meta = item.getItemMeta(); List<String> cLore = new ArrayList<>();
        if (meta != null) {
            String dName = (name != null && !name.isEmpty()) ? ChatColor.translateAlternateColorCodes('&', name) : ChatColor.RESET + cap(mat.name().toLowerCase().replace('_', ' '));
            meta.setDisplayName(dName);
            for (String line : lore) { if (line != null) cLore.add(ChatColor.translateAlternateColorCodes('&', line)); }
            meta.setLore(cLore);
            if (customModelData >= 0) { try { meta.setCustomModelData(customModelData); } catch (NoSuchMethodError e) { getLogger().warning("CustomModelData非対応"); } }
            meta.setUnbreakable(true); meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);
            item.setItemMeta(meta);
        } else { getLogger().warning("ItemMeta取得失敗: " + matName); }

        MID data = new MID(item, cmdStr, snd, closeMenu, cLore);
        return Optional.of(new AbstractMap.SimpleEntry<>(slot, data));
    }

    private String getStr(Map<?, ?> map, String key) { Object val = map.get(key); return val instanceof String ? (String) val : null; }
    private boolean getBool(Map<?, ?> map, String key, boolean def) { Object val = map.get(key); return val instanceof Boolean ? (Boolean) val : def; }
    private int getInt(Map<?, ?> map, String key, int def) {
        Object val = map.get(key);
        if (val instanceof Number) return ((Number) val).intValue(); if (val instanceof String) { try { return Integer.parseInt((String) val); } catch (NumberFormatException ignored) { getLogger().warning("数値変換失敗: " + val); } } return def;
    }
    @SuppressWarnings("unchecked")
    private List<String> getStrList(Map<?, ?> map, String key) {
        Object val = map.get(key); if (val instanceof List) { try { List<?> rList = (List<?>) val; for (Object e : rList) { if (!(e instanceof String) && e != null) { getLogger().warning("リストに文字列以外: " + e); return Collections.emptyList(); } } return (List<String>) rList; } catch (ClassCastException e) { getLogger().warning("リストキャストエラー"); } }
        return Collections.emptyList();
    }
    private String cap(String str) {
        if (str == null || str.isEmpty()) return str; String[] words = str.split("\\s+"); StringBuilder sb = new StringBuilder();
        for (String w : words) { if (w.length() > 0) { sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1).toLowerCase()).append(" "); } }
        return sb.toString().trim();
    }

    public void openMainMenu(Player p) {
        emThread("openMainMenu", () -> {
            Inventory inv = Bukkit.createInventory(null, mSize, mTitle);
            if (mOpenSound != null) { try { p.playSound(p.getLocation(), mOpenSound, 1.0f, 1.0f); } catch (Exception e) { getLogger().warning("サウンド再生エラー: " + e.getMessage()); } }
            ItemStack bgItem = createMenuBackground();
            for (int i = 0; i < mSize; i++) { inv.setItem(i, bgItem); }
            mItems.forEach((slot, mid) -> { if (slot >= 0 && slot < mSize) { inv.setItem(slot, mid.getItem()); } else { getLogger().warning("無効なスロット " + slot); } });
            p.openInventory(inv); addOM(p.getUniqueId(), mTitle);
        });
    }

    public static class MID {
        private final ItemStack is; private final String cmd; private final Sound snd;
        private final boolean close; private final List<String> lore;
        public MID(ItemStack is, String cmd, Sound snd, boolean close, List<String> lore) {
            this.is = Objects.requireNonNull(is, "ItemStack不可").clone();
            this.cmd = Objects.requireNonNull(cmd, "コマンド不可");
            this.snd = snd; this.close = close;
            this.lore = lore != null ? new ArrayList<>(lore) : Collections.emptyList();
        }
        public ItemStack getItem() { return is.clone(); }
        public String getCommand() { return cmd; }
        public Sound getSound() { return snd; }
        public boolean shouldCloseMenu() { return close; }
        public List<String> getLore() { return new ArrayList<>(lore); }
    }

    private ItemStack createMenuBackground() {
        if (cBI == null) {
            if (!Bukkit.isPrimaryThread()) { getLogger().severe("非同期でcreateMenuBackground呼び出し"); return new ItemStack(Material.BARRIER); }
            ItemStack bg = new ItemStack(mBgMat); ItemMeta meta = bg.getItemMeta();
            if (meta != null) { meta.setDisplayName(" "); meta.setUnbreakable(true); meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ATTRIBUTES); bg.setItemMeta(meta); }
            cBI = bg;
        }
        return cBI.clone();
    }

    private boolean isMenuItem(ItemStack item, int slot) {
        return item != null && item.getType() != Material.AIR && mItems.containsKey(slot);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        Inventory cInv = e.getClickedInventory();
        Inventory tInv = e.getView().getTopInventory();

        if (cInv != null && cInv == tInv) {
            if (!e.getView().getTitle().equals(mTitle)) return;
            e.setCancelled(true);

            if (e.getAction() != InventoryAction.PICKUP_ALL) return;
            if (!(e.getWhoClicked() instanceof Player)) return;

            Player p = (Player) e.getWhoClicked();
            int slot = e.getSlot();
            ItemStack cItem = e.getCurrentItem();

            if (!isMenuItem(cItem, slot)) return;

            MID mi = mItems.get(slot);
            if (mi == null) { getLogger().warning("MenuItemData不在: " + slot); return; }

            String cmd = mi.getCommand();
            // "sub_<name>" opens a submenu, "/<command>" runs a command as the player
            if (cmd.startsWith("sub_")) {
                String smName = cmd.substring(4);
                if (smName.isEmpty()) { p.sendMessage(ChatColor.RED + "無効なサブメニュー設定"); getLogger().warning("空のサブメニュー名: " + cmd); return; }
                p.closeInventory();
                Submenu sm = new Submenu(this, p.getUniqueId(), smName);
                sm.loadAndOpenSubmenuAsync(p, smName);
            } else if (cmd.startsWith("/")) {
                runSync(() -> {
                    try {
                        p.performCommand(cmd.substring(1));
                        if (mi.getSound() != null) p.playSound(p.getLocation(), mi.getSound(), 1.0f, 1.0f);
                        if (mi.shouldCloseMenu()) p.closeInventory();
                    } catch (Exception ex) { p.sendMessage(ChatColor.RED + "メニュー実行エラー"); getLogger().log(Level.SEVERE, "コマンド実行エラー: " + cmd, ex); }
                });
            } else { p.sendMessage(ChatColor.RED + "無効なコマンド設定"); getLogger().warning("無効なコマンド形式: " + cmd); }
            return;
        }

        if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && e.getInventory() == tInv) {
            if (e.getView().getTitle().equals(mTitle)) e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory() == e.getInventory() && e.getView().getTitle().equals(mTitle)) e.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player && e.getView().getTitle().equals(mTitle)) removeOM(e.getPlayer().getUniqueId());
    }

    public void addOM(UUID pUUID, String menuTitle) {
        if (!Bukkit.isPrimaryThread()) { getLogger().warning("非同期でaddOpenMenu呼び出し"); runSync(() -> addOM(pUUID, menuTitle)); return; }
        if (pUUID == null || menuTitle == null || menuTitle.isEmpty()) return; oMenus.put(pUUID, menuTitle);
    }
    public void removeOM(UUID pUUID) {
        if (!Bukkit.isPrimaryThread()) { getLogger().warning("非同期でremoveOpenMenu呼び出し"); runSync(() -> removeOM(pUUID)); return; }
        if (pUUID == null) return; oMenus.remove(pUUID);
    }
    private void closeOMByTitle(String title, String msg) {
        if (!Bukkit.isPrimaryThread()) { getLogger().warning("非同期でcloseOpenMenusByTitle呼び出し"); runSync(() -> closeOMByTitle(title, msg)); return; }
        if (title == null || title.isEmpty()) return;
        List<UUID> pCheck = new ArrayList<>(oMenus.keySet());
        pCheck.forEach(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline() && p.getOpenInventory() != null && title.equals(p.getOpenInventory().getTitle())) {
                if(title.equals(oMenus.get(uuid))) { p.closeInventory(); if(msg != null && !msg.isEmpty()) p.sendMessage(msg); }
            } else if (p == null || !p.isOnline()) { removeOM(uuid); }
        });
    }

    public void runSync(Runnable task) {
        if (Bukkit.isPrimaryThread()) { try { task.run(); } catch (Exception e) { getLogger().log(Level.SEVERE, "同期実行エラー", e); } }
        else { Bukkit.getScheduler().runTask(this, task); }
    }
    private void emThread(String op, Runnable task) {
        if (Bukkit.isPrimaryThread()) { try { task.run(); } catch (Exception e) { getLogger().log(Level.SEVERE, op + "実行エラー", e); } }
        else { getLogger().warning(op + "は非同期スレッドから呼ばれました"); Bukkit.getScheduler().runTask(this, () -> emThread(op, task)); }
    }
    public Logger getPluginLogger() { return getLogger(); }
    public static MituvaMenu getInstance() { return JavaPlugin.getPlugin(MituvaMenu.class); }
    private static class PM {
        private final Map<String, Long> timings = new ConcurrentHashMap<>();
        public void startTiming(String op) { timings.put(op, System.nanoTime()); }
        public void endTiming(String op, Logger logger) { Long start = timings.remove(op); if (start != null) { long dur = System.nanoTime() - start; logger.info(op + "処理時間: " + dur / 1_000_000.0 + "ms"); } }
    }
    private static class RM {
        private final List<AutoCloseable> res = new ArrayList<>();
        public void manage(AutoCloseable r) { res.add(r); }
        public void closeAll() { for (AutoCloseable r : res) { try { r.close(); } catch (Exception e) {} } res.clear(); }
    }
    private static class LSD {
        final String title; final Sound oSound; final Material bgMat; final int size; final Map<Integer, MID> items;
        LSD(String t, Sound s, Material m, int sz, Map<Integer, MID> i) { title = t; oSound = s; bgMat = m; size = sz; items = i; }
    }
}
