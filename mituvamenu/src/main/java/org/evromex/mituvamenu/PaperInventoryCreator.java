/*
 * Creates menu inventories with a component title. The title string, which uses section-sign
 * legacy colour codes, is first deserialised into an Adventure component and then passed to
 * Bukkit.
 */
package org.evromex.mituvamenu;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class PaperInventoryCreator implements InventoryCreator {
	@Override
	public @NotNull Inventory create(
			@NotNull final InventoryHolder holder,
			final int size,
			@NotNull final String legacyTitle) {
		return Bukkit.createInventory(
				holder,
				size,
				LegacyComponentSerializer.legacySection().deserialize(legacyTitle));
	}
}
