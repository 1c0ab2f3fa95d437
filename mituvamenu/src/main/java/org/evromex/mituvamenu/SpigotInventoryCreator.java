/*
 * Builds menu inventories with Bukkit.createInventory, passing the holder, the size and an already
 * legacy-formatted title through unchanged.
 */
package org.evromex.mituvamenu;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class SpigotInventoryCreator implements InventoryCreator {
    @Override
    @NotNull
    public Inventory create(@NotNull InventoryHolder holder, int size, @NotNull String legacyTitle) {
        return Bukkit.createInventory(holder, size, legacyTitle);
    }
}
