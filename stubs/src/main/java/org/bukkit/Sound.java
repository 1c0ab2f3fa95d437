// Stand-in for the Bukkit API (org.bukkit.Sound): a few of the game's sounds.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN,
    BLOCK_CHEST_CLOSE,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_YES,
    ENTITY_VILLAGER_NO,
    ITEM_BOOK_PAGE_TURN,
    UI_BUTTON_CLICK
}
