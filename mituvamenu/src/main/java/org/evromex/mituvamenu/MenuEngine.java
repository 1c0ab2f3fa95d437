/*
 * Opens menus for players. open stamps each request with a fresh ticket object, asks the
 * repository for the definition, and on completion hops back through the scheduler to the player's
 * thread. There, show runs only if that ticket is still the pending one. show registers a session,
 * renders the inventory and opens it. cancelLoad and closeAll work on the same pending map and
 * session manager.
 */
package org.evromex.mituvamenu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/** Loads menu definitions off the main thread and opens them as per-player menu sessions. */
public final class MenuEngine {
    private final EasyMenuMain plugin;
    private final MenuRepository repository;
    private final MenuRenderer renderer;
    private final MenuSessionManager sessions;
    private final EasyScheduler scheduler;
    /**
     * Holds each player's latest open request. Tickets are plain objects compared by identity, so
     * a late load can tell it was replaced or cancelled.
     */
    private final Map<UUID, Object> pendingLoads = new ConcurrentHashMap<>();

    public MenuEngine(
            @NotNull EasyMenuMain plugin,
            @NotNull MenuRepository repository,
            @NotNull MenuRenderer renderer,
            @NotNull MenuSessionManager sessions,
            @NotNull EasyScheduler scheduler
    ) {
        this.plugin = plugin;
        this.repository = repository;
        this.renderer = renderer;
        this.sessions = sessions;
        this.scheduler = scheduler;
    }

    /** Loads the menu and opens it for the player; a newer open for the same player replaces a pending one. */
    public void open(@NotNull Player player, @NotNull String menuId) {
        UUID playerId = player.getUniqueId();
        Object ticket = new Object();
        pendingLoads.put(playerId, ticket);
        repository.load(menuId).whenComplete((result, error) -> scheduler.runForPlayer(player, () -> {
            // remove(key, value) succeeds only while this exact ticket is stored. A load that
            // finishes after a newer open, or after cancelLoad, therefore does nothing.
            if (!pendingLoads.remove(playerId, ticket)) {
                return;
            }
            // result is null when the future failed, so error has to be checked before result is
            // read.
            if (error != null || result.isFailure() || result.getValue() == null) {
                String detail = error != null ? error.getMessage() : result.getError();
                player.sendMessage(ChatColor.RED + detail);
                plugin.getLogger().warning(plugin.getLanguageManager()
                        .getMessage("menu.load-failed", menuId, player.getName(), detail));
                return;
            }
            show(player, result.getValue());
        }));
    }

    private void show(Player player, MenuDefinition definition) {
        MenuSession session = new MenuSession(player.getUniqueId(), definition);
        sessions.register(session);
        Inventory inventory = renderer.render(player, session);
        if (definition.getOpenSound() != null) {
            player.playSound(player.getLocation(), definition.getOpenSound(), SoundCategory.PLAYERS, 1.0F, 1.0F);
        }
        player.openInventory(inventory);
        plugin.debugLog("debug.menu-opened", definition.getMenuId(), player.getName());
    }

    /** Drops a menu load that has not opened yet. */
    public void cancelLoad(@NotNull UUID playerId) {
        pendingLoads.remove(playerId);
    }

    /** Closes every open EasyMenu inventory, tells its player the message when it is not empty, and ends the sessions. */
    public void closeAll(@NotNull String message) {
        for (MenuSession session : sessions.snapshot()) {
            Player player = Bukkit.getPlayer(session.getPlayerId());
            // Only players whose top inventory is still an EasyMenu holder with a known session
            // are closed; a player who has moved to another view keeps it.
            if (player != null
                    && player.getOpenInventory().getTopInventory().getHolder() instanceof EasyMenuInventoryHolder holder
                    && sessions.find(holder.sessionId()) != null) {
                player.closeInventory();
                if (!message.isEmpty()) {
                    player.sendMessage(message);
                }
            }
        }
        // Sessions are cleared only after the loop, because find inside the loop must still see
        // them.
        sessions.clear();
    }
}
