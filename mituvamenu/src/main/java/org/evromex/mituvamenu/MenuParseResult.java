/*
 * Parse outcome holding a definition with read-only copies of its warnings and errors; it is valid
 * exactly when errors is empty.
 */
package org.evromex.mituvamenu;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public record MenuParseResult(
		@NotNull MenuDefinition definition,
		@NotNull List<String> warnings,
		@NotNull List<String> errors
) {
	public MenuParseResult {
		warnings = List.copyOf(warnings);
		errors = List.copyOf(errors);
	}

	public boolean isValid() {
		return this.errors.isEmpty();
	}
}
