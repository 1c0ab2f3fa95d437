/*
 * Detects the server type and builds a matching Platform. Spigot gets the Spigot scheduler,
 * inventory creator and plain item renderer. Paper and Folia both get the Paper creator and
 * renderer and the Folia scheduler. Every type uses the legacy text renderer.
 */
package org.evromex.mituvamenu;

import java.util.Locale;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class PlatformDetector {
	private PlatformDetector() {
	}

	public static @NotNull Platform detect(
			@NotNull final Plugin plugin,
			@NotNull final Executor executor) {
		final PlatformType type = detectType();
		final EasyScheduler scheduler = type == PlatformType.SPIGOT
				? new SpigotEasyScheduler(plugin, executor)
				: new FoliaEasyScheduler(plugin, executor);
		final boolean paperApi = type != PlatformType.SPIGOT;
		return new DefaultPlatform(
				scheduler,
				new LegacyTextRenderer(),
				paperApi ? new PaperInventoryCreator() : new SpigotInventoryCreator(),
				paperApi ? new PaperItemRenderer() : new ItemRenderer(),
				new CapabilitySet(type, paperApi, type == PlatformType.FOLIA));
	}

	private static PlatformType detectType() {
		// The region class is checked first, so Folia reports FOLIA whatever its name, while a
		// server whose name contains "folia" but lacks the class counts as PAPER.
		if (classExists("io.papermc.paper.threadedregions.RegionizedServer")) {
			return PlatformType.FOLIA;
		}
		final String serverName = Bukkit.getName().toLowerCase(Locale.ROOT);
		if (serverName.contains("paper") || serverName.contains("folia")) {
			return PlatformType.PAPER;
		}
		return PlatformType.SPIGOT;
	}

	private static boolean classExists(final String name) {
		try {
			// Passing false for initialisation only checks that the class can be found; its static
			// setup never runs.
			Class.forName(name, false, PlatformDetector.class.getClassLoader());
			return true;
		} catch (final ClassNotFoundException ignored) {
			return false;
		}
	}
}
