// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity): a human that can hold an open inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends CommandSender {
    UUID getUniqueId();

    /** Opens the inventory; an inventory already open is closed first. */
    InventoryView openInventory(Inventory inventory);

    /** The open inventory's view; with none open, the player's own crafting view. */
    InventoryView getOpenInventory();

    void closeInventory();
}
