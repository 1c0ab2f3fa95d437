/*
 * Guards the inventories whose holder is an EasyMenuInventoryHolder and turns valid clicks into
 * dispatched actions. A click in any view whose top inventory has such a holder is cancelled. It
 * reaches the dispatcher only when the clicker owns the holder, clicked the top inventory, still
 * has a matching registered session, and the slot's click policy accepts it. Drags that touch the
 * top inventory are cancelled. Closing a menu drops its session, and quitting drops the player's
 * session and any load the engine still has pending for them.
 */
package org.evromex.mituvamenu;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

public final class MenuEventListener implements Listener {
	private final MenuSessionManager sessions;
	private final ActionDispatcher dispatcher;
	private final MenuEngine engine;

	public MenuEventListener(
			@NotNull final MenuSessionManager sessions,
			@NotNull final ActionDispatcher dispatcher,
			@NotNull final MenuEngine engine) {
		this.sessions = sessions;
		this.dispatcher = dispatcher;
		this.engine = engine;
	}

	@EventHandler
	public void onClick(@NotNull final InventoryClickEvent event) {
		final Inventory top = event.getView().getTopInventory();
		if (!(top.getHolder() instanceof EasyMenuInventoryHolder holder)) {
			return;
		}
		// Cancelled before any ownership check, so clicks in the player's own lower inventory
		// cannot move items while a menu is open.
		event.setCancelled(true);
		if (!(event.getWhoClicked() instanceof Player player)
				|| !holder.playerId().equals(player.getUniqueId())
				|| event.getClickedInventory() != top) {
			return;
		}
		final MenuSession session = this.sessions.find(holder.sessionId());
		// A session removed on close, or replaced by a newer register, yields null here and the
		// click does nothing.
		if (session == null || !session.getPlayerId().equals(player.getUniqueId())) {
			return;
		}
		// getSlot is an index within the clicked inventory, which was checked to be the top one,
		// so it lines up with the item map's slot keys.
		final MenuItemDefinition item = session.getDefinition().getItems().get(event.getSlot());
		if (item == null || !item.getClickPolicy().accepts(event.getClick(), event.getAction())) {
			return;
		}
		this.dispatcher.dispatch(player, item, session);
	}

	@EventHandler
	public void onDrag(@NotNull final InventoryDragEvent event) {
		final Inventory top = event.getView().getTopInventory();
		if (!(top.getHolder() instanceof EasyMenuInventoryHolder)) {
			return;
		}
		// Raw slots number the top inventory first, so with a 27-slot menu raw slot 26 cancels the
		// drag while raw slot 30 alone does not.
		final boolean intersectsTop = event.getRawSlots().stream()
				.anyMatch(slot -> slot < top.getSize());
		if (intersectsTop) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onClose(@NotNull final InventoryCloseEvent event) {
		if (event.getInventory().getHolder() instanceof EasyMenuInventoryHolder holder) {
			this.sessions.remove(holder.sessionId());
		}
	}

	@EventHandler
	public void onQuit(@NotNull final PlayerQuitEvent event) {
		this.sessions.removeByPlayer(event.getPlayer().getUniqueId());
		this.engine.cancelLoad(event.getPlayer().getUniqueId());
	}
}
