/*
 * Marks an inventory as a menu view by storing the menu id, session id and player id.
 * ActionDispatcher reads sessionId to tell whether a player still sees a given session. The three
 * ids are fixed and non-null from construction. The inventory is attached later, exactly once, and
 * getInventory fails until then.
 */
package org.evromex.mituvamenu;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class EasyMenuInventoryHolder implements InventoryHolder {

    private final String menuId;
    private final UUID sessionId;
    private final UUID playerId;
    /**
     * Null until attach is called; attach sets it at most once.
     */
    private Inventory inventory;

    public EasyMenuInventoryHolder(
            @NotNull String menuId,
            @NotNull UUID sessionId,
            @NotNull UUID playerId
    ) {
        this.menuId = Objects.requireNonNull(menuId, "menuId");
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.playerId = Objects.requireNonNull(playerId, "playerId");
    }

    void attach(@NotNull Inventory inventory) {
        // A second attach throws instead of silently replacing the inventory.
        if (this.inventory != null) {
            throw new IllegalStateException("Inventory is already attached");
        }
        this.inventory = Objects.requireNonNull(inventory, "inventory");
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        // Throws NullPointerException with this message if called before attach.
        return Objects.requireNonNull(inventory, "Inventory is not attached");
    }

    @NotNull
    public String menuId() {
        return menuId;
    }

    @NotNull
    public UUID sessionId() {
        return sessionId;
    }

    @NotNull
    public UUID playerId() {
        return playerId;
    }
}
