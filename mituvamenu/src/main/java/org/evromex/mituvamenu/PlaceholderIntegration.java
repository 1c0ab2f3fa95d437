/*
 * Chooses the placeholder resolver at runtime: PlaceholderAPI's when that plugin is enabled and
 * its API class loads, otherwise the no-op resolver.
 */
package org.evromex.mituvamenu;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderIntegration {
	private PlaceholderIntegration() {
	}

	public static @NotNull PlaceholderResolver detect(@NotNull final Plugin plugin) {
		if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
			try {
				// Looking up the class without initialising it confirms the API is reachable
				// before the resolver is built; a failure logs a warning and falls through to the
				// no-op resolver.
				Class.forName("me.clip.placeholderapi.PlaceholderAPI", false, plugin.getClass().getClassLoader());
				return new PlaceholderAPIResolver();
			} catch (final LinkageError | ClassNotFoundException exception) {
				plugin.getLogger().warning("PlaceholderAPI is enabled but its API could not be loaded: "
						+ exception.getMessage());
			}
		}
		return new NoopPlaceholderResolver();
	}
}
