/*
 * Factory for inventories of a given holder, size and legacy-formatted title.
 */
package org.evromex.mituvamenu;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** Creates platform-specific inventories. */
public interface InventoryCreator {

    @NotNull
    Inventory create(@NotNull InventoryHolder holder, int size, @NotNull String titleLegacy);
}
