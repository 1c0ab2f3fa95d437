/*
 * Deprecated adapter that renders a definition through a default MenuRenderer without any player,
 * and can play an open sound.
 */
package org.evromex.mituvamenu;

import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public final class MenuInventoryBuilder {
	private final MenuRenderer renderer = new MenuRenderer();

	public MenuInventoryBuilder(@NotNull final EasyMenuMain ignored) {
	}

	public @NotNull Inventory createInventory(@NotNull final MenuDefinition definition) {
		// A random UUID takes the player id; render without a player leaves title and item text
		// unresolved.
		final MenuSession session = new MenuSession(UUID.randomUUID(), definition);
		return this.renderer.render(session);
	}

	public void playOpenSound(@NotNull final Player player, @Nullable final Sound sound) {
		if (sound != null) {
			// A null sound plays nothing; otherwise volume and pitch are both 1.0.
			player.playSound(player.getLocation(), sound, SoundCategory.PLAYERS, 1.0f, 1.0f);
		}
	}
}
