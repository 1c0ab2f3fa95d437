// Stand-in for the Bukkit API (org.bukkit.Material): a few of the game's materials, items and blocks.
package org.bukkit;

public enum Material {
    AIR(false),
    WATER(false),
    LAVA(false),
    FIRE(false),
    APPLE(true),
    ARROW(true),
    BARRIER(true),
    BLACK_STAINED_GLASS_PANE(true),
    BOOK(true),
    BREAD(true),
    CHEST(true),
    CLOCK(true),
    COMPASS(true),
    DIAMOND(true),
    DIAMOND_SWORD(true),
    EMERALD(true),
    GOLD_INGOT(true),
    GRAY_STAINED_GLASS_PANE(true),
    NAME_TAG(true),
    OAK_DOOR(true),
    PAPER(true),
    STONE(true);

    private final boolean item;

    Material(boolean item) {
        this.item = item;
    }

    /** Whether the material exists as an item that an inventory can hold. */
    public boolean isItem() {
        return item;
    }
}
