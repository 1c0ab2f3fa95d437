/*
 * Runs an item's actions in list order: an open-menu action opens the named menu through the menu
 * engine, a player-command action makes the player run that command through the platform
 * scheduler, and any other action type is skipped; the menu id argument is never read.
 */
package org.evromex.mituvamenu;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Deprecated action adapter that only handles open-menu and player command actions.
 */
@Deprecated
public final class MenuActionExecutor {
    private final EasyMenuMain plugin;

    public MenuActionExecutor(@NotNull EasyMenuMain plugin) {
        this.plugin = plugin;
    }

    public void execute(@NotNull Player player, @NotNull MenuItemDefinition item, @NotNull String ignoredMenuId) {
        for (MenuAction action : item.getActions()) {
            if (action instanceof OpenMenuAction open) {
                plugin.getMenuEngine().open(player, open.menuId());
            } else if (action instanceof PlayerCommandAction command) {
                plugin.getPlatform().scheduler().runForPlayer(player, () -> player.performCommand(command.command()));
            }
        }
    }
}
