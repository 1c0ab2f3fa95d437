/*
 * TextRenderer that turns '&' colour codes into Bukkit legacy formatting.
 */
package org.evromex.mituvamenu;

import org.bukkit.ChatColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Legacy Bukkit text adapter. */
public final class LegacyTextRenderer implements TextRenderer {

    @Override
    @NotNull
    public String renderLegacy(@Nullable String input) {
        // Null becomes an empty string, and codes such as "&aHi" become the section-sign form.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }
}
