/*
 * Resolves placeholders by passing the player and text to PlaceholderAPI.setPlaceholders, keeping
 * the interface's default availability of true.
 */
package org.evromex.mituvamenu;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderAPIResolver implements PlaceholderResolver {
	@Override
	public @NotNull String resolve(@NotNull final Player player, @NotNull final String text) {
		return PlaceholderAPI.setPlaceholders(player, text);
	}
}
