// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): an item of a material with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy of the item's meta; changes apply when it is set back. Items that are not items have none. */
    public ItemMeta getItemMeta() {
        if (!type.isItem()) {
            return null;
        }
        return meta == null ? new ItemMeta() : new ItemMeta(meta);
    }

    /**
     * Always true here; Bukkit returns false for unsuitable meta.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : new ItemMeta(itemMeta);
        return true;
    }
}
