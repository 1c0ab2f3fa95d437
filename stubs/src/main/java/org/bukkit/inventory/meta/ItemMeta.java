// Stand-in for the Bukkit/Paper API (org.bukkit.inventory.meta.ItemMeta): an item's name, lore and flags,
// set as legacy text (Spigot) or as Adventure components (Paper).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta {
    private String displayName;
    private Component displayNameComponent;
    private List<String> lore = List.of();
    private List<Component> loreComponents;
    private Integer customModelData;
    private boolean unbreakable;
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public ItemMeta() {
    }

    public ItemMeta(ItemMeta other) {
        this.displayName = other.displayName;
        this.displayNameComponent = other.displayNameComponent;
        this.lore = other.lore;
        this.loreComponents = other.loreComponents;
        this.customModelData = other.customModelData;
        this.unbreakable = other.unbreakable;
        this.flags.addAll(other.flags);
    }

    public void setDisplayName(String name) {
        this.displayName = name;
        this.displayNameComponent = null;
    }

    public void displayName(Component name) {
        this.displayNameComponent = name;
        this.displayName = null;
    }

    public void setLore(List<String> lines) {
        this.lore = lines == null ? List.of() : List.copyOf(lines);
        this.loreComponents = null;
    }

    public void lore(List<Component> lines) {
        this.loreComponents = lines == null ? null : List.copyOf(lines);
        this.lore = List.of();
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public void setUnbreakable(boolean value) {
        this.unbreakable = value;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    /** The name as legacy text, whichever way it was set. */
    public String getDisplayName() {
        return displayNameComponent == null ? displayName
                : LegacyComponentSerializer.legacySection().serialize(displayNameComponent);
    }

    /** The name as set through Adventure, or null when it was set as legacy text. */
    public Component displayName() {
        return displayNameComponent;
    }

    /** The lore as legacy text, whichever way it was set. */
    public List<String> getLore() {
        if (loreComponents == null) {
            return lore;
        }
        List<String> lines = new ArrayList<>();
        loreComponents.forEach(line -> lines.add(LegacyComponentSerializer.legacySection().serialize(line)));
        return lines;
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public Set<ItemFlag> getItemFlags() {
        return Set.copyOf(flags);
    }
}
