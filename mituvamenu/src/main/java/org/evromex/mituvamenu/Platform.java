/*
 * Bundles the server-specific parts used by the plugin: scheduler, text renderer, inventory
 * creator, item renderer and capability flags.
 */
package org.evromex.mituvamenu;

import org.jetbrains.annotations.NotNull;

public interface Platform {
	@NotNull
	EasyScheduler scheduler();

	@NotNull
	TextRenderer textRenderer();

	@NotNull
	InventoryCreator inventoryCreator();

	@NotNull
	ItemRenderer itemRenderer();

	@NotNull
	CapabilitySet capabilities();
}
