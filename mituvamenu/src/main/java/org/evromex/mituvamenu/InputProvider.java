/*
 * Contract for starting, cancelling per player, and clearing every pending input session on some
 * platform.
 */
package org.evromex.mituvamenu;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Platform-independent player input session provider. */
public interface InputProvider {

    void begin(@NotNull ActionContext context, @NotNull InputAction action);

    void cancel(@NotNull UUID playerId);

    void clear();
}
