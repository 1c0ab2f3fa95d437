/*
 * Fallback resolver that returns text unchanged and reports itself as unavailable.
 */
package org.evromex.mituvamenu;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class NoopPlaceholderResolver implements PlaceholderResolver {
	@Override
	public @NotNull String resolve(@NotNull final Player player, @NotNull final String text) {
		return text;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
