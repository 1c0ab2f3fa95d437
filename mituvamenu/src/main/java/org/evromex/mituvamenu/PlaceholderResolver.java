/*
 * Replaces placeholders in text for a given player; availability defaults to true unless an
 * implementation overrides it.
 */
package org.evromex.mituvamenu;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface PlaceholderResolver {
	@NotNull
	String resolve(@NotNull Player player, @NotNull String text);

	default boolean isAvailable() {
		return true;
	}
}
