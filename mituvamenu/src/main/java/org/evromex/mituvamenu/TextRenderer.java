/*
 * Turns a possibly null string into non-null legacy-formatted text.
 */
package org.evromex.mituvamenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TextRenderer {
    @NotNull
    String renderLegacy(@Nullable String value);
}
