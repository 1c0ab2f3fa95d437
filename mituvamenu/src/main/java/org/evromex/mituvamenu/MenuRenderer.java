/*
 * Builds the Bukkit inventory for a menu session. A holder carrying the menu, session and player
 * ids is created and passed to an InventoryCreator. Every slot is filled with a blank background
 * item, then each defined item is drawn at its slot. With a player, the title, item names and lore
 * first go through the placeholder resolver and then the text renderer; without one they are used
 * as written. The no-argument constructor uses Spigot parts with no placeholders, and the Platform
 * constructor takes its parts from the platform.
 */
package org.evromex.mituvamenu;

import java.util.Collections;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class MenuRenderer {
	private final InventoryCreator inventoryCreator;
	private final ItemRenderer itemRenderer;
	private final PlaceholderResolver placeholders;
	private final TextRenderer textRenderer;

	public MenuRenderer() {
		this(new SpigotInventoryCreator(), new ItemRenderer(), new NoopPlaceholderResolver(),
				new LegacyTextRenderer());
	}

	public MenuRenderer(
			@NotNull final Platform platform,
			@NotNull final PlaceholderResolver placeholders) {
		this(platform.inventoryCreator(), platform.itemRenderer(), placeholders, platform.textRenderer());
	}

	MenuRenderer(
			final InventoryCreator inventoryCreator,
			final ItemRenderer itemRenderer,
			final PlaceholderResolver placeholders) {
		this(inventoryCreator, itemRenderer, placeholders, new LegacyTextRenderer());
	}

	MenuRenderer(
			final InventoryCreator inventoryCreator,
			final ItemRenderer itemRenderer,
			final PlaceholderResolver placeholders,
			final TextRenderer textRenderer) {
		this.inventoryCreator = inventoryCreator;
		this.itemRenderer = itemRenderer;
		this.placeholders = placeholders;
		this.textRenderer = textRenderer;
	}

	public @NotNull Inventory render(@NotNull final MenuSession session) {
		return this.renderResolved(session, session.getDefinition().getTitle(), null);
	}

	public @NotNull Inventory render(@NotNull final Player player, @NotNull final MenuSession session) {
		return this.renderResolved(session, this.resolveDisplay(player, session.getDefinition().getTitle()), player);
	}

	private Inventory renderResolved(final MenuSession session, final String title, final Player player) {
		final MenuDefinition definition = session.getDefinition();
		final EasyMenuInventoryHolder holder = new EasyMenuInventoryHolder(
				definition.getMenuId(), session.getSessionId(), session.getPlayerId());
		final Inventory inventory = this.inventoryCreator.create(holder, definition.getSize(), title);
		// The holder is attached only after create returns, because create needs the holder to
		// build the inventory.
		holder.attach(inventory);
		// The background has the definition's background material, a single space as name, no lore
		// and -1 as custom model data; one rendered stack fills every slot.
		final ItemStack background = this.itemRenderer.render(new ItemDefinition(
				definition.getBackgroundMaterial(), " ", Collections.emptyList(), -1));
		for (int slot = 0; slot < inventory.getSize(); slot++) {
			inventory.setItem(slot, background);
		}
		definition.getItems().forEach((slot, item) -> {
			// Placeholders are resolved before the slot check, so an item with an out-of-range
			// slot is still resolved.
			final ItemDefinition resolved = player == null ? item.getItem() : this.resolveItem(player, item.getItem());
			// Out-of-range slots are skipped without error, so slot 54 in a 27-slot menu draws
			// nothing and the background stays.
			if (slot >= 0 && slot < inventory.getSize()) {
				inventory.setItem(slot, this.itemRenderer.render(resolved));
			}
		});
		return inventory;
	}

	/**
	 * Material and custom model data pass through unchanged; the name and each lore line are
	 * resolved in order.
	 */
	private ItemDefinition resolveItem(final Player player, final ItemDefinition item) {
		return new ItemDefinition(item.material(), this.resolveDisplay(player, item.name()),
				item.lore().stream().map(line -> this.resolveDisplay(player, line)).toList(),
				item.customModelData());
	}

	private String resolveDisplay(final Player player, final String template) {
		// The resolver runs first, so legacy codes in the values it inserts are rendered too.
		return this.textRenderer.renderLegacy(this.placeholders.resolve(player, template));
	}
}
