/*
 * Menu action holding a player command; a null command is rejected and one leading slash is
 * stripped, so "/spawn" becomes "spawn".
 */
package org.evromex.mituvamenu;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record PlayerCommandAction(@NotNull String command) implements MenuAction {
	public PlayerCommandAction {
		command = Objects.requireNonNull(command, "command").replaceFirst("^/", "");
	}
}
