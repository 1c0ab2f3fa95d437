// Stand-in for the Bukkit/Paper API (org.bukkit.Server): the members the plug-in calls.
package org.bukkit;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    Player getPlayer(UUID id);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    Inventory createInventory(InventoryHolder holder, int size, Component title);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();
}
