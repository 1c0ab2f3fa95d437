/*
 * Menu action carrying a message text; the constructor rejects a null message.
 */
package org.evromex.mituvamenu;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record MessageAction(@NotNull String message) implements MenuAction {
	public MessageAction {
		message = Objects.requireNonNull(message, "message");
	}
}
