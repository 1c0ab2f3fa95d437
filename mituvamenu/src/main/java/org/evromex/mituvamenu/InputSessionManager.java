/*
 * Plugin-wide front for input sessions; every call is forwarded unchanged to one provider, which
 * the plugin supplies as the chat input provider.
 */
package org.evromex.mituvamenu;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Plugin-wide input session facade that delegates to an input provider. */
public final class InputSessionManager {

    /**
     * Fixed at construction and checked for null, so every forwarded call goes to the same
     * provider.
     */
    private final InputProvider provider;

    public InputSessionManager(@NotNull InputProvider provider) {
        this.provider = Objects.requireNonNull(provider, "provider");
    }

    public void begin(@NotNull ActionContext context, @NotNull InputAction action) {
        provider.begin(context, action);
    }

    public void cancel(@NotNull UUID playerId) {
        provider.cancel(playerId);
    }

    public void clear() {
        provider.clear();
    }
}
