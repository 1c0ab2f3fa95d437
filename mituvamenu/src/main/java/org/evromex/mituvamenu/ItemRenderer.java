/*
 * Turns an ItemDefinition into an ItemStack. render creates the stack from the material and fills
 * its meta through applyText, which subclasses may override to set the text another way. It then
 * sets model data, unbreakability and the hidden flags, and writes the meta back.
 */
package org.evromex.mituvamenu;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/** Builds unbreakable menu item stacks with legacy text names and lore. */
public class ItemRenderer {

    @NotNull
    public ItemStack render(@NotNull ItemDefinition definition) {
        ItemStack item = new ItemStack(definition.material());
        ItemMeta meta = item.getItemMeta();
        // When the material has no meta, the bare stack is returned with no name, lore or flags.
        if (meta == null) {
            return item;
        }
        applyText(meta, definition);
        // The parser uses -1 to mean no model data, so only zero and above are applied.
        if (definition.customModelData() >= 0) {
            meta.setCustomModelData(definition.customModelData());
        }
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);
        // getItemMeta hands out a copy, so the changes only take effect once the meta is set back
        // on the stack.
        item.setItemMeta(meta);
        return item;
    }

    protected void applyText(@NotNull ItemMeta meta, @NotNull ItemDefinition definition) {
        meta.setDisplayName(definition.name());
        meta.setLore(definition.lore());
    }
}
