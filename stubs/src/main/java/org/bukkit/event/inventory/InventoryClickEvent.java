// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final HumanEntity whoClicked;
    private final ClickType click;
    private final InventoryAction action;
    private final int slot;
    private boolean cancelled;

    /** A raw slot below the top inventory's size is in the top inventory, the rest in the player's own. */
    public InventoryClickEvent(InventoryView view, Inventory bottom, HumanEntity whoClicked, int rawSlot,
                               ClickType click, InventoryAction action) {
        int topSize = view.getTopInventory().getSize();
        this.view = view;
        this.clickedInventory = rawSlot < topSize ? view.getTopInventory() : bottom;
        // Here a bottom slot is the raw slot minus the top size; a Bukkit server maps the player's
        // hotbar to slots 0 to 8 and the rows above it to 9 to 35.
        this.slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
        this.whoClicked = whoClicked;
        this.click = click;
        this.action = action;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
