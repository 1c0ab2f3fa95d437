// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): what a player sees, an inventory above their own.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
