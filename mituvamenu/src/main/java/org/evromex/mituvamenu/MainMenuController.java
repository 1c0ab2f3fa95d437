package org.evromex.mituvamenu;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deprecated wrapper that delegates menu opening to the menu engine.
 *
 * @deprecated Use {@link MenuEngine}.
 */
@Deprecated
public final class MainMenuController {

    private final EasyMenuMain plugin;

    public MainMenuController(@NotNull EasyMenuMain plugin) {
        this.plugin = plugin;
    }

    public void openMenu(@NotNull Player player) {
        // This always opens the menu named "main". setMenuDefinition has no effect on which menu
        // opens.
        plugin.getMenuEngine().open(player, "main");
    }

    public void setMenuDefinition(@NotNull MenuDefinition ignored) {
        // No-op.
    }

    @NotNull
    public String getMenuTitle() {
        // The title is always empty, and the remaining methods here do nothing.
        return "";
    }

    public void closeMenusByTitle(@Nullable String ignoredTitle, @Nullable String message) {
        // No-op.
    }

    public void shutdown() {
        // No-op.
    }
}
