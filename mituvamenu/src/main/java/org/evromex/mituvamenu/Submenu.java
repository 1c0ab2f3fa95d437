/*
 * The player id given to the constructor is dropped, so an instance is not tied to any player.
 * Only the menu id is kept, and only for getMenuId.
 */
package org.evromex.mituvamenu;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * 旧 API。
 * ファイルI/Oやプレイヤー独立キャンセルを管理せず、
 * 呼び出しをメニューエンジンの open へ委譲する。
 */
@Deprecated
public final class Submenu {
    private final EasyMenuMain plugin;
    private final String menuId;

    public Submenu(@NotNull EasyMenuMain plugin, @NotNull UUID ignoredPlayerId, @NotNull String menuId) {
        this.plugin = plugin;
        this.menuId = menuId;
    }

    public void loadAndOpenSubmenuAsync(@NotNull Player player, @NotNull String submenuName) {
        // The menu is opened by submenuName, and the stored menuId plays no part here.
        plugin.getMenuEngine().open(player, submenuName);
    }

    public void cancelLoad() {
        // no-op
    }

    public void forceUnregister() {
        // no-op
    }

    @NotNull
    public String getMenuId() {
        return menuId;
    }
}
