/*
 * Decides whether an inventory click triggers an item: ANY accepts every click, LEFT and RIGHT
 * check the click type, and PRIMARY accepts only the PICKUP_ALL inventory action, whatever the
 * click type.
 */
package org.evromex.mituvamenu;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;

public enum ClickPolicy {
    PRIMARY,
    LEFT,
    RIGHT,
    ANY;

    public boolean accepts(ClickType clickType, InventoryAction action) {
        return this == ANY
                || (this == PRIMARY && action == InventoryAction.PICKUP_ALL)
                || (this == LEFT && clickType.isLeftClick())
                || (this == RIGHT && clickType.isRightClick());
    }
}
