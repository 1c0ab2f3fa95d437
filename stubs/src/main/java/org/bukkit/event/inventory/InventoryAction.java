// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryAction): what a click does to the slot.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    MOVE_TO_OTHER_INVENTORY
}
