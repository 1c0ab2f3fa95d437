/*
 * Overrides only the text step of ItemRenderer. The legacy section-sign strings are parsed into
 * Adventure components and set through the component-based meta methods. Model data, flags and
 * unbreakability stay with the base class.
 */
package org.evromex.mituvamenu;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/** Paper item renderer that sets names and lore as Adventure components. */
public final class PaperItemRenderer extends ItemRenderer {
	@Override
	protected void applyText(@NotNull final ItemMeta meta, @NotNull final ItemDefinition definition) {
		final LegacyComponentSerializer serializer = LegacyComponentSerializer.legacySection();
		meta.displayName(serializer.deserialize(definition.name()));
		meta.lore(definition.lore().stream().<Component>map(serializer::deserialize).toList());
	}
}
