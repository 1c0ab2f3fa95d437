/*
 * Record of a pending input: the action context, the input action being answered, and when it
 * expires.
 */
package org.evromex.mituvamenu;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** A pending player input operation with its expiry time. */
public record InputSession(
        @NotNull ActionContext context,
        @NotNull InputAction action,
        @NotNull Instant expiresAt
) {

    /**
     * Derived on each call from the context's player instead of being stored.
     */
    @NotNull
    public UUID playerId() {
        return context.player().getUniqueId();
    }

    @NotNull
    public ActionContext context() {
        return context;
    }

    @NotNull
    public InputAction action() {
        return action;
    }

    @NotNull
    public Instant expiresAt() {
        return expiresAt;
    }
}
