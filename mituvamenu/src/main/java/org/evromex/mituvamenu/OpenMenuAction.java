/*
 * Menu action naming the id of a menu to open; a null id is rejected at construction.
 */
package org.evromex.mituvamenu;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record OpenMenuAction(@NotNull String menuId) implements MenuAction {
	public OpenMenuAction {
		menuId = Objects.requireNonNull(menuId, "menuId");
	}
}
