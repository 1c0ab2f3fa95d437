/*
 * Menu action that asks a player for typed input and, after successful completion, runs a
 * follow-up action. The compact constructor rejects bad configuration early: every non-null
 * reference is required, the timeout must be positive, and optional numeric bounds must not be
 * inverted. The remaining members are explicit accessors carrying the nullness annotations.
 */
package org.evromex.mituvamenu;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Starts an input session and chains another action after successful completion. */
public record InputAction(
        @NotNull String prompt,
        @NotNull InputType inputType,
        @Nullable BigDecimal min,
        @Nullable BigDecimal max,
        @NotNull Duration timeout,
        @NotNull MenuAction completionAction
) implements MenuAction {

    public InputAction {
        prompt = Objects.requireNonNull(prompt, "prompt");
        inputType = Objects.requireNonNull(inputType, "inputType");
        timeout = Objects.requireNonNull(timeout, "timeout");
        completionAction = Objects.requireNonNull(completionAction, "completionAction");
        // Zero or negative durations, e.g. Duration.ZERO, throw IllegalArgumentException.
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        // The order check runs only when both bounds are set, e.g. min 10 with max 5 throws, while
        // min 10 with null max is accepted.
        if (min != null && max != null && min.compareTo(max) > 0) {
            throw new IllegalArgumentException("min must not exceed max");
        }
    }

    @NotNull
    @Override
    public String prompt() {
        return prompt;
    }

    @NotNull
    @Override
    public InputType inputType() {
        return inputType;
    }

    @Nullable
    @Override
    public BigDecimal min() {
        return min;
    }

    @Nullable
    @Override
    public BigDecimal max() {
        return max;
    }

    @NotNull
    @Override
    public Duration timeout() {
        return timeout;
    }

    @NotNull
    @Override
    public MenuAction completionAction() {
        return completionAction;
    }
}
